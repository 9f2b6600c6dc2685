package address.model;

/**
 * Тип выбора адреса
 */
public enum AddressSelectionType {

    /** Юзер выбирает адрес назначения */
    SELECTING_ARRIVAL_ADDRESS,

    /** Юзер выбирает адрес подачи */
    SELECTING_DEPARTURE_ADDRESS
}
