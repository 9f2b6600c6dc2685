package ru.alneria.sdk.directory

/**
 * Описание адреса. Представляет собой набор компонентов разного типа: улица, номер здания, литера,
 * административное подразделение и т.д.
 * @param buildingName Название здания, например "Аквапарк в ТРЦ Мега"
 * @param postCode Почтовый идентификатор
 * @param buildingCode Внешний идентификатор здания в ГИС ЖКХ
 * @param fiasCode Идентификатор здания в ФИАС
 * @param addressComment Комментарий к адресу (например, для адресов без номера здания
 * может быть "напротив ТЦ Мега")
 */
data class Address(
    val drillDown: List<AddressAdmDiv>,
    val components: List<AddressComponent>,
    val buildingName: String?,
    val postCode: String?,
    val buildingCode: String?,
    val fiasCode: String?,
    val addressComment: String?
) {
    /**
     * The empty companion object exists so that extension functions can be attached to Address
     * itself rather than to an instance.
     */
    companion object {}
}
