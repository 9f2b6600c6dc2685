/*
 * Loads native-lib when the class initializes and exposes one native boolean check.
 */
package com.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

public abstract class AuthHelper {

    static {
        System.loadLibrary("native-lib");
    }

    public static native boolean isWorkDone(String data);

}
