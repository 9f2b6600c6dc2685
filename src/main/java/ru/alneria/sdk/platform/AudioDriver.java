package ru.alneria.sdk.platform;

/**
 * Интерфейс ядра для обмена аудиоданными.
 */
public interface AudioDriver {
    /**
     * Установка callback на изменение доступности.
     * @param cb - callback изменения доступности
     */
    void setAvailableCallback(AvailableCallback cb);

    /**
     * Проверка доступности системной службы для проигрывания.
     * @return true, если доступна, false в противном случае
     */
    boolean available();

    /**
     * Установка источника аудиоданных для проигрывания.
     * @param reader - {@link AudioStreamReader}
     */
    void setReader(AudioStreamReader reader);

    /**
     * Запуск проигрывания.
     */
    void play();
}
