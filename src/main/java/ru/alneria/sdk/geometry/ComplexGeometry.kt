package ru.alneria.sdk.geometry

class ComplexGeometry(handle: Long) : Geometry(handle) {
    /**
     * @param geometries List of complex geometry elements
     */
    constructor(geometries: List<Geometry>) : this(_constructor(geometries))

    /**
     * @return complex geometry elements
     */
    val elements: List<Geometry> get() = _elements()

    /**
     * This is called on every read of elements. The list is fetched from native code each time and
     * is not cached here.
     */
    private external fun _elements(): List<Geometry>

    companion object {
        @JvmStatic
        private external fun _constructor(geometries: List<Geometry>): Long
    }
}
