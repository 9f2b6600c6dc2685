/*
 * Contract for any item that exposes a title string, kept through shrinking.
 */
package com.zenrenix.taxophone.utils;

import androidx.annotation.Keep;

@Keep
public interface ITitled {
    String getTitle();
}
