/*
 * IOException with a fixed message for a rejected auth token; isWrongAuthToken treats only error
 * code 100 as that case.
 */
package app.tls;

import java.io.IOException;

/**
 * Исключение, указывающее на неправильный токен авторизации.
 */
public class WrongAuthTokenException extends IOException {

    public static boolean isWrongAuthToken(int errorCode) {
        return errorCode == 100;
    }

    @Override
    public String getMessage() {
        return "Wrong auth token";
    }
}
