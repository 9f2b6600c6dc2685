package ru.alneria.sdk.directory;

import java.util.List;

import ru.alneria.sdk.coordinates.GeoPoint;
import ru.alneria.sdk.coordinates.GeoRect;
import ru.alneria.sdk.positioning.LocationService;

/**
 * Конфигуратор параметров поиска.
 */
public interface SearchViewConfigurator {
    /**
     * Установка провайдера местоположения.
     * @param locationProvider провайдер местоположения
     */
    void setLocationProvider(LocationService locationProvider);

    /**
     * Установка типа поиска.
     * @param searchType тип поиска
     */
    void setSearchType(SearchType searchType);

    /**
     * Установка области интереса для саджеста поилка.
     * @param areaOfInterest - прямоугольник, определяющий область интереса
     */
    void setAreaOfInterest(GeoRect areaOfInterest);

    /**
     * Установка списка точек, ограничивающих зону поиска.
     * @param points - список точек, определяющий область поиска
     */
    void setSpatialRestrictions(List<GeoPoint> points);

    /**
     * Установка типа подсказчика для саджеста поилка.
     * @param suggestorType тип подсказчика
     */
    void setSuggestorType(SuggestorType suggestorType);

    /**
     * Установка списка {@link ru.alneria.sdk.directory.ObjectType объектов}, в которых возможен поиск.
     * @param allowedTypes - список объектов, в которых возможен поиск
     */
    void setAllowedSearchResultTypes(List<? extends ObjectType> allowedTypes);

    /**
     * Установка списка {@link SuggestedType подсказок} в рамках результата поиска.
     * @param suggestedTypes - список подсказок в рамках результата поиска
     */
    void setAllowedSuggestedTypes(List<? extends SuggestedType> suggestedTypes);

    /**
     * Установка типа сортировки результатов поиска.
     * @param sortingType тип сортировки результатов поиска
     */
    void setSortingType(SortingType sortingType);

    /**
     * Установка максимального количества итемов на странице.
     * @param pageSize количество итемов на странице
     */
    void setPageSize(int pageSize);
}
