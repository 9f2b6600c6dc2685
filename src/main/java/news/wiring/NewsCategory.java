package news.wiring;

public enum NewsCategory {
    DEFAULT,
    DISCOUNTS;

    /**
     * Lookup built once from values(), so its contents follow the declaration order of the
     * constants.
     */
    private static final uh.a_2 categoryLookup = uh.b_2.a(values());
}
