/*
 * Marker interface with no methods, implemented by CardForGate and CardForStorage.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

@Keep
public interface CommonCard {
}
