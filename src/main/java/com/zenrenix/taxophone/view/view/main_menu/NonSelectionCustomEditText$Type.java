/*
 * Enumerates two field kinds; @Keep preserves them through code shrinking.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import androidx.annotation.Keep;

@Keep
public enum NonSelectionCustomEditText$Type
{
	ADDRESS,
	ENTRANCE
}
