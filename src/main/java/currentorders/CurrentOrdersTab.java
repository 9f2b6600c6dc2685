/*
 * Enumerates two tabs, bundles and orders, and keeps their Kotlin entries list.
 */
package currentorders;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CurrentOrdersTab {
	BUNDLES,
	ORDERS;

	private static final EnumEntries tabs = EnumEntriesKt.enumEntries(values());
}
