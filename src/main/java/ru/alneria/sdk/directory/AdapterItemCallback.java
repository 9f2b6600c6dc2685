package ru.alneria.sdk.directory;

/**
 * Callback для результата поиска.
 */
public interface AdapterItemCallback {
    /**
     * Обработка нажатия на подсказку.
     * @param suggestUiItem нажатый элемент
     */
    void suggestItemTappedCallback(SearchOrSuggestUiItem.SuggestUiItem suggestUiItem);

   /**
    * Обработка нажатия на объект результата поиска.
    * @param searchUiItem нажатый объект
    */
    void searchItemTappedCallback(SearchOrSuggestUiItem.SearchUiItem searchUiItem);
}
