package app.address3;

/**
 * Exception signaling the search being canceled.
 */
public class SearchCanceledException extends RuntimeException {

    /**
     * The message is fixed and does not depend on how the exception was created.
     */
    @Override
    public String getMessage() {
        return "Searching canceled by user";
    }
}
