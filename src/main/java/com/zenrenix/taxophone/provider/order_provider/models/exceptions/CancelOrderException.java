/*
 * IOException for an order that cannot be cancelled in its present state; getMessage returns that
 * fixed text however the exception was built.
 */
package com.zenrenix.taxophone.provider.order_provider.models.exceptions;

import androidx.annotation.Keep;

import java.io.IOException;

@Keep
public class CancelOrderException extends IOException {

    public static final int ERROR_CODE = 169;

    private static final String ERROR_MSG = "Can't cancel order in current state";

    @Override
    public String getMessage() {
        return ERROR_MSG;
    }
}
