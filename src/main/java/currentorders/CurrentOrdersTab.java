package currentorders;

import uh.a_2;
import uh.b_2;

public enum CurrentOrdersTab {
	BUNDLES,
	ORDERS;

	/**
	 * Built once from values(), so declaration order is tab order.
	 */
	private static final a_2 tabs = b_2.a(values());
}
