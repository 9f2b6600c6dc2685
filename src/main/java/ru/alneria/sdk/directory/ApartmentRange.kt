package ru.alneria.sdk.directory

/**
 * Диапазон квартир(помещений) в доме.
 * @param start Номер первого помещения диапазона.
 * @param end Номер последнего помещения диапазона. Если отсутствует, то диапазон из одного
 * помещения.
 */
data class ApartmentRange(
    val start: String,
    val end: String? = null
) {
    /**
     * When end is null the range covers only the start unit, e.g. ApartmentRange("5") means unit 5
     * alone.
     */
    companion object {}
}
