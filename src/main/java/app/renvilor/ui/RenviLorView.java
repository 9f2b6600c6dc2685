package app.renvilor.ui;

import handlers.BooleanCallback;

import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import handlers.ClickHandler;

import callbacks.Callback;

/**
 * Contract the bundle history presenter uses to drive the list and detail screens.
 */
public interface RenviLorView {
    // Вызвать диалог с ошибкой
    void showError(Callback<Boolean> retryOperation);

    /**
     * Показать диалог
     * @param text    Текст диалога
     * @param button  Текст кнопка
     * @param handler Действие на кнопке
     */
    void showDialog(String text, String button, ClickHandler handler);

    /**
     * Отобразить экран загрузки
     *
     * @param loading true, если отображается экран загрузки
     */
    void setLoading(boolean loading);

    // Отобразить пустое окно
    void showEmptyState();

    // Отобразить список бандлов истории
    void showBundles(List<RenviLorItem> bundles, BooleanCallback callback, ClickHandler onBundleSelectedListener);

    // Отобразить детальную информацию истории бандла
    void showBundleDetail(RenviLorItem bundle, List<RenviLorItem> bundles, ClickHandler onMoreClickListener,
                          WorkType workType, List<WorkType> estimatedWorkTypes, ConcurrentHashMap<Long, String> crewTypeNames,
                          BooleanCallback callback);

    /**
     * Обновить состояние кнопок переключения между бандлами
     */
    void updateButtons(boolean activePrevious, boolean activeNext);

    // Скрыть экран загрузки
    void hideLoading();

    /**
     * Stores the detail view's display mode so it can be read back with getAnimationState.
     */
    void setAnimationState(RenviLorDetailView.DisplayMode displayMode);

    RenviLorDetailView.DisplayMode getAnimationState();
}
