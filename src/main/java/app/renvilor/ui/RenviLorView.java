package app.renvilor.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

/**
 * Contract the bundle history presenter uses to drive the list and detail screens.
 */
public interface RenviLorView {
    // Настроить верхнюю панель
    void setupTopBar(VoidCallback backCallback);

    /**
     * Показать диалог
     * @param text    Текст диалога
     * @param button  Текст кнопка
     * @param handler Действие на кнопке
     */
    void showDialog(String text, String button, Function0<Unit> handler);

    /**
     * Показать сообщение о пустой истории вместо списка
     *
     * @param visible true, если отображается сообщение о пустой истории
     */
    void setEmptyStateVisible(boolean visible);

    // Освободить карту детального экрана
    void releaseMap();

    // Отобразить список бандлов истории
    void showBundles(List<RenviLorItem> bundles, Function1<? super Boolean, Unit> callback, Function0<Unit> onBundleSelectedListener);

    // Отобразить детальную информацию истории бандла
    void showBundleDetail(RenviLorItem bundle, List<JaldaToOrder> bundles, Function0<Unit> onMoreClickListener,
                          WorkType workType, List<WorkType> estimatedWorkTypes, ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> crewTypeNames,
                          Function1<? super Long, Unit> callback);

    /**
     * Показать или скрыть индикатор загрузки и белую подложку
     */
    void setProgressVisible(boolean showProgress, boolean showWhiteFlap);

    // Обновить карту детального экрана
    void refreshMap();

    /**
     * Stores the detail view's display mode so it can be read back with getAnimationState.
     */
    void setAnimationState(RenviLorDetailView.DisplayMode displayMode);

    RenviLorDetailView.DisplayMode getAnimationState();
}
