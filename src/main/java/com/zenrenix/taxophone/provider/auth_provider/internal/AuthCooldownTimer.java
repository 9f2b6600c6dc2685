/*
 * Tracks a 60-second cooldown after an SMS code request, keeping no state of its own:
 * startCooldown writes the request time to AuthStorage and the other methods derive elapsed
 * seconds from it. It also declares the runtime exceptions that AuthRepository throws for specific
 * server result codes.
 */
package com.zenrenix.taxophone.provider.auth_provider.internal;

import java.util.Date;
import java.util.Locale;

import io.reactivex.Single;

import app.auth.AuthStorage;

/**
 * Класс управления таймером кулдауна отправки смс для которой нужно получить код авторизации.
 */
public class AuthCooldownTimer {

    /**
     * Whole seconds since the last request, truncated by integer division; null if no request time
     * was ever recorded.
     */
    public Long getElapsedSeconds() {
        Date lastRequestDate = AuthStorage.getLastSmsRequestTime();
        if (lastRequestDate == null) {
            return null;
        }
        return (new Date().getTime() - lastRequestDate.getTime()) / 1000L;
    }

    public String getRemainingTimeText() {
        Long elapsedSeconds = getElapsedSeconds();
        if (elapsedSeconds == null) {
            return "";
        }
        // Counts down from 60: elapsed 15 shows 00:45, while elapsed 70 gives -10, whose quotient
        // 0 and remainder -10 are both clamped to 0, so 00:00.
        return String.format(Locale.US, "%1$02d:%2$02d",
                Math.max(0L, (60L - elapsedSeconds) / 60L),
                Math.max(0L, (60L - elapsedSeconds) % 60L));
    }

    public boolean isCooldownActive() {
        Long elapsedSeconds = getElapsedSeconds();
        // A negative elapsed time, when the clock is behind the stored time, counts as no
        // cooldown.
        return elapsedSeconds != null
                && elapsedSeconds >= 0
                && getElapsedSeconds() < 60L;
    }

    public void startCooldown() {
        AuthStorage.setLastSmsRequestTime(new Date());
    }

    public Single<Boolean> getCooldownState() {
        // The state is read when this method is called, not when the Single is subscribed.
        return Single.just(isCooldownActive());
    }

    public static class ApiErrorFallbackException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ApiError117Exception extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ApiError121Exception extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ApiError109Exception extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ApiError159Exception extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class ApiError160Exception extends RuntimeException {
        static final long serialVersionUID = 1L;
    }
}
