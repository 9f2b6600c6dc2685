/*
 * Immutable value object: the four fields are final, set once by the constructor, and only read
 * through plain getters.
 */
package app.guidescreens;

/**
 * One screen of the start-up guide: its order number, picture address, title and text.
 */
public class CacheEntry {
    /**
     * Order number of the screen; nothing here checks its range or uniqueness.
     */
    private final int num;
    private final String imageUrl;
    private final String title;
    private final String text;

    public CacheEntry(int num, String imageUrl, String title, String text) {
        this.num = num;
        this.imageUrl = imageUrl;
        this.title = title;
        this.text = text;
    }

    public int getNum() {
        return num;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
