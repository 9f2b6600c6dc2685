/*
 * Shows crew types in a pager and applies the type on the current page when the user confirms.
 * getCrewTypesList builds the list from scratch on every call. What it builds depends on workMode
 * and, in ORDER_EDIT, on the used crew type of updatedOrder. onAttached loads that list into the
 * inherited adapter and turns to the page of the inherited crewType. confirmSelectedCrewType then
 * indexes a rebuilt copy of the list with selectedPage. In USUAL mode the confirmed type becomes
 * the manager's selected type and OrderController flags are raised; in ORDER_EDIT it is written
 * into updatedOrder.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;

import app.widget.CrewTypePagerView;

import app.routes.RouteRepository;

import app.order.OrderController;

import settings2.JaldaToRepository;

import requirements.RequirementsRepository;

/**
 * Расширяет родительскую вьюшку обработкой событий: закрытие вьюшки, подтверждения выбора, инициализация данных в зависимости от режима.
 * */
public class CrewGroupDetailInfoPagerView extends CrewTypePagerView
{
    /**
     * Decides both which list getCrewTypesList builds and what confirmSelectedCrewType does with
     * the chosen type; it must be set before attaching to take effect on the shown list.
     */
    private WorkMode workMode = WorkMode.USUAL;

    /**
     * Read only in ORDER_EDIT mode; while it is null, that mode yields no list and confirming
     * changes nothing.
     */
    @Nullable
    private UpdatedOrder updatedOrder;


    public CrewGroupDetailInfoPagerView(Context context)
    {
        super(context);

        initPager();
    }


    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initPager();
    }


    /**
     * Returns null when no list applies. In ORDER_EDIT that means no order, no used type, an empty
     * or null source list, or a used type that is none of delivery, normal-or-bus, super group or
     * FakeCrewType.
     */
    @Nullable
    private List<CrewType> getCrewTypesList()
    {
        List<CrewType> crewTypes = null;

        if (workMode == WorkMode.USUAL)
        {
            List<CrewType> allCrewTypes = CrewTypeManager.getInstance().getCrewTypes(false, true);
            // Отображаем все рабочие группы, кроме входящих в супергруппу.
            crewTypes = excludeSuperGroupTypes(allCrewTypes);
        }
        else if (workMode == WorkMode.ORDER_EDIT)
        {
            if (updatedOrder != null)
            {
                CrewType usedCrewType = updatedOrder.getUsedCrewType();

                if (usedCrewType != null)
                {
                    // An order with a delivery type is offered only delivery types from the full
                    // list, so this view cannot move it to a passenger type.
                    if (usedCrewType.isDeliveryType())
                    {
                        // Отображение в списке только типов доставки.
                        List<CrewType> crewTypesList = CrewTypeManager.getInstance().getCrewTypes(false, true);

                        // Returning here leaves crewTypes null, the same result as having no list
                        // at all.
                        if (crewTypesList == null || crewTypesList.isEmpty())
                        {
                            return crewTypes;
                        }

                        crewTypes = new ArrayList<>();

                        for (CrewType crewType : crewTypesList)
                        {
                            if (crewType != null && crewType.isDeliveryType())
                            {
                                crewTypes.add(crewType);
                            }
                        }
                    }
                    else if (usedCrewType.isNormalOrBusType() || usedCrewType.isSuperGroup() || usedCrewType instanceof FakeCrewType)
                    {
                        List<CrewType> crewTypesList = CrewTypeManager.getInstance().getUserCrewTypes();

                        if (crewTypesList == null || crewTypesList.isEmpty())
                        {
                            return crewTypes;
                        }

                        crewTypes = new ArrayList<>();

                        // Отображение только обычных типов и супергрупп, без автобусных.

                        for (CrewType crewType : crewTypesList)
                        {
                            // A bus type is dropped first, whatever isNormalOrBusType says for it;
                            // of the remaining types only normal-or-bus types and super groups are
                            // kept.
                            if (crewType != null && !crewType.isBusType())
                            {
                                if (crewType.isNormalOrBusType() || crewType.isSuperGroup())
                                {
                                    crewTypes.add(crewType);
                                }
                            }
                        }
                    }
                }
            }
        }

        return crewTypes;
    }


    // Убираем рабочие группы, входящие в супергруппу.
    private List excludeSuperGroupTypes(List crewTypesList)
    {
        // A null or empty input is returned as it is, so a null list stays null for
        // getCrewTypesList.
        if (crewTypesList == null || crewTypesList.isEmpty())
        {
            return crewTypesList;
        }

        List<CrewType> listWithoutSuperGroups = new ArrayList<>();

        for (CrewType crewType : (List<CrewType>) crewTypesList)
        {
            // Null entries are dropped together with the types that belong to a super group.
            if (crewType != null && !crewType.isInSuperGroup())
            {
                listWithoutSuperGroups.add(crewType);
            }
        }

        return listWithoutSuperGroups;
    }


    /**
     * Loads the list first. If the inherited crewType is set, it then turns the pager to the first
     * page whose id matches; with no match the page stays where it was. selectedPage is set
     * together with the pager so that confirmSelectedCrewType reads the same index.
     */
    @Override public void onAttached()
    {
        loadCrewTypes();

        if (crewType == null)
        {
            return;
        }

        List<CrewType> crewList = getCrewTypesList();

        if (crewList != null)
        {
            for (int i = 0, size = crewList.size(); i < size; i++)
            {
                CrewType crewType = crewList.get(i);

                // The list entry's id is the receiver of equals, so entries reaching this check
                // must have a non-null id.
                if (crewType != null && crewType.getCrewTypeId().equals(this.crewType.getCrewTypeId()))
                {
                    this.selectedPage = i;

                    pager.setCurrentItem(selectedPage);

                    break;
                }
            }
        }
    }

    private void loadCrewTypes()
    {
        List<CrewType> crewList = getCrewTypesList();
        // A null list leaves the adapter holding whatever it had before.
        if (crewList == null) { return; }

        adapter.setCrewTypes(crewList);
        adapter.notifyDataSetChanged();

        // The indicator is attached only for a non-empty list and only while RouteRepository
        // reports itself unavailable.
        if (indicator != null && crewList.size() > 0 && !RouteRepository.getInstance().isAvailable())
        {
            indicator.setupWithViewPager(pager, true);
        }

        adapter.notifyDataSetChanged();

        styleIndicatorTabs();
    }


    /**
     * Returns true when the close request went to the listener. Otherwise it disposes and clears
     * any live disposable, then returns false so the press counts as not handled.
     */
    public boolean handleBackPress()
    {
        if (listener != null && isAttached())
        {
            // Закрываем вьюшку сообщением о необходимости обработки в окружающем слое.
            listener.onCloseRequested();

            return true;
        }
        else if (disposable != null && !disposable.isDisposed())
        {
            disposable.dispose();

            disposable = null;

            return false;
        }

        return false;
    }


    public void refreshViews()
    {
        initAdapter();
        initPageListener();
    }


    /**
     * Применяет рабочую группу текущей страницы в зависимости от режима работы.
     * */
    public void confirmSelectedCrewType()
    {
        // The list is rebuilt here, so selectedPage names the right type only while the manager
        // returns the same types in the same order as when the adapter was filled.
        List<CrewType> crewList = getCrewTypesList();

        // An out-of-range page, e.g. selectedPage 3 on a three-item list, leaves everything
        // unchanged.
        if (crewList != null && selectedPage >= 0 && selectedPage < crewList.size())
        {
            // По текущей странице получить выбранную рабочую группу.
            CrewType crewType = crewList.get(selectedPage);

            if (crewType != null)
            {
                if (workMode == WorkMode.USUAL)
                {
                    selectUsualCrewType(crewType);
                }
                else if (workMode == WorkMode.ORDER_EDIT)
                {
                    applyCrewTypeToOrder(crewType);
                }
            }
        }
    }


    /**
     * applyJaldaTo and applyCrewTypeChange run while the manager still holds the old type, because
     * applyCrewTypeChange compares against it. The flags below are also decided from the old type
     * before it is replaced. Example: the old type is JaldaTo and the new one is not and has no
     * destination, so both the crew-type-changed and destination-mode-changed flags are set.
     */
    private void selectUsualCrewType(CrewType crewType)
    {
        applyJaldaTo(crewType);
        applyCrewTypeChange(crewType);

        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (selectedCrewType != null)
        {
            // This branch covers a change of the special-transport flag in either direction. The
            // inner check picks out the transitions between special and no-destination types.
            if (selectedCrewType.isJaldaTo() && !crewType.isJaldaTo() ||
                !selectedCrewType.isJaldaTo() && crewType.isJaldaTo())
            {
                // Переход между спецтранспортом и не спецтранспортом.
                OrderController.getInstance().setCrewTypeChanged(true);

                // Переход между спецтранспортом и типом без адреса назначения.
                if (selectedCrewType.isJaldaTo() && crewType.isNoDestinationType() || selectedCrewType.isNoDestinationType()
                    && crewType.isJaldaTo())
                {
                    OrderController.getInstance().setDestinationModeChanged(true);
                }
            }
            else if (selectedCrewType.isNormalOrBusType() && !crewType.isNormalOrBusType() ||
                     !selectedCrewType.isNormalOrBusType() && crewType.isNormalOrBusType())
            {
                // Меняется признак обычного или автобусного типа.
                OrderController.getInstance().setCrewTypeChanged(true);
            }
            else if (selectedCrewType.isBusType())
            {
                // Текущая рабочая группа автобусная: сохраняем выбор и выходим.
                CrewTypeManager.getInstance().setSelectedCrewType(crewType);

                // Reached when both types agree on JaldaTo and on normal-or-bus, yet leaving a bus
                // type still counts as a change, e.g. moving from one bus type to another.
                OrderController.getInstance().setCrewTypeChanged(true);

                return;
            }
        }

        // Also reached when no type was selected before; in that case no OrderController flag is
        // raised.
        CrewTypeManager.getInstance().setSelectedCrewType(crewType);
    }


    /**
     * A null type is ignored; otherwise the destination setting follows the type's JaldaTo flag.
     */
    private void applyJaldaTo(CrewType type)
    {
        if (type != null)
        {
            boolean isJaldaTo = type.isJaldaTo();

            JaldaToRepository.getInstance().setUseDestinations(isJaldaTo);
        }
    }


    /**
     * JaldaTo types are not applied to the order. For any other type the group id is stored,
     * requirements are refreshed for the new type, and temporary attributes are cleared, then
     * unavailable ones.
     */
    private void applyCrewTypeToOrder(CrewType crewType)
    {
        if (updatedOrder != null && !crewType.isJaldaTo())
        {
            updatedOrder.setCrewGroupId(crewType.getCrewTypeId());
            RequirementsRepository.getInstance().refreshRequirements(crewType);

            // Очищаем временные значения параметров.
            clearTempOrderAttrs();
            // Очищаем значения недоступных параметров.
            clearUnavailableOrderAttrs();
        }
    }


    /**
     * Does nothing when no type was selected yet or the same type is chosen again. Otherwise
     * selections are cleared before requirements are moved from the old type to the new one.
     */
    private void applyCrewTypeChange(CrewType type)
    {
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (selectedCrewType == null || selectedCrewType.equals(type))
        {
            return;
        }

        RequirementsRepository.getInstance().clearSelections();
        RequirementsRepository.getInstance().replaceRequirements(selectedCrewType, type);
    }

    private void clearUnavailableOrderAttrs()
    {
        if (updatedOrder != null)
        {
            updatedOrder.clearUnavailableAttrs();
        }
    }

    private void clearTempOrderAttrs()
    {
        if (updatedOrder != null)
        {
            updatedOrder.clearTempAttrs();
        }
    }


    @Nullable
    public UpdatedOrder getUpdatedOrder()
    {
        return updatedOrder;
    }


    public void setUpdatedOrder(@Nullable UpdatedOrder updatedOrder)
    {
        this.updatedOrder = updatedOrder;
    }


    public void setWorkMode(WorkMode workMode)
    {
        this.workMode = workMode;
    }


    public enum WorkMode
    {
        /** Обычный выбор рабочей группы. */
        USUAL,
        /** Редактирование уже созданного заказа. */
        ORDER_EDIT
    }

    // Back to the first crew group page.
    public void resetPosition()
    {
        // Switches to the first page without smooth scrolling; selectedPage is not set by this
        // method.
        if (pager != null)
            pager.setCurrentItem(0, false);
    }
}
