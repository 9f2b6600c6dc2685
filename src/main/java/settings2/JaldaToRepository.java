/*
 * Holds, in one process-wide instance, the state of the JaldaTo ordering flow: the cars bundle
 * being assembled, the selected work type, the id of the created bundle, a map from order bundles
 * to their orders, and cached work type and history lists. Most public load methods first require
 * an access token and a current client allowed to use JaldaTo. They then read the token and the
 * GarlaVexManager key once and return an Rx source whose callable calls JaldaToManager or
 * JaldaToLoader, and whose map or doOnSuccess step writes the result into the fields. Two
 * Flowables repeat their fetch every 10 seconds. All state lives in plain mutable fields shared by
 * these streams and the setters.
 */
package settings2;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistorySettings;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.CrewTypeLookup;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToLoader;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToManager;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.subjects.BehaviorSubject;

import app.client.ClientInfoRepository;

import crewtypes.CrewTypeManager;

import app.order.OrderController;

public class JaldaToRepository
{
    /**
     * Created lazily by getInstance. The private constructor prevents any other instance.
     */
    private static    JaldaToRepository instance = null;
    /**
     * Set to true by resetState or by any value passed to setLoaded. This class does not read it
     * otherwise.
     */
    private         boolean                 loaded              = false;
    private boolean                 flagSet;
    private       WorkType                selectedWorkType;
    private       RenviLorItem      historyItem;
    private       JaldaToOrder   currentOrder        = null;
    private       OrderBundle             orderBundle;
    /**
     * History list cached by loadOrdersList. The same list object is handed to callers.
     */
    private       List                    orders;
    /**
     * 0 means no bundle. handleBundleResponse sets it after a successful creation, and the polling
     * fetches read it on every tick.
     */
    private       long                    bundleId            = 0;
    private         List<WorkType>          workTypes           = null;
    private       CarsForOrderBundle      carsBundle;
    private       JaldaToOrder   lastOrder;
    private       List                    historyList;
    private         boolean                 useDestinations;
    /**
     * True after the user has removed every car, so storeCarsBundle empties a newly loaded bundle
     * too. resetSelection and resetCars set it back to false.
     */
    private       boolean                 noItems;
    /**
     * Maps each OrderBundle to its list of orders. The CrewTypeLookup helpers replace the whole
     * field rather than editing it.
     */
    private         ConcurrentHashMap       bundleMap           = new ConcurrentHashMap();

  /**
   * As a BehaviorSubject it replays the latest bundle to each new subscriber.
   */
  private final BehaviorSubject<CarsForOrderBundle> bundleEventBus = BehaviorSubject.create();
  private final JaldaToManager manager             = new JaldaToManager();
  private final OrdersHistorySettings   historyProvider     = new OrdersHistorySettings();

    // state helpers

    private static List<WorkType> fetchWorkTypes(String token, String region) throws IOException
    {
        return JaldaToLoader.fetchWorkTypes(token, region);
    }

    private List<WorkType> setWorkTypes(List<WorkType> given)
    {
        workTypes = given;
        return given;
    }

    private void resetSelection()
    {
        selectedWorkType = null;
        noItems     = false;
        carsBundle  = null;
        flagSet     = false;
    }

    // interaction helpers

    private List fetchOrdersForCurrentBundle(String token, String region, Long i) throws IOException
    {
        // Uses the bundleId field at the moment of each call rather than a parameter. Changing it
        // through setBundleId therefore redirects a running pollOrders stream.
        return manager.fetchOrders(bundleId, token, region);
    }

    private List applyBundleOrders(List given)
    {
        // The map is updated first, so the current order is then resolved against the fresh orders
        // of that bundle.
        bundleMap = CrewTypeLookup.updateBundleOrders(given, bundleMap, bundleId);
        currentOrder = CrewTypeLookup.findMatchingOrder(bundleMap, orderBundle, currentOrder);
        return given;
    }

    private CrewType findCrewType(int id)
    {
        return CrewTypeLookup.findCrewTypeById(id);
    }

    // core operations

    /**
     * Не имеет публичного конструктора
     */
    private JaldaToRepository() { }

    public static JaldaToRepository getInstance()
    {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null)
        {
            synchronized (JaldaToRepository.class)
            {
                if (instance == null)
                {
                    instance = new JaldaToRepository();
                }
            }
        }
        return instance;
    }

    private int getHistoryLimit()
    {
        // The number of history entries requested comes from OrdersHistorySettings.
        return historyProvider.getOrdersCount();
    }

    private boolean isBundleCompatible(CarsForOrderBundle carsBundle)
    {
        // Asks CrewTypeLookup whether the bundle differs from the uncreated order under the
        // selected work type. storeCarsBundle publishes only when this is true.
        return CrewTypeLookup.isOrderChanged(carsBundle, OrderController.getInstance().getUncreatedOrder(), selectedWorkType);
    }

    private Boolean cancelBundle(String token, String region) throws IOException
    {
        return manager.cancelOrderBundle(token, region);
    }

    private void callDriver() throws IOException
    {
        manager.callDriver(currentOrder);
    }

    private CreateOrderBundleResponse createBundle(String token, UncreatedOrder order) throws IOException
    {
        return manager.createOrderBundle(token, order, carsBundle);
    }

    private static SingleSource saveBundleAddresses(UncreatedOrder order, CreateOrderBundleResponse given)
    {
        return SavedAddressesProvider.getInstance().saveAddressesForBundle(order.getAddresses(), given);
    }

    private CreateOrderBundleResponse handleBundleResponse(CreateOrderBundleResponse given)
    {
        // Only a successful response with a positive bundle id changes state. Otherwise the
        // response passes through unchanged.
        if (given.isResultSuccess() && given.getOrderBundleId() > 0)
        {
            bundleId = given.getOrderBundleId();
            selectedWorkType = null;
            resetSelection();
        }
        return given;
    }

    private List fetchBundles(String token, String region, Long i) throws IOException
    {
        return manager.fetchOrderBundles(token, region);
    }

    private List extractBundleKeys(List i)
    {
        bundleMap = CrewTypeLookup.syncBundles(i, bundleMap);
        orderBundle = CrewTypeLookup.findBundleById(bundleId, bundleMap);
        // Returns a new list copied from the keys, so later replacements of bundleMap do not
        // change what the subscriber got. orderBundle is re-resolved from bundleId on each sync.
        return new ArrayList<>(bundleMap.keySet());
    }

    private List fetchOrdersByBundleId(long bundleId, String token, String region) throws IOException
    {
        return manager.fetchOrders(bundleId, token, region);
    }

    private List storeHistoryList(List given)
    {
        historyList = given;
        return given;
    }

    private List fetchRenviLor(String token, String region) throws IOException
    {
        // The request size comes from getHistoryLimit.
        return manager.fetchRenviLor(getHistoryLimit(), token, region);
    }

    private List storeOrders(List given)
    {
        orders = given;
        return given;
    }

    private List fetchOrdersById(long bundleId, String token, String region) throws IOException
    {
        return manager.fetchOrders(bundleId, token, region);
    }

    private List applyHistoryBundle(long bundleId, List given)
    {
        bundleMap = CrewTypeLookup.updateBundleOrders(given, bundleMap, bundleId);
        currentOrder = CrewTypeLookup.findMatchingOrder(bundleMap, orderBundle, currentOrder);
        return given;
    }

    private static CarsForOrderBundle fetchCarsForOrder(String token, String region) throws IOException
    {
        return JaldaToLoader.fetchCarsForOrder(token, region);
    }

    /**
     * The bus hears only bundles whose start time or duration differ from the current uncreated
     * order and work type (its listener offers to apply them). The field is always stored. If the
     * user had removed every car before, the fresh list is emptied again so that choice stays.
     */
    private void storeCarsBundle(CarsForOrderBundle bundle)
    {
        if (isBundleCompatible(bundle))
            bundleEventBus.onNext(bundle);

        carsBundle = bundle;

        // The bundle is the same object stored in carsBundle and already sent on the bus, so the
        // clear also shows in what listeners hold.
        if (noItems)
            bundle.getTransportItems().clear();
    }

    private List fetchBundleList(String token, String region) throws IOException
    {
        return manager.fetchOrderBundles(token, region);
    }

    private Map buildBundleMap(List given)
    {
        bundleMap = CrewTypeLookup.syncBundles(given, bundleMap);
        orderBundle = CrewTypeLookup.findBundleById(bundleId, bundleMap);
        return bundleMap;
    }

    // public actions

    /**
     * Очищаем списки
     */
    public void resetLists()
    {
        // Drops only the history-related fields. The bundle map, the cars bundle and the selection
        // stay.
        orders = null;
        lastOrder = null;
        historyItem = null;
        historyList = null;
    }

    /**
     * Очищаем время старта и окончания
     */
    public void clearItemTimes()
    {
        // Clears only start and finish times. The transport items themselves remain in the bundle.
        if (carsBundle != null)
            for (TransportItem item : carsBundle.getTransportItems())
                if (item != null)
                    item.startTime = item.finishTime = null;
    }

    /**
     * Сбрасывает выбранный вид работы
     */
    public void clearWorkType()
    {
        selectedWorkType = null;
    }

    /**
     * Вызывает машину
     */
    public Completable createOrderCompletable()
    {
        // fromAction defers callDriver until subscription, and an IOException it throws reaches
        // the subscriber as onError.
        return Completable.fromAction(this::callDriver);
    }

    public Single<CarsForOrderBundle> loadCarsBundle()
    {
        // Guard used by most loaders: with no token the error is "authorized users only", and with
        // no client or a client without JaldaTo rights it is "access restricted". Nothing is
        // fetched in these cases.
        if (!AuthProvider.getInstance().hasToken())
            return Single.error(new IOException("authorized users only"));

        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return Single.error(new IOException("access restricted"));

        if (!info.isCanUseJaldaTo())
            return Single.error(new IOException("access restricted"));

        // Token and key are captured now, so a later login change does not affect this Single when
        // it is subscribed.
        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        // doOnSuccess stores the bundle and notifies the bus before the subscriber receives it.
        return Single.fromCallable(() -> fetchCarsForOrder(token, vtm))
                     .doOnSuccess(this::storeCarsBundle);
    }

    public Single createOrder()
    {
        if (!AuthProvider.getInstance().hasToken())
            return Single.error(new IOException("authorized users only"));

        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return Single.error(new IOException("access restricted"));

        if (!info.isCanUseJaldaTo())
            return Single.error(new IOException("access restricted"));

        // A cars bundle must have been loaded with loadCarsBundle before an order can be created.
        if (carsBundle == null)
            return Single.error(new IOException("parameter error"));

        if (carsBundle.isIncorrectData())
            return Single.error(new IOException(String.format("attr error ^^^%s^^^", carsBundle.getIncorrectDataMsg())));

        final String token  = AuthProvider.getInstance().getAccessToken();
        // The uncreated order is captured at call time and used both for creation and for saving
        // its addresses.
        final UncreatedOrder order  = OrderController.getInstance().getUncreatedOrder();

        // Creates the bundle on the server, saves the order's addresses, then records the new
        // bundle id. The last map casts its value back, so the address step must emit a
        // CreateOrderBundleResponse.
        return Single.fromCallable(() -> createBundle(token, order))
                .flatMap(given -> saveBundleAddresses(order, given))
                .map(given -> handleBundleResponse((CreateOrderBundleResponse) given));
    }

    public Single<Map<OrderBundle, List<JaldaToOrder>>> loadOrders()
    {
        if (!AuthProvider.getInstance().hasToken())
            return Single.error(new IOException("authorized users only"));

        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return Single.error(new IOException("access restricted"));

        if (!info.isCanUseJaldaTo())
            return Single.error(new IOException("access restricted"));

        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        // The result is the bundleMap field itself, not a copy.
        return Single.fromCallable(() -> fetchBundleList(token, vtm))
                     .map(this::buildBundleMap);
    }

    /**
     * Фильтруем работы по настройкам
     * @param list список видов работ
     * @return отфильтрованный список видов работ, если существуют настройки
     */
    public List filterWorkTypes(List list)
    {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null && workTypes != null)
        {
            final List filters = clientInfo.getCrewOrderBundleTypeFilter();

            // The incoming list only gates the filtering. The result is built from the cached
            // workTypes, keeping those whose id is in the client's filter. For example, cached ids
            // 1, 2, 3 with filter [2, 3] give [2, 3]. With no client, no cache, an empty list or
            // no filters, the list is returned unchanged.
            if (list != null && !list.isEmpty() && !filters.isEmpty())
            {
                /* Фильтруем работы */
                final List filtered = new ArrayList<>();

                for (Object type : workTypes)
                    if (type != null && filters.contains(((WorkType) type).getId()))
                        filtered.add(type);

                list = filtered;
            }
        }

        return list;
    }

    public Single<List<WorkType>> loadWorkTypes()
    {
        if (!AuthProvider.getInstance().hasToken())
            return Single.error(new IOException("authorized users only"));

        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return Single.error(new IOException("access restricted"));

        if (!info.isCanUseJaldaTo())
            return Single.error(new IOException("access restricted"));

        // A non-empty cache is returned without a request. An empty cached list leads to a new
        // fetch.
        if (workTypes != null && !workTypes.isEmpty())
            return Single.just(workTypes);

        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        return Single.fromCallable(() -> fetchWorkTypes(token, vtm))
                     .map(this::setWorkTypes);
    }

    /**
     * Находит выбранный вид работы
     * @return вид работ
     */
    public WorkType findSelectedWorkType()
    {
        // Returns the first cached work type whose id equals the bundle's type id, or null.
        if (orderBundle != null && workTypes != null && !workTypes.isEmpty())
            for (Object item : workTypes)
                if (item != null)
                    if (((WorkType) item).getId() == orderBundle.getTypeId())
                        return (WorkType) item;

        return null;
    }

    /**
     * Каждые 10 секунд получает заказы по выбранному бандлу
     * @return поток списков заказов
     */
    public Flowable pollOrders()
    {
        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();
        // A zero initial delay makes the first fetch happen right away, then every 10000 ms.
        // Unlike the other loaders, there is no token or client check here. An exception from a
        // fetch ends the stream.
        return Flowable.interval(0, 10000, TimeUnit.MILLISECONDS)
                       .map(i -> fetchOrdersForCurrentBundle(token, vtm, i))
                       .map(this::applyBundleOrders);
    }

    /**
     * Находит вид работы, существующий в бандле
     * @param type бандл
     * @return вид работы
     */
    public WorkType findWorkType(OrderBundle type)
    {
        if (type != null && workTypes != null && !workTypes.isEmpty())
            for (Object item : workTypes)
                if (item != null)
                    if (((WorkType) item).getId() == type.getTypeId())
                        return (WorkType) item;

        return null;
    }

    /**
     * Удаляет выбранный бандл из списка бандлов
     */
    public void removeOrderBundle()
    {
        // The bundle is removed only while a current order is set.
        if (currentOrder != null && orderBundle != null && bundleMap != null)
            bundleMap.remove(orderBundle);
    }

    /**
     * Общее количество бандлов
     * @return количество элементов в списке
     */
    public int bundleCount()
    {
        if (bundleMap != null)
            return bundleMap.size();

        return 0;
    }

    /**
     * Удаляет транспортное средство из списка
     */
    public void removeTransportItem(TransportItem given)
    {
        if (carsBundle != null)
        {
            // The bundle's own list is changed in place.
            final List cars = carsBundle.getTransportItems();

            if (given != null)
                cars.remove(given);

            // Recomputed after every call, including a null argument, so noItems follows the
            // list's current emptiness.
            noItems = cars.isEmpty();
        }
    }

    // getters / setters

    public CarsForOrderBundle getCarsBundle()
    {
        return carsBundle;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public void setBundleId(long id)
    {
        bundleId = id;
    }

    public long getBundleId()
    {
        return bundleId;
    }

    public void setDepartureTimezone(TaxophoneTimeZone zone)
    {
        if (orderBundle != null)
            orderBundle.setDepartureTimezone(zone);
    }

    /**
     * Заказы, соответствующие бандлу
     * @return список заказов выбранного бандла
     */
    public List getBundleList()
    {
        // Empty results come back as new lists. Otherwise the caller gets the map's own list for
        // the current bundle.
        if (bundleMap.isEmpty())
            return new ArrayList();

        if (orderBundle == null)
            return new ArrayList();

        List bundle = (List) bundleMap.get(orderBundle);

        if (bundle == null)
            return new ArrayList();

        return bundle;
    }

    public void setHistoryItem(RenviLorItem item)
    {
        historyItem = item;
    }

    public TaxophoneTimeZone getDepartureTimezone()
    {
        if (orderBundle != null)
            return orderBundle.getDepartureTimezone();

        return null;
    }

    public void setLastOrder(JaldaToOrder order)
    {
        lastOrder = order;
    }

    public RenviLorItem getHistoryItem()
    {
        return historyItem;
    }

    public void setCurrentOrder(JaldaToOrder order)
    {
        currentOrder = order;
    }

    public JaldaToOrder getLastOrder()
    {
        return lastOrder;
    }

    public void setOrderBundle(OrderBundle orderBundle)
    {
        this.orderBundle = orderBundle;
    }

    public List getHistoryList()
    {
        return historyList;
    }

    public void setFlagSet(boolean flagSet)
    {
        this.flagSet = flagSet;
    }

    public JaldaToOrder getCurrentOrder()
    {
        return currentOrder;
    }

    public void setSelectedWorkType(WorkType workType)
    {
        this.selectedWorkType = workType;
    }

    public OrderBundle getOrderBundle()
    {
        return orderBundle;
    }

    public void setUseDestinations(boolean state)
    {
        // Acts only on a change. Switching off clears the selected work type, and switching on
        // removes every destination address from the uncreated order.
        if (useDestinations != state)
        {
            useDestinations = state;

            if (!state)
                selectedWorkType = null;
            else
                OrderController.getInstance().getUncreatedOrder().removeAllDestinationAddress();
        }
    }

    public Flowable<List<OrderBundle>> createOrderFromBundle()
    {
        if (!AuthProvider.getInstance().hasToken())
            return Flowable.error(new IOException("authorized users only"));

        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return Flowable.error(new IOException("access restricted"));

        if (!info.isCanUseJaldaTo())
            return Flowable.error(new IOException("access restricted"));

        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        // Each tick replaces bundleMap with the fetched bundles, re-resolves orderBundle from
        // bundleId and emits the keys.
        return Flowable.interval(0, 10000, TimeUnit.MILLISECONDS)
                       .map(i -> fetchBundles(token, vtm, i))
                       .map(this::extractBundleKeys);
    }

    public List getOrders()
    {
        return orders;
    }

    public Single loadBundleOrders(long id)
    {
        // Ids of 0 or less fail with IllegalArgumentException before any request is made.
        if (id <= 0)
            return Single.error(new IllegalArgumentException("empty bundle id error"));

        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        return Single.fromCallable(() -> fetchOrdersByBundleId(id, token, vtm))
                     .map(this::storeHistoryList);
    }

    public ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> getBundleMap()
    {
        return bundleMap;
    }

    public Single loadOrdersList(boolean flag)
    {
        if (!AuthProvider.getInstance().hasToken())
            return Single.error(new IOException("authorized users only"));

        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return Single.error(new IOException("access restricted"));

        if (!info.isCanUseJaldaTo())
            return Single.error(new IOException("access restricted"));

        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        // The flag forces a refresh: the cached list is cleared in place, which empties any list
        // handed out earlier, so the check below falls through to a fetch. For example, a flag of
        // true with 5 cached entries gives a cleared list and then a new request.
        if (flag && orders != null)
            orders.clear();

        if (orders != null && !orders.isEmpty())
            return Single.just(orders);

        return Single.fromCallable(() -> fetchRenviLor(token, vtm))
                .map(this::storeOrders);
    }

    public Single loadHistoryBundle(long id)
    {
        if (id <= 0)
            return Single.error(new IllegalArgumentException("empty bundle id error"));

        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        // Uses the given id rather than the bundleId field, both for the request and for updating
        // the map.
        return Single.fromCallable(() -> fetchOrdersById(id, token, vtm))
                     .map(given -> applyHistoryBundle(id, given));
    }

    public BehaviorSubject<CarsForOrderBundle> getBundleEventBus()
    {
        return bundleEventBus;
    }

    public WorkType getSelectedWorkType()
    {
        return selectedWorkType;
    }

    public List getFilteredWorkTypes()
    {
        // Passes the cache itself, so the result is filtered whenever the cache is non-empty and
        // client filters exist.
        return filterWorkTypes(workTypes);
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean isFlagSet()
    {
        return flagSet;
    }

    public boolean isUseDestinations()
    {
        return useDestinations;
    }

    /**
     * Обновляет список транспортных средств по типу
     * @param id ид типа
     */
    public void addTransportItem(int id)
    {
        if (carsBundle != null)
        {
            final List cars = carsBundle.getTransportItems();
            final CrewType type = findCrewType(id);

            // If no crew type matches the id, nothing is added, but noItems is still recomputed.
            if (type != null)
                cars.add(new TransportItem(type));

            noItems = cars.isEmpty();
        }
    }

    /**
     * Проверяет доступность функционала спецтранспорта
      */
    public boolean canUseJaldaTo()
    {
        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return false;

        // Needs both the client's JaldaTo right and CrewTypeManager's JaldaTo flag. The load
        // guards check only the first.
        return  info.isCanUseJaldaTo() &&
                CrewTypeManager.getInstance().isJaldaToEnabled();
    }

    public Single loadOrdersSingle()
    {
        if (!AuthProvider.getInstance().hasToken())
            return Single.error(new IOException("authorized users only"));

        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null)
            return Single.error(new IOException("access restricted"));

        if (!info.isCanUseJaldaTo())
            return Single.error(new IOException("access restricted"));

        final String token  = AuthProvider.getInstance().getAccessToken();
        final String vtm    = GarlaVexManager.getInstance().getSelectedVtmKey();

        // The Single resolves to the result of cancelOrderBundle on the manager.
        return Single.fromCallable(() -> cancelBundle(token, vtm));
    }

    /**
     * Сбрасываем всю информацию, но не очищаем ранее считанные данные
     */
    public void resetState()
    {
        bundleId = 0;
        currentOrder = null;
        orderBundle = null;
        selectedWorkType = null;
        // Marks the repository as loaded. The cached work types are kept, but their requirement
        // values are reset through CrewTypeLookup.
        loaded = true;
        CrewTypeLookup.resetRequirementValues(workTypes);
    }

    /**
     * Сбрасывает данные по транспортным средствам
     */
    public void resetCars()
    {
        carsBundle = null;
        // noItems is cleared as well, so the next loaded bundle is not emptied by storeCarsBundle.
        noItems = false;
    }
}
