package app.renvilor.ui;

// Определяет экраны, возможные в окне истории бандлов
public enum RenviLorScreen {
    // Список бандлов
    BUNDLES_LIST,
    // Детали бандла
    BUNDLE_DETAIL
}
