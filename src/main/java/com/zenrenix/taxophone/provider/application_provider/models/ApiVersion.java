/*
 * Holds an immutable major.minor API version and compares versions by major number first, then by
 * minor.
 */
package com.zenrenix.taxophone.provider.application_provider.models;

import androidx.annotation.Keep;

/**
 * Класс для хранения версии API (major.minor).
 */
@Keep
public class ApiVersion {
    private final int major;
    private final int minor;

    public ApiVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns a fresh 0.0 instance on each call, so compare results with equal rather than ==.
     */
    public static ApiVersion getUnknown() {
        return new ApiVersion(0, 0);
    }

    /**
     * @return true если сравниваемые версии равны
     */
    public boolean equal(ApiVersion apiVersion) {
        if (null == apiVersion) {
            return false;
        }
        return major == apiVersion.major && minor == apiVersion.minor;
    }

    /**
     * @return true если текущая версия старше переданной
     */
    public boolean grateThen(ApiVersion apiVersion) {
        // A null argument makes both grateThen and lessThen return false, so null counts as
        // neither older nor newer.
        if (null == apiVersion) {
            return false;
        }

        // Major decides whenever it differs: 2.0 against 1.9 returns true here without looking at
        // minor; only equal majors fall through, where 1.3 against 1.2 gives true.
        if (major > apiVersion.major) {
            return true;
        } else if (major < apiVersion.major) {
            return false;
        }

        return minor > apiVersion.minor;
    }

    /**
     * @return true если текущая версия моложе переданной
     */
    public boolean lessThen(ApiVersion apiVersion) {
        if (null == apiVersion) {
            return false;
        }

        if (major < apiVersion.major) {
            return true;
        } else if (major > apiVersion.major) {
            return false;
        }

        return minor < apiVersion.minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
