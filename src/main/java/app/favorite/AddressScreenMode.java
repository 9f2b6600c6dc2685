package app.favorite;

/**
 * Modes of the favourite address screen.
 */
public enum AddressScreenMode {
    ADDRESSES_LIST,

    SEARCH_MANUAL,

    SEARCH_ON_MAP,

    EDIT_ADDRESS;

    /**
     * Lookup built once from all constants.
     */
    private static final uh.a_2 lookup = uh.b_2.a(values());
}
