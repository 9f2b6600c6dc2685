/*
 * Final subclass of CityInfo that adds no members, so it behaves exactly like its parent.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

@Keep
public final class FakeCitiInfo extends CityInfo {
}
