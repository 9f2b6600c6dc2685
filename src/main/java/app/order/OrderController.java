/*
 * Holds the app's single order state and connects screens with the order, chat, payment and
 * storage helpers. It keeps three objects: an UncreatedOrder draft being composed, the
 * CreatedOrders collection with its active order, and an UpdatedOrder edit copy of the active
 * order. Network work is wrapped in RxJava Single, Completable and Flowable sources built from
 * private blocking helpers, so subscribers choose the threads. observeOrderState polls order
 * states, and applyOrderState merges each response into a new CreatedOrder that keeps locally
 * known photos, refused crews, tracks and timezones before it replaces the active order. Per-order
 * flags live in OrderStateStorage, keyed by the order id and the vtmId from GarlaVexManager, so
 * most of those methods do nothing while there is no active order or no vtmId.
 */
package app.order;

import analytics.AnalyticsTracker;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import appstate.PaymentManager;

import auth.AuthProvider;

import app.client.ClientInfoRepository;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.AgreementPdfStorage;
import com.zenrenix.taxophone.provider.order_provider.internal.AuctionOrderPolicy;
import com.zenrenix.taxophone.provider.order_provider.internal.ChatManager;
import com.zenrenix.taxophone.provider.order_provider.internal.ContactReader;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewAssignmentSender;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewTrackUtils;
import com.zenrenix.taxophone.provider.order_provider.internal.ExistingOrderProvider;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderPreliminaryCostCalculator;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderStateRepository;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderUtils;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrderTemplate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import crewtypes.CrewTypeManager;

import app.departure.DepartureTimeManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import io.reactivex.functions.Action;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.log.AppLogger;

import app.map.MapSettings;

import app.tls.WrongAuthTokenException;

import app.order2.OrderConfig;
import app.settings.CrewSettings;
import app.auth.AuthRules;
import payment.PaymentRules;
import payment.PaymentSelectionCache;
import app.order2.OrderStateStorage;

import app.promotion.PromotionRepository;

import io.reactivex.Completable;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.zenrenix.taxophone.ui.orders_history.AddressPreloadFlow;
import com.zenrenix.taxophone.ui.orders_history.Stateful;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import org.reactivestreams.Publisher;

import app.tracking.ReferralCode;

import requirements.RequirementsRepository;

import app.routes.RouteRepository;

import io.reactivex.schedulers.Schedulers;

import app.startup.SessionDataLoader;

import app.crews.SettingsStore;

import io.reactivex.subjects.BehaviorSubject;
import settings2.JaldaToRepository;

import app.util3.ArrayUtils;
import app.util3.DateUtils2;
import app.util3.GeoUtils;
import app.util3.NumberFormatUtils;
import app.util3.NumberUtils;

import app.garlavex.GarlaVexManager;

/**
 * Lazily created singleton reached through getInstance. Most methods read the active order through
 * createdOrders and the draft through uncreatedOrder. resetState replaces both, so callers should
 * not keep references to them across clearOrderData.
 */
public class OrderController {

    /**
     * Set once by getInstance and never cleared in this class, so clearOrderData resets fields on
     * the same object instead of dropping it.
     */
    private static OrderController instance;

    /**
     * Address list parked by saveAddressesFromOrder. The constructor consumes it and sets it to
     * null, but only moves it into the new draft when it is non-empty. resetState also sets it to
     * null.
     */
    private static List pendingAddresses;

    /**
     * Departure timezone parked by saveDepartureTimezone. The constructor applies it only together
     * with non-empty pendingAddresses; otherwise it stays set until resetState clears it.
     */
    private static TaxophoneTimeZone pendingTimezone;

    private boolean active;
    /**
     * Controller-level flag behind setPreCostFlag and isPreCostFlag. It is separate from the
     * draft's own pre-cost flag, which isPreCostRequested and setPreCostRequested use.
     */
    private boolean preCostRequested;
    /**
     * Edit copy of the active order. Assign it through setUpdatedOrder so that the first non-null
     * value reaches updatedOrderSubject. While it is null, the edit-mode feedback methods return
     * early or report nothing.
     */
    private UpdatedOrder updatedOrder;
    /**
     * Created on demand by getOrderDraft. setOrderResponse fills it from a code-135 update
     * response, and processUpdateResult drops it through clearOrderDraft for every other code.
     */
    private OrderDraft orderDraft;
    /**
     * Whether the last polled state showed the crew's position (crewVisitStatus), and how many
     * updates in a row did not (crewVisitCount). Both are maintained only by setCrewVisit.
     */
    private boolean crewVisitStatus;
    private int crewVisitCount;
    private boolean useGooglePayFlag;
    protected List savedAddresses;
    /**
     * Fallback finish time for isCashlessUsed, used when the active order has no finish time of
     * its own.
     */
    private String finishTime;
    /**
     * Addresses kept aside by setSavedDeparture and setSavedDestination. They are independent of
     * the draft's own departure and destination.
     */
    private AddressBeforeCreating departureAddress;
    private AddressBeforeCreating destinationAddress;
    /**
     * State string of the last polled order seen by logOrderState, which logs a change only when a
     * new value differs from it. The cancel and waiting checks read this value rather than the
     * active order's current state.
     */
    private String lastOrderState;
    private boolean saved;
    private boolean needRoute2;
    private boolean penaltyFlag;
    private boolean paymentFlag;
    private String trackState;
    private boolean validFlag;
    private boolean updateRequestsFlag;
    private long lastRating;
    private boolean chatFlag;

    /**
     * Error text written by validateAddresses. It names the invalid addresses (departure, stop
     * number, arrival) and is reset to empty at the start of each validation; getPhoneNumber
     * returns it.
     */
    private String phoneNumber = "";
    /**
     * Built by checkAddressCoordinates. It starts with a line break and gets one line per address
     * that lacks coordinates.
     */
    private String addressError = "";
    /**
     * -1 until setRating is called; resetState puts it back to -1.
     */
    private int rating = -1;

    /**
     * BehaviorSubjects replay their latest value to each new subscriber. This pair is handed to
     * the draft's setPreliminaryInfo, which publishes on them. clearAddresses also pushes
     * route-cleared info into preliminaryInfoSubject directly.
     */
    private final BehaviorSubject preliminaryStateSubject = BehaviorSubject.create();
    private final BehaviorSubject preliminaryInfoSubject = BehaviorSubject.create();
    /**
     * Receives an edit copy only when setUpdatedOrder moves from no copy to a copy, not on each
     * replacement.
     */
    private final BehaviorSubject updatedOrderSubject = BehaviorSubject.create();
    private final BehaviorSubject orderEventsSubject = BehaviorSubject.create();
    /**
     * Holds the subscriptions started here, which are the crew photo loads. clear keeps it usable;
     * once dispose has run, RxJava disposes any later addition at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private boolean guiState = false;

    /**
     * The order being composed. resetState, restoreOrderTemplate and setUncreatedOrder replace it
     * with another object.
     */
    private UncreatedOrder uncreatedOrder = new UncreatedOrder();
    /**
     * Shared collection; resetState re-reads the same shared instance, so resetting does not empty
     * it.
     */
    private CreatedOrders createdOrders = CreatedOrders.getInstance();

    private OrderManager orderManager = new OrderManager();
    private ChatManager chatManager = new ChatManager();
    private AuctionOrderPolicy costCalculator = new AuctionOrderPolicy();
    private ExistingOrderProvider existingOrderProvider = new ExistingOrderProvider();
    /**
     * Sends the draft's selected crew as the assignment (sendCrewAssignment); resetState builds a
     * new one.
     */
    private CrewAssignmentSender orderCache = new CrewAssignmentSender();

    /**
     * Runs once, from the first getInstance call. It moves addresses and a timezone parked before
     * the instance existed into the new draft.
     */
    private OrderController() {
        if (pendingAddresses != null && !pendingAddresses.isEmpty()) {
            uncreatedOrder.setAddresses(pendingAddresses);
            pendingAddresses = null;

            if (pendingTimezone != null) {
                uncreatedOrder.setDepartureTimezone(pendingTimezone);
                pendingTimezone = null;
            }
        }
    }

    /**
     * Null on either side means not the same place. An address without coordinates on either side
     * matches anything. Otherwise latitude and longitude must both agree after rounding to 6
     * decimals: 55.7512341 and 55.7512339 both round to 55.751234 and match, while 55.751236 does
     * not.
     */
    private boolean isSameLocation(ICoordinated a, ICoordinated b) {
        if (a == null || b == null) return false;
        if (!a.withCoordinates() || !b.withCoordinates()) return true;
        return NumberUtils.roundTo(a.getLatitude(), 6) == NumberUtils.roundTo(b.getLatitude(), 6)
                && NumberUtils.roundTo(a.getLongitude(), 6) == NumberUtils.roundTo(b.getLongitude(), 6);
    }


    /**
     * Stores the list in the shared collection and returns the collection's own list, which is
     * what observeOrders emits.
     */
    private List replaceOrders(List orders) {
        createdOrders.set(orders);
        return createdOrders.getOrders();
    }

    private ArrayList fetchOrderTrack(long orderId) {
        return orderManager.getOrderTrack(orderId);
    }

    /**
     * Passes the response through orderManager.withOrderTrack and returns that result.
     * updateFromState and getOrderStateFlow (with applyState set) use it.
     */
    private OrderForStateResponse updateOrderFromState(OrderForStateResponse response) {
        return orderManager.withOrderTrack(response);
    }

    /**
     * Keeps only entries whose "id" matches a requirement returned by getRequirements(FALSE).
     * Entries that are null, JSON null or have no "id" are dropped. A null or empty array, or a
     * null requirement list, returns the input unchanged. Example: [{"id":3},{"id":5},{}] with
     * requirements 5 and 7 gives [{"id":5}].
     */
    private JsonArray filterRequirements(JsonArray requirements) {
        List selectedReqs = RequirementsRepository.getInstance().getRequirements(Boolean.FALSE);
        if (requirements == null || requirements.size() <= 0 || selectedReqs == null) {
            return requirements;
        }
        JsonArray validRequirements = new JsonArray();
        int requirementsCount = requirements.size();
        // Each entry is compared with the requirements until the first match, so a matching entry
        // is added once and the original order of the array is kept.
        for (int i = 0; i < requirementsCount; i++) {
            JsonElement curItem = requirements.get(i);
            if (curItem != null && !curItem.isJsonNull()) {
                JsonElement reqId = curItem.getAsJsonObject().get("id");
                if (reqId != null) {
                    int requirementId = reqId.getAsInt();
                    for (Object item : selectedReqs) {
                        Requirement curReq = (Requirement) item;
                        if (curReq != null && curReq.getRequirementId() == requirementId) {
                            validRequirements.add(curItem);
                            break;
                        }
                    }
                }
            }
        }
        return validRequirements;
    }

    /**
     * Reads the active order through the singleton. Both flags must be set (it can be combined and
     * is part of a combined order); the edit and cancel checks use this to block changes.
     */
    private boolean isPartOfCombinedOrder() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.isCanBeCombined() && activeOrder.isPartOfCombined();
    }

    /**
     * The order must be non-null; loadOrderData checks this before building the callable that
     * calls here.
     */
    private String fetchOrderFrameUrl(CreatedOrder order) throws IOException {
        return orderManager.getOrderFrameUrl(order.getOrderId());
    }

    /**
     * Clears the departure timezone of current when its departure moved since previous, with both
     * compared after rounding to 6 decimals. Nothing changes when there is no previous order or
     * when either departure lacks coordinates. Example: a departure moving from 55.751234 to
     * 55.751240 loses its timezone.
     */
    private void updateTimezoneIfMoved(CreatedOrder previous, CreatedOrder current) {
        if (previous == null) return;

        AddressAfterCreating prevAddress = previous.getDepartureAddress();
        AddressAfterCreating currAddress = current.getDepartureAddress();
        if (prevAddress == null || !prevAddress.withCoordinates()
                || currAddress == null || !currAddress.withCoordinates()) return;

        boolean moved = NumberUtils.roundTo(prevAddress.getLatitude(), 6) != NumberUtils.roundTo(currAddress.getLatitude(), 6)
                || NumberUtils.roundTo(prevAddress.getLongitude(), 6) != NumberUtils.roundTo(currAddress.getLongitude(), 6);
        if (moved) {
            current.setDepartureTimezone(null);
        }
    }

    /**
     * Current time shifted by DepartureTimeManager's offset hours and then moved 60 seconds
     * earlier. getTrackState formats this when no track state has been stored.
     */
    private Date getTimeWindowStart() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DepartureTimeManager.getInstance().addOffsetHours(new Date()));
        cal.add(Calendar.SECOND, -60);
        return cal.getTime();
    }

    /**
     * Builds a new CreatedOrder from each polled response and carries over what the server does
     * not resend: photos, refused crews, corrected create time, feedback answers, timezone,
     * locations, track and release point change, and crew tracks. The active order is replaced
     * only near the end, so every getActiveOrder call above still sees the previous order. A null
     * response changes nothing and returns the current active order.
     */
    private CreatedOrder applyOrderState(OrderForStateResponse response) throws ParseException {
        if (response != null) {
            // Payment options are refreshed from the bill, auto-payment and client name before the
            // order is rebuilt.
            PaymentManager.getInstance().getPaymentOptions().updateFromNewState(response.getBill(), response.getAutoPayment(), response.getClientName());
            CreatedOrder createdOrder = new CreatedOrder(response);

            // Car photo and refused crews are read from the previous active order before it is
            // replaced. The refused crews are copied into a new list so the new order does not
            // share the old list object.
            String carPhoto = createdOrders.getActive() != null && createdOrders.getActive().getAssignedCrew() != null ?
                    createdOrders.getActive().getAssignedCrew().getCarPhoto() : null;
            List refusedCrews = createdOrders.getActive() != null && createdOrders.getActive().getRefusedList() != null && !createdOrders.getActive().getRefusedList().isEmpty() ?
                    new ArrayList(createdOrders.getActive().getRefusedList()) : null;

            // Once the previous order has left state "new", the draft's selected crew supplies
            // both photos, overriding the car photo read above. The car photo and crew group are
            // written only when the crew ids match, and the driver photo only when the driver ids
            // match.
            if (createdOrders.getActive() != null && createdOrders.getActive().getState() != null && !createdOrders.getActive().getState().equals("new")) {
                String driverPhoto = null;
                CrewInfo currentCrew = OrderController.getInstance().getSelectedCrew();
                if (currentCrew != null) {
                    driverPhoto = currentCrew.getDriverPhoto();
                    carPhoto = currentCrew.getCarPhoto();
                }

                if (createdOrder.getAssignedCrew() != null && currentCrew != null && currentCrew.getId() == createdOrder.getAssignedCrew().getId()) {
                    createdOrder.getAssignedCrew().setCarPhoto(carPhoto);
                    createdOrder.getAssignedCrew().setCrewGroupId(response.getCrewGroup());
                }
                if (createdOrder.getAssignedCrew() != null && currentCrew != null && currentCrew.getDriverId() == createdOrder.getAssignedCrew().getDriverId()) {
                    createdOrder.getAssignedCrew().setDriverPhoto(driverPhoto);
                }
            }

            // Keeps a locally corrected create time across polls, since a fresh response object
            // would not have it.
            if (createdOrders.getActive() != null && createdOrders.getActive().getCorrectedOrderCreateTime() != null) {
                createdOrder.setCorrectedOrderCreateTime(createdOrders.getActive().getCorrectedOrderCreateTime());
            }
            if (refusedCrews != null && !refusedCrews.isEmpty()) {
                createdOrder.setRefusedList(refusedCrews);
            }
            // Feedback answers the user has picked so far (the non-edit list of the previous
            // active order) move to the new order.
            List feedbackList = OrderController.getInstance().getFinishOrderAnswers(false);
            if (feedbackList != null) {
                createdOrder.setFinishOrderAnswers(feedbackList);
            }

            // The timezone is first reused from the previous order or the draft when departures
            // match. updateTimezoneIfMoved then drops it again if the departure moved away from
            // the previous active order's departure.
            applyDepartureTimezone(createdOrder);

            CreatedOrder existingOrder = getActiveOrder();
            updateTimezoneIfMoved(existingOrder, createdOrder);

            // Locations set on the previous active order through setCorrectedLocation and
            // setSpecifiedLocation carry over, unless they are null or have a zero longitude.
            Location correctedLocation = getCorrectedLocation();
            if (correctedLocation != null && correctedLocation.getLongitude() != 0 && correctedLocation.getLongitude() != 0) {
                createdOrder.setCorrectedLocation(correctedLocation);
            }
            // While a route is still needed, the response's route is stored on the previous active
            // order. The next block then copies that track to the new order when the coordinates
            // did not change.
            if (response.getRoute() != null && isRouteNeeded() && getActiveOrder() != null) {
                getActiveOrder().setTrack(response.getRoute());
            }

            // Unchanged coordinates keep the previous track. Changed ones leave the new order
            // without a track and mark it to fetch its track again. Address changes are flagged
            // separately through OrderUtils.hasAddressChanges.
            if (getActiveOrder() != null) {
                boolean addressChanged = isRouteChanged(getActiveOrder(), createdOrder);
                if (!addressChanged) {
                    createdOrder.setTrack(getActiveOrder().getTrack());
                } else {
                    createdOrder.setTrack(null);
                    createdOrder.setNeedToGetOrderTrack(addressChanged);
                }
                createdOrder.setAddressesChanged(hasAddressesChanged(getActiveOrder(), createdOrder));
            }
            createdOrder.setRouteToReleasePoint(response.getRouteToReleasePoint());
            createdOrder.setRouteToSourceAddress(response.getRouteToSourceAddress());
            createdOrder.setReleasePoint(response.getReleasePoint());

            // Release point change: a point that appears where there was none never counts as
            // changed. In every other case the flag is the negation of GeoUtils.isSameLatLng on
            // the old and new points.
            if (getActiveOrder() != null) {
                LatLng oldReleasePoint = null;
                LatLng newReleasePoint = null;
                if (getActiveOrder().getReleasePoint() != null) {
                    oldReleasePoint = new LatLng(getActiveOrder().getReleasePoint().getLatitude(), getActiveOrder().getReleasePoint().getLongitude());
                }
                if (createdOrder.getReleasePoint() != null) {
                    newReleasePoint = new LatLng(createdOrder.getReleasePoint().getLatitude(), createdOrder.getReleasePoint().getLongitude());
                }
                boolean releasePointChanged = (oldReleasePoint != null || newReleasePoint == null) && !GeoUtils.isSameLatLng(oldReleasePoint, newReleasePoint);
                createdOrder.setReleasePointChanged(releasePointChanged);
            }

            Location specifiedLocation = getSpecifiedLocation();
            if (specifiedLocation != null && specifiedLocation.getLongitude() != 0 && specifiedLocation.getLongitude() != 0) {
                createdOrder.setSpecifiedLocation(specifiedLocation);
            }

            // Crew tracks of the previous order are merged into the new one by CrewTrackUtils
            // before the replacement.
            mergeCrewTracks(OrderController.getInstance().getActiveOrder(), createdOrder);

            // The new order replaces the active one here. updateUpdatedOrder then rebuilds the
            // edit copy from it, which emits on updatedOrderSubject only when there was no edit
            // copy yet.
            createdOrders.set(createdOrder);
            updateUpdatedOrder();

            // The crew counts as visible when the response has crew key points. Failing that, crew
            // info with coordinates is used, in a second setCrewVisit call. isCrewPositionMissing
            // and isCrewLost read the resulting counter.
            setCrewVisit(response.getCrewTracks() != null && response.getCrewTracks().getCrewKeyPoints() != null && !response.getCrewTracks().getCrewKeyPoints().isEmpty());
            if (!crewVisitStatus && response.getCrewInfo() != null) {
                setCrewVisit(response.getCrewInfo().withCoordinates());
            }

            // The create time is stored only while none is stored for this order. The server time
            // (yyyyMMddHHmmss, parsed with Locale.US in the device time zone) is used when it lies
            // before now; otherwise the current time is used. Either is saved as epoch
            // milliseconds in text form. A malformed create time throws ParseException, which ends
            // the polling stream.
            if (getCreatedOrderTime() == null || getCreatedOrderTime().isEmpty()) {
                Date currentDate = new Date();
                String currentTime = String.valueOf(currentDate.getTime());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                Date responseOrderTime = sdf.parse(response.getCreateTime());

                if (responseOrderTime != null && responseOrderTime.before(currentDate)) {
                    setOrderCreateTime(String.valueOf(responseOrderTime.getTime()));
                } else {
                    setOrderCreateTime(currentTime);
                }
            }
        }

        // Returns the active order as now held by the collection, that is, the order just built.
        return createdOrders.getActive();
    }


    /**
     * Created on first use. The second null check inside the class lock stops two threads that
     * both passed the first check from each constructing an instance.
     */
    public static OrderController getInstance() {
        if (instance == null) {
            synchronized (OrderController.class) {
                if (instance == null) {
                    instance = new OrderController();
                }
            }
        }
        return instance;
    }


    /**
     * Success callback for fire-and-forget loads where only errors matter.
     */
    private static void doNothing() {
    }

    /**
     * Requests the assigned crew's image only while the crew has no car photo and the order is not
     * in calc_completed, pay_type_defined, finished or aborted. The crew image width dimension is
     * used for both sizes. The subscription goes into disposables and errors go to AppLogger.
     */
    private void loadCrewPhoto(CreatedOrder liveOrder) {
        if (liveOrder.getAssignedCrew() != null && liveOrder.getAssignedCrew().getCarPhoto() == null && liveOrder.getState() != null
                && !liveOrder.getState().equals("calc_completed")
                && !liveOrder.getState().equals("pay_type_defined")
                && !liveOrder.getState().equals("finished")
                && !liveOrder.getState().equals("aborted")) {
            Completable loadPhotoCompletable = SettingsStore.getInstance()
                    .loadCrewImageObservable(liveOrder.getAssignedCrew(), Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)));

            Action onPhotoLoaded = OrderController::doNothing;
            AppLogger logger = AppLogger.getInstance();
            // requireNonNull makes a missing logger fail here, before the subscription, instead of
            // inside the error callback.
            Objects.requireNonNull(logger);
            disposables.add(loadPhotoCompletable.subscribe(onPhotoLoaded, error -> logger.logException((Throwable) error)));
        }
    }

    private boolean hasAddressesChanged(CreatedOrder first, CreatedOrder second) {
        return OrderUtils.hasAddressChanges(first, second);
    }

    /**
     * Logs the state-change analytics event only when the state differs from lastOrderState. On
     * such a change, an order whose client id differs from the current client triggers
     * refreshClients. lastOrderState then takes the new value, even when that value is null.
     */
    private void logOrderState(CreatedOrder order) {
        if (order != null) {
            String orderState = order.getState();
            if (orderState != null && !orderState.equals(lastOrderState)) {
                AnalyticsTracker.getInstance().logOrderStateChanged();
                ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
                if (clientInfo != null && order.getClientId() != clientInfo.getId()) {
                    ClientInfoRepository.getInstance().refreshClients();
                }
            }
            lastOrderState = orderState;

            AppLogger.getInstance().debug(OrderController.class, "Получены данные по статусу заказа: " + orderState);
        }
    }

    /**
     * True when there is no draft or address list, or when every entry is null or isEmptyAddress.
     * A single non-empty entry makes it false.
     */
    private boolean isAddressesEmpty() {
        if (uncreatedOrder == null || uncreatedOrder.getAddresses() == null) {
            return true;
        }
        Iterator i$ = uncreatedOrder.getAddresses().iterator();
        while (i$.hasNext()) {
            AddressBeforeCreating beforeCreating = (AddressBeforeCreating) i$.next();
            if (beforeCreating != null && !beforeCreating.isEmptyAddress()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocking cost request that also sends the edit copy. Single.fromCallable in
     * getPreliminaryCostForUpdate runs it on the subscriber's thread.
     */
    private static OrderPreliminaryInfo requestPreliminaryCostWithOrder(OrderPreliminaryCostRequest request, UpdatedOrder orderDraft) throws OrderPreliminaryCostCalculator.PreliminaryCostException, WrongAuthTokenException {
        return OrderPreliminaryCostCalculator.calculatePreliminaryCost(request, orderDraft);
    }


    private static OrderPreliminaryInfo requestPreliminaryCost(OrderPreliminaryCostRequest request) throws OrderPreliminaryCostCalculator.PreliminaryCostException, WrongAuthTokenException {
        return OrderPreliminaryCostCalculator.calculatePreliminaryCost(request, null);
    }


    private static OrderPreliminaryInfo requestPreliminaryCostDefault(OrderPreliminaryCostRequest request) throws OrderPreliminaryCostCalculator.PreliminaryCostException, WrongAuthTokenException {
        return OrderPreliminaryCostCalculator.calculatePreliminaryCost(request, null);
    }

    /**
     * Becomes the need-route flag of the requests built by buildPreliminaryRequest.
     */
    private boolean needRoute() {
        return orderManager.hasRouteCoordinates();
    }

    private static OrderPreliminaryInfo requestPreliminaryCostByTime(OrderPreliminaryCostRequest request, Long time) throws OrderPreliminaryCostCalculator.PreliminaryCostException, WrongAuthTokenException {
        return OrderPreliminaryCostCalculator.calculatePreliminaryCost(request, null);
    }

    /**
     * Converts draft addresses to AddressAfterCreating (second argument true), skipping nulls. It
     * returns null rather than an empty list when there is no draft or no addresses, and
     * createdOrders.setActive receives that null.
     */
    private List buildAddressesAfter() {
        if (uncreatedOrder == null) {
            return null;
        }
        List beforeList = uncreatedOrder.getAddresses();
        if (beforeList == null || beforeList.isEmpty()) {
            return null;
        }
        List afterList = new ArrayList();
        for (Object obj : beforeList) {
            AddressBeforeCreating before = (AddressBeforeCreating) obj;
            if (before != null) {
                afterList.add(new AddressAfterCreating(before, true));
            }
        }
        return afterList;
    }

    /**
     * Flowable.interval's first argument is the initial delay, so the first request comes orderId
     * seconds after subscription and later ones every 60 seconds. Each tick runs the blocking cost
     * request on the computation scheduler that interval uses; an exception ends the stream with
     * an error.
     */
    private static Publisher scheduleCostRequest(long orderId, OrderPreliminaryCostRequest request) {
        return Flowable.interval(orderId, 60L, TimeUnit.SECONDS)
                .map(time -> OrderController.requestPreliminaryCostByTime(request, (Long) time));
    }


    /**
     * Reuses a known timezone for the order's departure. The active order's zone is tried first
     * when its departure matches, then the draft's. Matching uses isSameLocation, so an address
     * without coordinates matches. With no match the order keeps the timezone it was built with.
     */
    private void applyDepartureTimezone(CreatedOrder order) {
        CreatedOrder active = getActiveOrder();
        UncreatedOrder pending = getUncreatedOrder();

        TaxophoneTimeZone tz = null;
        if (active != null && active.getDepartureTimezone() != null
                && isSameLocation(active.getDepartureAddress(), order.getDepartureAddress())) {
            tz = active.getDepartureTimezone();
        } else if (pending != null && pending.getDepartureTimezone() != null
                && isSameLocation(pending.getDepartureAddress(), order.getDepartureAddress())) {
            tz = pending.getDepartureTimezone();
        }

        if (tz != null) {
            order.setDepartureTimezone(tz);
        }
    }

    private static String readContactPhoneAndName(Uri contactUri) {
        return ContactReader.readContactPhoneAndName(contactUri);
    }

    private void handleDialPhone(String dialedPhone) {
        if (TextUtils.isEmpty(dialedPhone)) return;
        AuthProvider auth = AuthProvider.getInstance();
        String fullPhone = auth.getPhonePrefix() + auth.takeLastDigits(dialedPhone);
        if (uncreatedOrder == null) return;
        if (dialedPhone.contains("#*/*#")) {
            // split takes a regular expression and * is a metacharacter there, so the separator is
            // quoted to be matched literally.
            String[] tokens = dialedPhone.split(Pattern.quote("#*/*#"));
            if (tokens.length >= 1) {
                uncreatedOrder.setPhoneToDial(new PhoneNumberFormatter().normalizePhone(tokens[0]));
            }
            if (tokens.length == 3) {
                uncreatedOrder.setPassengerName(tokens[2]);
            }
        } else {
            uncreatedOrder.setPhoneToDial(new PhoneNumberFormatter().normalizePhone(fullPhone));
        }
    }

    private static String fetchFileChunk(long orderId, int index) throws IOException {
        return OrderFeedbackApi.fetchOrderPhoto(orderId, index);
    }

    /**
     * Returns the negation of isCashlessUsed; observeFinishTimer maps each tick through it.
     */
    private Boolean isOrderNotFinished(Long elapsed) {
        return !isCashlessUsed();
    }

    /**
     * Parks the draft's address list in a static field for the constructor. The constructor runs
     * only on the first getInstance call, and resetState sets the field back to null.
     */
    public static void saveAddressesFromOrder() {
        if (OrderController.getInstance().getUncreatedOrder() != null) {
            pendingAddresses = OrderController.getInstance().getUncreatedOrder().getAddresses();
        }
    }

    private static Boolean sendRatingWithAttributes(List requirementList, int rating, String comment, long orderId, String favoriteKind) throws IOException {
        return OrderFeedbackApi.sendRatingWithAttributes(requirementList, rating, comment, orderId, favoriteKind);
    }

    /**
     * Clears the bonus parameters when a bonus was used, then records and logs whether the maximum
     * was used. That holds when bonus use is on and getBonusSum is 0 or equals the client's bonus
     * maximum. Example: with maximum 300, a sum of 300 or 0 logs on_bonus_use_max and 120 logs
     * on_bonus_use_manual. Without a current client, nothing is recorded or logged.
     */
    private void applyBonus() {
        PaymentOptions po = PaymentManager.getInstance().getPaymentOptions();
        if (po != null && po.useBonus()) {
            PaymentManager.getInstance().clearBonusParams();
        }

        ClientInfo ci = ClientInfoRepository.getInstance().getCurrentClient();
        if (ci != null) {
            boolean isBonusMax = false;
            double selectedBonus = PaymentManager.getInstance().getBonusSum();
            double maxBonus = ci.getBonusMaxValue();
            if (po != null && po.useBonus() && (selectedBonus == 0 || selectedBonus == maxBonus)) {
                isBonusMax = true;
            }
            PaymentManager.getInstance().setOrderBonusUsed(isBonusMax);
            AnalyticsTracker.getInstance().logEvent(isBonusMax ? "on_bonus_use_max" : "on_bonus_use_manual", new Bundle());
        }
    }

    /**
     * Sends for the active order, or with order id -1 when there is none.
     */
    private Boolean sendChatMessage(String accessToken, String cityVtmId, ChatMessage message) throws IOException {
        long orderId = getActiveOrder() != null ? getActiveOrder().getOrderId() : -1;
        return chatManager.sendMessage(accessToken, cityVtmId, message, orderId);
    }

    /**
     * Serializes the payment device info with Gson and caches the JSON. Nothing is saved when
     * there is no info or the JSON comes out empty.
     */
    private void saveDeviceInfo() {
        DeviceInfo di = PaymentManager.getInstance().getDeviceInfo();
        if (di != null) {
            String json = new GsonBuilder().create().toJson(di);
            if (json != null && !json.isEmpty()) {
                PaymentSelectionCache.saveDeviceInfo(json);
            }
        }
    }

    private Boolean sendChatMessageAt(String accessToken, String cityVtmId, ChatMessage message, long orderId) throws IOException {
        return chatManager.sendMessage(accessToken, cityVtmId, message, orderId);
    }

    /**
     * Fills a cost request from the draft and the shared managers. With forAnyOrder false, the
     * draft's addresses are used, or a single point from buildDepartureCity when all of them are
     * empty. With forAnyOrder true, only that city point is sent, and only when a city is
     * selected; otherwise no addresses are set on the request. The draft must exist, because its
     * time and comment are read unconditionally.
     */
    private OrderPreliminaryCostRequest buildPreliminaryRequest(boolean forAnyOrder) {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
        List addressList;
        AddressBeforeCreating departureCity;
        if (!forAnyOrder) {
            if (!isAddressesEmpty()) {
                addressList = uncreatedOrder.getAddresses();
            } else {
                addressList = new ArrayList();
                departureCity = buildDepartureCity();
                if (departureCity != null && !departureCity.isEmptyAddress()) {
                    addressList.add(departureCity);
                }
            }
            request.setAddresses(addressList);
        } else if (GarlaVexManager.getInstance().findSelectedCity() != null) {
            addressList = new ArrayList();
            departureCity = buildDepartureCity();
            if (departureCity != null && !departureCity.isEmptyAddress()) {
                addressList.add(departureCity);
            }
            request.setAddresses(addressList);
        }
        // Departure time and comment come from the draft even for the city-only request.
        request.setSourceTimeIsNow(uncreatedOrder.isDepartureTimeNow());
        request.setOrderTime(uncreatedOrder.getDepartureTimeInStringFormat());
        request.setComment(uncreatedOrder.getComment());

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // -1 stands for no selected crew type.
        request.setCrewGroupId(crewType == null ? -1 : crewType.getCrewTypeId().intValue());

        request.setClientUseBonus(PaymentManager.getInstance().getPaymentOptions().useBonus());
        // A bank card is requested for either card or Google Pay payment.
        request.setClientUseBankCard(PaymentManager.getInstance().getPaymentOptions().useCard() || PaymentManager.getInstance().getPaymentOptions().useGooglePay());
        request.setPromoCode(PromotionRepository.getInstance().getSelectedPromoCode());
        request.setNeedRoute(needRoute());

        // When the list from getCrewTypeIds is empty, the default crew type's id is added to that
        // same list object before the request takes it.
        List crewGroupIds = CrewTypeManager.getInstance().getCrewTypeIds();
        if (ArrayUtils.isListEmpty(crewGroupIds)) {
            CrewType selectedType = CrewTypeManager.getInstance().getDefaultCrewType(null);
            if (selectedType != null) {
                crewGroupIds.add(selectedType.getCrewTypeId());
            }
        }
        request.setCrewGroupsIds(crewGroupIds);

        request.setCashless(PaymentManager.getInstance().getPaymentOptions().useCashless());

        // Without a current client, the client id is sent as null and the combined-cost flag keeps
        // the request's default.
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            request.setClientId(clientInfo.getId());
        } else {
            request.setClientId(null);
        }

        if (clientInfo != null) {
            request.setNeedCombinedOrderCost(clientInfo.isUseCombinedOrders());
        }
        return request;
    }

    private static Boolean sendRating(int rating, String feedback) throws IOException {
        return OrderFeedbackApi.sendRating(rating, feedback);
    }

    /**
     * 0 when there is no current client.
     */
    private int getClientId() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return clientInfo.getId();
        }
        return 0;
    }

    /**
     * Marks chat messages read up to the given position for the active order, or for id -1 without
     * one. requestLastMessageId passes its crewGroupId argument here as that position.
     */
    private Long postOrderUpdate(String accessToken, String cityVtmId, long timestamp) throws WrongAuthTokenException {
        long orderId = getActiveOrder() != null ? getActiveOrder().getOrderId() : -1;
        return chatManager.markMessageRead(accessToken, cityVtmId, orderId, timestamp);
    }

    /**
     * Prefers the active order's client id, so setActiveOrder keeps the owner of an existing
     * order. Otherwise it falls back to getClientId, which is 0 without a client.
     */
    private int getClientIdForOrder() {
        if (createdOrders != null && createdOrders.getActive() != null) {
            return createdOrders.getActive().getClientId();
        }
        return getClientId();
    }

    private Long markMessageRead(String accessToken, String cityId, long orderId, long ts) throws WrongAuthTokenException {
        return chatManager.markMessageRead(accessToken, cityId, orderId, ts);
    }

    /**
     * Blocking call for resetActiveOrder, which captures the id before building the Completable.
     */
    private void notifyDriver(long activeOrderId) throws IOException {
        orderManager.notifyDriver(activeOrderId);
    }

    private void notifyDriverById(long orderId) throws IOException {
        orderManager.notifyDriver(orderId);
    }

    /**
     * Parks the draft's timezone for the constructor, which applies it only when parked addresses
     * are non-empty.
     */
    public static void saveDepartureTimezone() {
        if (OrderController.getInstance().getUncreatedOrder() != null) {
            pendingTimezone = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();
        }
    }

    /**
     * 0 without an active order. It keys the acceleration storage and the update and tips
     * payloads.
     */
    private long getOrderId() {
        CreatedOrder order = getActiveOrder();
        return order != null ? order.getOrderId() : 0;
    }

    /**
     * Marks chat messages read for orderId, sending the stored last read message id from
     * getCashSumForOrder as the position. observeLastMessageId calls it on each tick, and each
     * call reads the current token and vtmId.
     */
    private Long sendOrderTime(long orderId, Long ts) throws WrongAuthTokenException {
        AuthProvider auth = AuthProvider.getInstance();
        String accessToken = auth.getAccessToken();
        String cityId = GarlaVexManager.getInstance().getVtmId();
        long balance = getCashSumForOrder();
        return chatManager.markMessageRead(accessToken, cityId, orderId, balance);
    }

    /**
     * Reads the token and vtmId on every call, so each poll of observeChatHistory uses the current
     * values.
     */
    private List fetchChatHistory(long orderId, Long ts) throws IOException {
        AuthProvider auth = AuthProvider.getInstance();
        String accessToken = auth.getAccessToken();
        String cityId = GarlaVexManager.getInstance().getVtmId();
        return chatManager.fetchMessages(accessToken, cityId, orderId);
    }

    private UpdatedOrder.UpdateResult updateOrderRemote(JsonObject payload) {
        return orderManager.updateOrder(payload);
    }

    /**
     * Converts the edit copy's addresses to AddressBeforeCreating (an empty list when there is no
     * edit copy) and hands them with the result to SavedAddressesProvider. The SingleSource it
     * returns continues the sendOrderUpdate chain.
     */
    private SingleSource updateSavedAddresses(UpdatedOrder.UpdateResult result) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        List sourceAddresses = copyAddressesFromOrder(updatedOrder != null ? updatedOrder.getAddresses() : null);
        return provider.saveAddressesForUpdate(sourceAddresses, result);
    }

    /**
     * After an update, the payload's requirement entries that are still selected (see
     * filterRequirements) are saved through saveAcceleration for the active order. Code 135 is
     * turned into an OrderForCreatingResponse that carries the message and canCreateOrder flag,
     * and setOrderResponse uses it to fill the order draft. Every other code drops the draft. The
     * result is returned unchanged.
     */
    private UpdatedOrder.UpdateResult processUpdateResult(JsonObject payload, UpdatedOrder.UpdateResult result) {
        if (payload != null) {
            JsonElement reqElement = payload.get("requirements");
            if (reqElement != null && reqElement.isJsonArray()) {
                JsonArray reqArray = reqElement.getAsJsonArray();
                if (reqArray != null) {
                    String reqJson = filterRequirements(reqArray).toString();
                    saveAcceleration(reqJson);
                }
            }
        }
        if (result.code == 135) {
            OrderForCreatingResponse orderResponse = new OrderForCreatingResponse();
            orderResponse.code = result.code;
            OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
            data.message = result.message;
            data.canCreateOrder = result.canCreateOrder;
            orderResponse.data = data;
            setOrderResponse(orderResponse);
        } else {
            clearOrderDraft();
        }
        return result;
    }


    private UpdatedOrder.UpdateResult updateOrderWithObject(JsonObject obj) {
        return orderManager.updateOrder(obj);
    }

    /**
     * When a destination is not required, any destination passes. Otherwise it needs coordinates,
     * except for delivery, which passes without them.
     */
    private boolean isDestinationValid(AddressBeforeCreating destination, boolean isDelivery) {
        if (!isAddressesValidFlag()) return true;
        if (destination != null && destination.withCoordinates()) return true;
        return isDelivery;
    }

    /**
     * With a required destination, an address passes when the first flag is set and it is missing
     * or untitled, or when the second flag is set and it has a title but no coordinates, or when
     * it has coordinates. Without that requirement, it passes when the third flag is set, when it
     * is missing, or when it has coordinates. A selected delivery crew type lets every address
     * pass.
     */
    private boolean isStopValid(boolean isDeparture, boolean bonusEnabled, boolean isDelivery, AddressBeforeCreating address) {
        boolean valid = isAddressesValidFlag()
                ? (isDeparture && address == null)
                || (isDeparture && TextUtils.isEmpty(address.getTitle()))
                || (bonusEnabled && address != null && !address.withCoordinates() && !TextUtils.isEmpty(address.getTitle()))
                || (address != null && address.withCoordinates())
                : isDelivery || address == null || address.withCoordinates();

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.isDeliveryType()) {
            return true;
        }
        return valid;
    }

    /**
     * Only prior orders get a timezone from DepartureTimeManager; other responses pass through
     * unchanged.
     */
    private OrderForStateResponse applyPriorTimezone(OrderForStateResponse response) {
        if (response.isPrior()) {
            TaxophoneTimeZone tz = DepartureTimeManager.getInstance().getTimeZoneFromResponse(response);
            response.setDepartureTimezone(tz);
        }
        return response;
    }

    /**
     * Passes when the first flag allows a missing or untitled departure, when the second flag
     * allows a titled departure without coordinates, or when the departure has coordinates. A null
     * departure with the first flag off reaches false without being dereferenced, because every
     * later clause checks for null.
     */
    private boolean isDepartureValid(boolean departureEnabled, boolean isDelivery, AddressBeforeCreating departure) {
        return (departureEnabled && departure == null)
                || (departureEnabled && TextUtils.isEmpty(departure.getTitle()))
                || (isDelivery && departure != null && !departure.withCoordinates() && !TextUtils.isEmpty(departure.getTitle()))
                || (departure != null && departure.withCoordinates());
    }

    private Boolean sendAuctionRequest(String authToken, AuctionRequestParam param) {
        return orderManager.requestAuction(authToken, param);
    }

    /**
     * Null-safe check for the terminal "finished" state.
     */
    private boolean isOrderFinished(String s) {
        return s != null && s.equals("finished");
    }

    private Boolean cancelAuction(String accessToken, AuctionRequestParam param) {
        return orderManager.cancelAuction(accessToken, param);
    }

    /**
     * True only with a referral code and no partner code; onOrderCreated then clears the invalid
     * promo.
     */
    private boolean hasReferralCode() {
        PromotionRepository promoRepo = PromotionRepository.getInstance();
        return TextUtils.isEmpty(promoRepo.getPartnerCode()) && !TextUtils.isEmpty(promoRepo.getReferralCode());
    }

    /**
     * Uses cancelOrder on the active order; requestCancelOrder runs it. requestDeleteOrder uses
     * the without-penalty variant instead.
     */
    private void cancelActiveOrder() throws IOException {
        orderManager.cancelOrder(createdOrders.getActive());
    }

    public static boolean isUseCalcOrderCost() {
        return OrderConfig.isUseCalcOrderCost();
    }


    private void cancelOrderById(long id) throws IOException {
        orderManager.cancelOrderById(id);
    }

    private static Boolean isAgreementAvailable(String phone) {
        return AgreementPdfStorage.isAvailable(phone);
    }

    /**
     * Blocking creation of the current draft; createOrder wraps it.
     */
    private OrderForCreatingResponse createOrderRequest(String accessToken) {
        return orderManager.createOrder(accessToken, uncreatedOrder);
    }

    /**
     * A true call resets the miss count to 0 and each false call adds one. Example: three polls
     * without a visible crew give a count of 3, so isCrewPositionMissing is true from the first
     * and isCrewLost from the third.
     */
    private void setCrewVisit(boolean hasVisit) {
        crewVisitCount = hasVisit ? 0 : crewVisitCount + 1;
        crewVisitStatus = hasVisit;
    }

    /**
     * Saves the draft addresses together with the create response. The returned SingleSource
     * continues createOrder, and its value is passed on to onOrderCreated.
     */
    private SingleSource saveAddressesAfterCreate(OrderForCreatingResponse orderResponse) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        List sourceAddresses = uncreatedOrder.getAddresses();
        return provider.saveAddressesForCreate(sourceAddresses, orderResponse);
    }

    /**
     * Only a successful response with an order id changes state. The order becomes active with the
     * client id, the draft addresses and both flags false, and its id is recorded. Promo and
     * payment selections are cleared, analytics are logged, the crew list is loaded if needed, and
     * bonus use and device info are saved. Any other response passes through untouched for the
     * caller to show.
     */
    private OrderForCreatingResponse onOrderCreated(boolean isMultiOrder, OrderForCreatingResponse response) {
        // Если был сформирован заказ
        if (response.isOrderSuccessfullyCreated() && response.getOrderId() != null) {
            int clientId = getClientId();
            createdOrders.setActive(response.getOrderId(), clientId, buildAddressesAfter(), false, false);
            addFinishedOrderId(response.getOrderId());

            PromotionRepository.getInstance().clearSelectedPromo();

            PaymentManager.getInstance().clearOrderPayment();
            PaymentManager.getInstance().clearSelectedOptions();

            AnalyticsTracker.getInstance().logOrderCreated();
            AnalyticsTracker.getInstance().logPurchase();
            AnalyticsTracker.getInstance().logConversion();
            AnalyticsTracker.getInstance().logFirstOrder();

            if (hasReferralCode()) {
                PromotionRepository.getInstance().clearInvalidPromo();
            }
            if (!SettingsStore.getInstance().isCrewListLoaded()) {
                SettingsStore.getInstance().loadCrewList();
            }
            applyBonus();
            saveDeviceInfo();

            logOrderEvents(isMultiOrder);
        }
        return response;
    }


    /**
     * After a successful order, clients are reloaded only while the referral program and referral
     * bonus are on and the bonus has not yet been received.
     */
    private static OrderForCreatingResponse refreshBonusOnCreate(OrderForCreatingResponse response) throws IOException {
        if (response.isOrderSuccessfullyCreated()
                && PromotionRepository.getInstance().isReferralProgramEnabled()
                && PromotionRepository.getInstance().isReferralBonusEnabled()
                && !PromotionRepository.getInstance().isReferralBonusReceived()) {
            ClientInfoRepository.getInstance().reloadClients();
        }
        return response;
    }


    /**
     * Point used to price the city: the selected city's circle center, else the map center. A zero
     * latitude or longitude counts as missing, and null is returned when neither source has a
     * point. Only coordinates are set on the returned address.
     */
    private AddressBeforeCreating buildDepartureCity() {
        CityInfo cityInfo = GarlaVexManager.getInstance().findSelectedCity();
        if (cityInfo != null) {
            CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
            if (cityCircle != null && cityCircle.getLatitude() != 0 && cityCircle.getLongitude() != 0) {
                AddressBeforeCreating beforeCreating = new AddressBeforeCreating();
                beforeCreating.setLatitude(cityCircle.getLatitude());
                beforeCreating.setLongitude(cityCircle.getLongitude());
                return beforeCreating;
            }
        }

        MapGeoPosition mapCenter = MapSettings.getInstance().getMapCenter();
        if (mapCenter == null || mapCenter.getLatitude() == 0 || mapCenter.getLongitude() == 0) {
            return null;
        }
        AddressBeforeCreating beforeCreating = new AddressBeforeCreating();
        beforeCreating.setLatitude(mapCenter.getLatitude());
        beforeCreating.setLongitude(mapCenter.getLongitude());
        return beforeCreating;
    }

    /**
     * Blocking cancel without penalty for requestDeleteOrder; it reads the active order when it
     * runs, not when the Completable is built.
     */
    private void cancelOrderRequestSync() throws IOException {
        orderManager.cancelOrderWithoutPenalty(createdOrders.getActive());
    }

    /**
     * After a successful assignment, the draft's selected crew becomes the active order's assigned
     * crew. A failed one leaves the order as it was.
     */
    private void applySelectedCrew(Boolean success) {
        if (createdOrders.getActive() != null && success.booleanValue()) {
            createdOrders.getActive().setAssignedCrew(uncreatedOrder.getSelectedCrew());
        }
    }

    /**
     * Converts AddressAfterCreating items into new AddressBeforeCreating objects, skipping nulls.
     * Null input gives an empty list, not null.
     */
    private List copyAddressesFromOrder(List addresses) {
        if (addresses != null) {
            List<AddressBeforeCreating> copied = new ArrayList<>();
            for (Object obj : addresses) {
                AddressAfterCreating after = (AddressAfterCreating) obj;
                if (after != null) {
                    copied.add(new AddressBeforeCreating(after));
                }
            }
            return copied;
        }
        return new ArrayList<>();
    }

    private List fetchOrderChat(String accessToken, String cityId, long orderId) throws IOException {
        return chatManager.fetchMessages(accessToken, cityId, orderId);
    }

    private String fetchClientAgreement(String orderId, long orderNumber) throws IOException {
        return orderManager.getClientAgreement(orderId, orderNumber);
    }

    /**
     * Returns per-order fields to their start values and builds new helpers and an empty draft.
     * createdOrders is re-read from its shared instance, so orders are removed only by the
     * clearActiveOrder call that clearOrderData makes first. The subjects, disposables and auction
     * policy are final or kept, so existing subscribers stay attached.
     */
    private void resetState() {
        pendingAddresses = null;
        pendingTimezone = null;
        departureAddress = null;
        destinationAddress = null;
        orderCache = null;
        lastOrderState = null;
        phoneNumber = "";
        addressError = "";
        rating = -1;
        saved = false;
        needRoute2 = false;
        penaltyFlag = false;
        paymentFlag = false;
        trackState = null;
        validFlag = false;
        updateRequestsFlag = false;
        lastRating = 0;
        chatFlag = false;
        active = false;
        preCostRequested = false;
        updatedOrder = null;
        orderDraft = null;
        crewVisitStatus = false;
        crewVisitCount = 0;
        useGooglePayFlag = false;
        uncreatedOrder = new UncreatedOrder();
        createdOrders = CreatedOrders.getInstance();
        orderManager = new OrderManager();
        chatManager = new ChatManager();
        existingOrderProvider = new ExistingOrderProvider();
        orderCache = new CrewAssignmentSender();

        if (pendingAddresses != null && !pendingAddresses.isEmpty()) {
            uncreatedOrder.setAddresses(pendingAddresses);
            pendingAddresses = null;

            if (pendingTimezone != null) {
                uncreatedOrder.setDepartureTimezone(pendingTimezone);
                pendingTimezone = null;
            }
        }
    }

    private void mergeCrewTracks(CreatedOrder active, CreatedOrder updated) {
        CrewTrackUtils.mergeCrewTracks(active, updated);
    }

    /**
     * Keeps values that parse as integers after trimming and are multiples of 5, silently dropping
     * anything else, then sorts ascending. Example: "30", " 15", "7", "x" give [15, 30]. An empty
     * input gives an empty list.
     */
    private List parsePercentages(List rawValues) {
        List result = new ArrayList();
        if (!rawValues.isEmpty()) {
            for (String raw : (List<String>) rawValues) {
                try {
                    int pct = Integer.parseInt(raw.trim());
                    if (pct % 5 == 0) {
                        result.add(pct);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (!result.isEmpty()) {
            Collections.sort(result, Integer::compareTo);
        }
        return result;
    }

    private List fetchOrderList(String orderIds) throws IOException {
        return existingOrderProvider.fetchOrders(orderIds);
    }

    /**
     * Logs analytics for the order just created: promo, bonus, payment method, friend, comment and
     * flight fields, requirements, referral and multi-order events. Each payment option is checked
     * on its own, so several payment events can fire for one order.
     */
    private void logOrderEvents(boolean isCombinedOrder) {
        if (!PromotionRepository.getInstance().getSelectedPromoCode().isEmpty()) {
            Bundle promoBundle = new Bundle();
            promoBundle.putString("promo_code", PromotionRepository.getInstance().getSelectedPromoCode());
            AnalyticsTracker.getInstance().logEvent("on_promo_code_apply", promoBundle);
        }

        PaymentManager pm = PaymentManager.getInstance();
        if (pm.getPaymentOptions().useBonus()) {
            AnalyticsTracker.getInstance().logEvent("on_bonus_apply", new Bundle());
        }

        String cardId = pm.getPaymentOptions().getUseCard();
        boolean cardEnabled = pm.getPaymentOptions().useCard();
        // A card payment counts only when card payment is on, a card id is set and that id is
        // among the client's payment cards from orderManager.
        boolean cardValid = cardEnabled && !TextUtils.isEmpty(cardId) && orderManager.containsCard(cardId, orderManager.getClientPaymentCards());
        // Google Pay is logged only when it is used and PaymentManager requires its confirmation.
        boolean payByGPay = pm.getPaymentOptions().useGooglePay() && pm.isGpayConfirmationRequired();
        boolean cashEnabled = pm.getPaymentOptions().useCash();
        boolean cashlessEnabled = pm.getPaymentOptions().useCashless();
        if (cardValid) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_card", new Bundle());
        }
        if (payByGPay) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_gpay", new Bundle());
            AnalyticsTracker.getInstance().logGooglePayOrder();
        }
        if (cashEnabled) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cash", new Bundle());
        }
        if (cashlessEnabled) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cashless", new Bundle());
        }

        if (uncreatedOrder != null) {
            String myPhone = AuthProvider.getInstance().getPhoneNumber();
            if (canOrderForFriend() && uncreatedOrder.getPhoneToDial() != null && !uncreatedOrder.getPhoneToDial().equals(myPhone)) {
                AnalyticsTracker.getInstance().logEvent("on_friend_order", new Bundle());
            }
            if (isCommentEnabled() && uncreatedOrder.getComment() != null && !uncreatedOrder.getComment().isEmpty()) {
                AnalyticsTracker.getInstance().logEvent("on_comment_order", new Bundle());
            }
            if (isFlightNumberEnabled() && uncreatedOrder.getFlightNumber() != null && !uncreatedOrder.getFlightNumber().isEmpty()) {
                AnalyticsTracker.getInstance().logEvent("on_flight_number_fill", new Bundle());
            }
        }

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List selectedReqs = RequirementsRepository.getInstance().getRequirementsFor(crewType, true, true);
        if (selectedReqs != null && !selectedReqs.isEmpty()) {
            AnalyticsTracker.getInstance().logEvent("on_requirements_select", new Bundle());
        }

        // The referral parameter prefers a valid install referrer, then the partner code, and
        // otherwise is the text "null".
        ReferralCode refCode = AuthProvider.getInstance().getInstallReferrer();
        String partnerCode = PromotionRepository.getInstance().getPartnerCode();
        Bundle eventParams = new Bundle();
        if (refCode != null && refCode.isValid()) {
            String activeCode = refCode.getCode();
            eventParams.putString("referral_code", activeCode);
        } else if (!TextUtils.isEmpty(partnerCode)) {
            eventParams.putString("referral_code", partnerCode);
        } else {
            eventParams.putString("referral_code", "null");
        }
        eventParams.putString("first_launch", AuthProvider.getInstance().isFirstRun() ? "true" : "false");
        AnalyticsTracker.getInstance().logEvent("on_create_order", eventParams);

        // The caller passes whether orders already existed before this creation (see createOrder).
        if (isCombinedOrder) {
            AnalyticsTracker.getInstance().logEvent("on_create_multi_order", new Bundle());
        }
        if (!PromotionRepository.getInstance().getSelectedPromoCode().isEmpty()) {
            AnalyticsTracker.getInstance().logPromoCodeOrder();
        }

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            if (refCode != null && (refCode.isValid() || !TextUtils.isEmpty(partnerCode))) {
                String usedPromoCode = PromotionRepository.getInstance().getReferralCode();
                boolean isFirstOrder = !clientInfo.isRefCodeFromUsersUsed()
                        && usedPromoCode != null && !usedPromoCode.isEmpty()
                        || !TextUtils.isEmpty(partnerCode);
                if (isFirstOrder) {
                    Bundle applyBundle = new Bundle();
                    if (AuthProvider.getInstance().isFirstRun()) {
                        applyBundle.putString("first_launch", "true");
                    } else {
                        applyBundle.putString("first_launch", "false");
                    }
                }
            }

            if (clientInfo.isFamilyAccountForSimpleUser()) {
                AnalyticsTracker.getInstance().logEvent("on_pay_by_family_account", new Bundle());
            }

            // Each stored card matching the used card id that carries the isSberPayCard flag logs
            // the card-type event once.
            List cards = PaymentManager.getInstance().getCards();
            if (cards != null && !cards.isEmpty()) {
                Iterator i$ = cards.iterator();
                while (i$.hasNext()) {
                    CardForStorage card = (CardForStorage) i$.next();
                    if (card != null && card.getCardId().equals(cardId) && card.isSberPayCard()) {
                        AnalyticsTracker.getInstance().logEvent("on_pay_by_sberpay", new Bundle());
                    }
                }
            }
        }

        if (pm.getPaymentOptions().useCashless()) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cashless_individual", new Bundle());
        }
    }

    // Prior orders get their departure timezone resolved on the io scheduler
    private SingleSource applyPriorTimezones(List orders) {
        // toList collects all converted responses, so the Single emits once the whole list is
        // processed. An empty list gives an empty result.
        return Flowable.fromIterable(orders)
                .subscribeOn(Schedulers.io())
                .map(o -> applyPriorTimezone((OrderForStateResponse) o))
                .toList();
    }

    /**
     * Stores the list in the shared collection and returns the same list object.
     */
    private List storeOrders(List response) {
        createdOrders.set(response);
        return response;
    }

    /**
     * Cancelling is not strict unless the config hides the cancel button while the crew is at the
     * place; canCancel uses this to choose the state list.
     */
    public boolean isOrderCancelNotStrict() {
        return !OrderConfig.isHideCancelButtonForCrewAtPlace();
    }

    public String getFlightNumber() {
        return uncreatedOrder == null ? null : uncreatedOrder.getFlightNumber();
    }

    public boolean isOrderHistoryEnabled() {
        return OrderConfig.isSyncOrdersFromTm();
    }

    /**
     * Like the other per-order storage flags here, the key is the active order's id as text plus
     * the vtmId. Without an active order or with an empty vtmId, the answer is false.
     */
    public boolean isRatingShown() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            return OrderStateStorage.isRatingAsked(String.valueOf(order.getOrderId()), vtmId);
        }
        return false;
    }

    /**
     * Removes the current active order object from the shared collection.
     */
    public void removeActiveOrder() {
        createdOrders.remove(createdOrders.getActive());
    }

    public void saveOrderMark(String orderId) {
        OrderStateStorage.saveOrderMark(orderId);
    }

    public boolean isFlightNumberEnabled() {
        return OrderConfig.isUseFlightNumber();
    }

    /**
     * Uses the last state logged by logOrderState, not the active order's current state; null
     * gives false.
     */
    public boolean canCancelOrderStrict() {
        return getLastOrderState() != null && CreatedOrder.canUserCancelOrderStrict().contains(getLastOrderState());
    }

    /**
     * Clears the active order before resetState. resetState alone leaves the shared orders
     * collection as it was.
     */
    public void clearOrderData() {
        clearActiveOrder();
        resetState();
    }

    /**
     * Reads comma-separated ids from the attributes config. Each token loses every non-digit
     * character, and empty results are skipped. Example: "12, a3 ,x" gives [12, 3]. After
     * stripping, parsing fails only on numbers too long for a long, and that failure is logged and
     * skipped.
     */
    public List getAmountOptions() {
        String raw = OrderConfig.getAttributesIds();
        List result = new ArrayList();
        if (raw == null || raw.isEmpty()) {
            return result;
        }

        StringTokenizer tokenizer = new StringTokenizer(raw, ",");

        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            token = token.trim().replaceAll("\\D", "");
            if (!token.isEmpty()) {
                try {
                    result.add(Long.parseLong(token));
                } catch (NumberFormatException exc) {
                    AppLogger.getInstance().logException(exc);
                }
            }
        }
        return result;
    }

    /**
     * Bad finish answers come first, then good ones; the returned list cannot be modified.
     */
    public List<FinishOrderAnswer> getOrderStates() {
        List primary = OrderUtils.createBadFinishAnswers();
        List secondary = OrderUtils.createGoodFinishAnswers();
        List combined = new ArrayList(primary.size() + secondary.size());
        combined.addAll(primary);
        combined.addAll(secondary);
        return Collections.unmodifiableList(combined);
    }

    /**
     * False without an edit copy; otherwise the edit copy's comparator decides.
     */
    public boolean isFieldChanged(UpdatedOrder.ChangedField field) {
        return updatedOrder != null && updatedOrder.getComparator().isChanged(field);
    }

    /**
     * isEditable picks the edit copy's list instead of the active order's. Removal uses equals,
     * and nothing happens when the owner, the answer or the list is missing.
     */
    public void removeFinishOrderAnswer(FinishOrderAnswer answer, boolean isEditable) {
        List feedback;
        if (!isEditable) {
            CreatedOrder order = getActiveOrder();
            if (order == null || answer == null) return;
            feedback = order.getFinishOrderAnswers();
            if (feedback == null) return;
        } else {
            if (updatedOrder == null || answer == null) {
                return;
            }
            feedback = updatedOrder.getFinishOrderAnswers();
            if (feedback == null) return;
        }
        feedback.remove(answer);
    }


    public void saveOrderComment(String newComment, String orderId) {
        OrderStateStorage.saveOrderComment(newComment, orderId);
    }

    public boolean isRouteDisplayEnabled() {
        return OrderConfig.isPrevDisplayEnabled();
    }

    /**
     * Without cash allowed, creation needs no active order. With cash allowed,
     * getOrderCountFromList must be below getMaxStopsCount; for example, a limit of 3 with 2
     * orders allows one more.
     */
    public boolean canCreateOrder() {
        boolean noActiveSingleOrder = !isCashAllowed() && getActiveOrder() == null;
        boolean belowOrdersLimit = isCashAllowed() && getOrderCountFromList() < getMaxStopsCount();
        return noActiveSingleOrder || belowOrdersLimit;
    }

    public boolean isCallDriverEnabled() {
        return OrderConfig.isUseConnectClientAndDriver();
    }

    public int getMinPreOrderMinutes() {
        return OrderConfig.getMinTimeLimitForPriorOrder();
    }

    public List<FinishOrderAnswer> getFinishedOrderStates() {
        return Collections.unmodifiableList(OrderUtils.createGoodFinishAnswers());
    }

    public boolean isWaitingConfirm() {
        return getLastOrderState() != null && getLastOrderState().equals("waiting_confirm");
    }

    /**
     * Clears the stored first visible chat message for the active order; an order id of 0 or below
     * is ignored.
     */
    public void clearUnreadMessages() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            chatManager.clearFirstVisibleMessage(order.getOrderId(), vtmId);
        }
    }

    public void setNeedCustomValidate(boolean shouldValidate) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setNeedCustomValidate(shouldValidate);
        }
    }

    public boolean isShareTripEnabled() {
        return OrderConfig.isShareOrderButtonEnabled();
    }

    /**
     * Needs an active order, a non-empty crew type list, no combined order, an unlocked crew type,
     * order editing on, and a state in canUserEditCrewType.
     */
    public boolean canEditCrewType() {
        CreatedOrder order = getActiveOrder();
        ListCrewTypes crewTypesHolder = CrewTypeManager.getInstance().getCrewTypes();
        List crewTypes = null;
        if (crewTypesHolder != null)
            crewTypes = crewTypesHolder.getCrewTypes();
        boolean crewFound = order != null && crewTypes != null && !crewTypes.isEmpty();
        boolean notCombined = !isPartOfCombinedOrder();
        boolean notSpecial = !CrewTypeManager.getInstance().isCrewTypeLocked();
        // The order is non-null here because crewFound short-circuits first.
        return crewFound && notCombined && (notSpecial && isOrderEditingEnabled()) && CreatedOrder.canUserEditCrewType().contains(order.getState());
    }

    public boolean hasOrderMark(String orderId) {
        return OrderStateStorage.hasOrderMark(orderId);
    }

    public List<FinishOrderAnswer> getActiveOrderStates() {
        return Collections.unmodifiableList(OrderUtils.createBadFinishAnswers());
    }

    public void removeOrderMark(String orderId) {
        OrderStateStorage.removeOrderMark(orderId);
    }

    public void setGuiState(boolean guiState) {
        this.guiState = guiState;
    }

    /**
     * Changes are allowed only in states "new" or "driver_refused", when isPaymentAvailable is
     * false and the order is not part of a combined order. Without an active order or state, it is
     * false.
     */
    public boolean canChangeOrder() {
        boolean canEdit = false;
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null) {
                canEdit = !isPaymentAvailable() && !isPartOfCombinedOrder();

                canEdit = canEdit && (state.equals("new") || state.equals("driver_refused"));
            }
        }
        return canEdit;
    }

    /**
     * Without an active order, the returned Completable completes at once and sends nothing.
     * Otherwise the cancel runs when subscribed, on the subscriber's thread.
     */
    public Completable requestDeleteOrder() {
        if (createdOrders.getActive() == null) {
            AppLogger.getInstance().debug(OrderController.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }

        return Completable.fromAction(this::cancelOrderRequestSync);
    }

    /**
     * Goes through setUpdatedOrder, so it emits only when no edit copy exists yet.
     */
    public void createUpdatedOrder(long orderId) {
        setUpdatedOrder(new UpdatedOrder(orderId));
    }

    public boolean isTipsShown() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            return OrderStateStorage.isTipsShown(String.valueOf(order.getOrderId()), vtmId);
        }
        return false;
    }

    public void saveOrderText(String st, String orderId) {
        OrderStateStorage.saveOrderText(st, orderId);
    }


    /**
     * Replaces the active order's track; without an active order the positions are dropped.
     */
    public void setActiveOrderTrack(MapGeoPosition[] positions) {
        if (getActiveOrder() != null) {
            getActiveOrder().setTrack(positions);
        }
    }

    public boolean isPaymentFlagSet() {
        return paymentFlag;
    }

    public boolean isOrderEditingEnabled() {
        return OrderConfig.isUseUpdateOrder();
    }

    /**
     * Counts five option sources (online mode, payment option, order for a friend, comments,
     * requirements) and needs the additional options mode plus at least one. Example: only
     * comments enabled gives a count of 1, which is enough.
     */
    public boolean hasOrderOptions() {
        int options = (isOnlineMode() ? 1 : 0)
                + (PaymentManager.getInstance().isPaymentOptionEnabled() ? 1 : 0)
                + (canOrderForFriend() ? 1 : 0)
                + (isCommentEnabled() ? 1 : 0)
                + (RequirementsRepository.getInstance().hasRequirements() ? 1 : 0);

        return isAdditionalOptionsEnabled() && options >= 1;
    }

    /**
     * Merges the response and the draft into the existing or newly created order draft through
     * OrderUtils.fillOrderDraft.
     */
    public void setOrderResponse(OrderForCreatingResponse response) {
        orderDraft = OrderUtils.fillOrderDraft(
                response,
                uncreatedOrder,
                getOrderDraft()
        );
    }

    /**
     * True when there is no draft.
     */
    public boolean isPreCostRequested() {
        return uncreatedOrder != null ? uncreatedOrder.isPreCostRequested() : true;
    }

    /**
     * Clears the stored last-read-sent marker for the active order, which hasUnreadMessages reads;
     * an order id of 0 or below is ignored.
     */
    public void markMessagesShown() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            chatManager.clearLastReadSent(order.getOrderId(), vtmId);
        }
    }

    public void setHasUnreadMessage(boolean hasUnreadMessage) {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.setHasUnreadMessage(String.valueOf(order.getOrderId()), vtmId, hasUnreadMessage);
        }
    }

    /**
     * Needs an active order outside combined orders, editing enabled, and a state in
     * canUserEditOrder.
     */
    public boolean canEditOrder() {
        CreatedOrder active = getActiveOrder();
        return active != null && !isPartOfCombinedOrder() && isOrderEditingEnabled()
                && CreatedOrder.canUserEditOrder().contains(active.getState());
    }

    /**
     * A fresh random guid marks a creation attempt; isOrderCreating stays true until clearGuid.
     */
    public void generateGuid() {
        if (uncreatedOrder != null) {
            UUID guid = UUID.randomUUID();
            uncreatedOrder.setCurrentGuid(guid);
        }
    }

    public String getAddressError() {
        return addressError;
    }

    /**
     * The closing states are finished, aborted and pay_type_defined; no active order or no state
     * gives false.
     */
    public boolean isOrderCompleted() {
        CreatedOrder active = getActiveOrder();
        if (active == null) return false;
        return active.getState() != null && (active.getState().equals("finished") || active.getState().equals("aborted") || active.getState().equals("pay_type_defined"));
    }

    /**
     * The prompt shows only when destinations are used, not required, and more than one crew type
     * exists.
     */
    public boolean isDestinationPromptEnabled() {
        return OrderConfig.isUseDestination()
                && !OrderConfig.isDestinationRequired()
                && !CrewTypeManager.getInstance().isSingleCrewType();
    }

    public void removeOrderId(long id) {
        OrderStateStorage.removeOrderId(id);
    }

    public void setOrderTimestamp(long time) {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.saveOrderAccelerationStartTime(String.valueOf(order.getOrderId()), vtmId, time);
        }
    }

    /**
     * Same gates as canEditOrder but with the canUserEditOrderPoints state list.
     */
    public boolean canEditOrderPoints() {
        CreatedOrder active = getActiveOrder();
        if (active == null) return false;
        return !isPartOfCombinedOrder()
                && isOrderEditingEnabled()
                && CreatedOrder.canUserEditOrderPoints().contains(active.getState());
    }

    /**
     * String.valueOf never returns an empty string, so only a missing or empty vtmId returns null.
     * Without an active order, the id is "0".
     */
    public String getAcceleration() {
        String orderId = String.valueOf(getOrderId());
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        return !orderId.isEmpty() && vtmId != null && !vtmId.isEmpty()
                ? orderManager.getAcceleration(orderId, vtmId)
                : null;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * The active order decides when there is one; otherwise the draft does, and with neither it is
     * false.
     */
    public boolean isPriorOrder() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            return order.isPrior();
        } else {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                return uncreatedOrder.isPrior();
            }
        }
        return false;
    }

    public void removeOrderData(long orderId) {
        OrderStateStorage.removeOrderData(String.valueOf(orderId));
    }


    public void setPreCostFlag(boolean preCostRequested) {
        this.preCostRequested = preCostRequested;
    }

    /**
     * Besides the state list, edits to payment need the user to own the order.
     */
    public boolean canEditPayments() {
        CreatedOrder active = getActiveOrder();
        if (active == null) return false;
        return active.getState() != null && isOrderEditingEnabled() && !isPartOfCombinedOrder()
                && CreatedOrder.canUserEditPayments().contains(active.getState())
                && active.isOrderOwner();
    }

    public BehaviorSubject getOrderEventsSubject() {
        return orderEventsSubject;
    }

    /**
     * Returns the last read chat message id stored for the active order and vtmId, or 0 when there
     * is no active order with a positive id.
     */
    public long getCashSumForOrder() {
        CreatedOrder order = getActiveOrder();
        long lastMessageId = 0;
        if (order != null) {
            if (order.getOrderId() > 0) {
                String vtmId = GarlaVexManager.getInstance().getVtmId();
                lastMessageId = chatManager.getLastReadMessageId(order.getOrderId(), vtmId);
            }
        }
        return lastMessageId;
    }

    public boolean isPrizeOrder() {
        return getActiveOrder() != null && getActiveOrder().isPrize();
    }

    /**
     * Clears the stored last read message for the active order; an order id of 0 or below is
     * ignored.
     */
    public void markChatOpened() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            chatManager.clearLastReadMessage(order.getOrderId(), vtmId);
        }
    }

    /**
     * The comment is trimmed and null stays null; the draft must exist.
     */
    public void setComment(String comment) {
        uncreatedOrder.setComment(comment != null ? comment.trim() : null);
    }

    public boolean canOpenOrderDetail() {
        CreatedOrder active = getActiveOrder();
        return active != null && CreatedOrder.canUserOpenOrderDetail().contains(active.getState());
    }

    public AddressIndex getAddressIndexToCorrect() {
        return uncreatedOrder == null ? null : uncreatedOrder.getAddressIndexToCorrect();
    }

    public String getLastOrderState() {
        return lastOrderState;
    }

    public boolean isEmptyAddressAllowed() {
        return OrderConfig.isAllowEmptyRequiredAddresses();
    }

    /**
     * Reports the last-read-sent marker for the active order, false without an active order with a
     * positive id.
     */
    public boolean hasUnreadMessages() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            return chatManager.isLastReadSent(order.getOrderId(), vtmId);
        } else {
            return false;
        }
    }

    public void resetPreOrderTemplates() {
        if (uncreatedOrder != null) {
            uncreatedOrder.resetPreOrderTemplates();
        }
    }

    public void saveOrderToken(String orderId) {
        OrderStateStorage.saveOrderToken(orderId);
    }

    /**
     * The access token is read at call time; the request runs on subscription.
     */
    public Single requestCancelAuction(AuctionRequestParam request) {
        String accessToken = AuthProvider.getInstance().getAccessToken();
        return Single.fromCallable(() -> cancelAuction(accessToken, request));
    }

    /**
     * Prefers the draft's non-empty address list, returned as the same list object. Otherwise it
     * converts the active order's addresses that have coordinates into new AddressBeforeCreating
     * objects. The result is null when neither source has addresses; an active order whose
     * addresses all lack coordinates gives an empty list.
     */
    public List getAddresses() {
        List addresses = uncreatedOrder == null || uncreatedOrder.getAddresses() == null || uncreatedOrder.getAddresses().isEmpty()
                ? null
                : uncreatedOrder.getAddresses();
        if (addresses == null) {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                List afterOrder = order.getAddresses();
                if (afterOrder != null && !afterOrder.isEmpty()) {
                    List converted = new ArrayList();
                    for (Object obj : afterOrder) {
                        AddressAfterCreating after = (AddressAfterCreating) obj;
                        if (after != null && after.withCoordinates()) {
                            converted.add(new AddressBeforeCreating(after));
                        }
                    }
                    addresses = converted;
                }
            }
        }
        return addresses;
    }

    public long getMaxDriverReadMessageId() {
        return getActiveOrder() != null ? getActiveOrder().getMaxDriverReadMessageId() : -1;
    }

    public boolean isAddressWithoutCoordinatesAllowed() {
        return OrderConfig.isAllowUnrecognizedRequiredAddresses();
    }

    public boolean isGooglePayFlag() {
        return useGooglePayFlag;
    }

    /**
     * Puts addresses saved by clearAddresses back into the draft as copies, keeping only the first
     * for hourly rent or single-address crew types, then empties the saved list. Nothing happens
     * when nothing is saved. Without a draft, the saved list is still emptied.
     */
    public void restoreSavedAddresses() {
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            if (uncreatedOrder != null) {
                uncreatedOrder.clearAllAddresses();
                List restored = new ArrayList<>(savedAddresses.size());

                if (savedAddresses.size() > 1) {
                    if (CrewTypeManager.getInstance().isHourlyRentSelected() || CrewTypeManager.getInstance().isSingleAddressCrewType()) {
                        savedAddresses = savedAddresses.subList(0, 1);
                    }
                }
                for (Object obj : savedAddresses) {
                    restored.add(AddressBeforeCreating.copyFrom((AddressBeforeCreating) obj));
                }
                uncreatedOrder.setAddresses(restored);
            }
            savedAddresses.clear();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Without an active order, the Completable completes at once. Otherwise cancelOrder runs on
     * the subscriber's thread.
     */
    public Completable requestCancelOrder() {
        if (createdOrders.getActive() == null) {
            AppLogger.getInstance().debug(OrderController.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }

        return Completable.fromAction(this::cancelActiveOrder);
    }

    /**
     * The draft must exist; getUpdateAddressFlow wraps this subject.
     */
    public PublishSubject<Boolean> getAddressesChangeSubject() {
        return uncreatedOrder.getAddressesChangeSubject();
    }

    public int getMaxPreOrderDays() {
        return OrderConfig.getPriorOrderDaysLimit();
    }

    public boolean isPassengerNameEnabled() {
        return !AuthRules.isClientNameDisabled();
    }

    /**
     * Restores only the first saved address, as the same object rather than a copy, then empties
     * the saved list.
     */
    public void restoreFirstSavedAddress() {
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            if (uncreatedOrder != null) {
                uncreatedOrder.clearAllAddresses();
                List restored = new ArrayList<>(1);
                restored.add((AddressBeforeCreating) savedAddresses.get(0));
                uncreatedOrder.setAddresses(restored);
            }
            savedAddresses.clear();
        }
    }

    /**
     * Stores the argument as the create time for the active order and vtmId. applyOrderState
     * passes epoch milliseconds in text form. Nothing is stored without an active order.
     */
    public void setOrderCreateTime(String orderId) {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            String garlaVexId = GarlaVexManager.getInstance().getVtmId();
            OrderStateStorage.saveOrderCreateTime(String.valueOf(activeOrder.getOrderId()), garlaVexId, orderId);
        }
    }

    /**
     * Finds the requirement with the same id in the chosen list (edit copy or active order) and
     * copies its selected-feedback flag. Only requirements usable for feedback are applied, and
     * the list is written back to its owner afterwards.
     */
    public void updateFeedbackRequirement(Requirement requirement, boolean isEditMode) {
        if (isEditMode) {
            if (updatedOrder == null || requirement == null || !requirement.isCanUseForFeedback()) {
                return;
            }
            List requirements = updatedOrder.getFinishOrderAnswersAttrs();
            if (requirements != null) {
                Iterator i$ = requirements.iterator();
                while (i$.hasNext()) {
                    Requirement curRequirement = (Requirement) i$.next();
                    if (curRequirement != null && curRequirement.getRequirementId() == requirement.getRequirementId()) {
                        curRequirement.setSelectedFeedback(requirement.isSelectedFeedback());
                    }
                }
            }
            updatedOrder.setFinishOrderAnswersAttrs(requirements);
        } else {
            CreatedOrder order = getActiveOrder();
            if (order == null || requirement == null || !requirement.isCanUseForFeedback()) {
                return;
            }
            List requirements = order.getFinishOrderAnswersAttrs();
            if (requirements != null) {
                Iterator i$ = requirements.iterator();
                while (i$.hasNext()) {
                    Requirement curRequirement = (Requirement) i$.next();
                    if (curRequirement != null && curRequirement.getRequirementId() == requirement.getRequirementId()) {
                        curRequirement.setSelectedFeedback(requirement.isSelectedFeedback());
                    }
                }
            }
            order.setFinishOrderAnswersAttrs(requirements);
        }
    }

    /**
     * Both this and getMaxStopsCount return the simultaneous orders setting.
     */
    public int getMaxAddressesCount() {
        return OrderConfig.getSimultaneousOrders();
    }

    public boolean isAdditionalOptionsEnabled() {
        return OrderConfig.isAppModeZero();
    }

    public boolean isPenaltyFlag() {
        return penaltyFlag;
    }

    public void markOrderRated() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.markOrderRated(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    public void markActiveOrderArrivalSeen() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.markArrivalSeen(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    /**
     * Delegates to the auction policy with the base cost and crew type.
     */
    public double getAuctionCost(double b, CrewType c) {
        return costCalculator.getAuctionCost(b, c);
    }

    public int getMaxStopsCount() {
        return OrderConfig.getSimultaneousOrders();
    }

    /**
     * True only with more than one address in the draft, empty entries included.
     */
    public boolean hasSeveralAddresses() {
        boolean multiple = false;
        if (uncreatedOrder != null) {
            List addresses = uncreatedOrder.getAddresses();
            if (addresses != null && addresses.size() > 1) {
                multiple = true;
            }
        }
        return multiple;
    }

    public boolean isStopsExists() {
        return uncreatedOrder != null ? uncreatedOrder.isStopsExists() : false;
    }

    /**
     * Carries the entrance, apartment and comment of oldAddress over to a non-empty newAddress,
     * each only when its field is enabled and the old value is non-empty. The comment moves when
     * either field is enabled. newAddress is changed in place and returned.
     */
    public AddressBeforeCreating mergeAddressDetails(AddressBeforeCreating newAddress, AddressBeforeCreating oldAddress) {
        if (newAddress != null && oldAddress != null && !newAddress.isEmptyAddress()) {
            if (isEntranceNumberEnabled() && oldAddress.getEntranceNumber() != null && !oldAddress.getEntranceNumber().isEmpty()) {
                newAddress.setEntranceNumber(oldAddress.getEntranceNumber());
            }
            if (isApartmentNumberEnabled() && oldAddress.getApartmentNumber() != null && !oldAddress.getApartmentNumber().isEmpty()) {
                newAddress.setApartmentNumber(oldAddress.getApartmentNumber());
            }
            if ((isEntranceNumberEnabled() || isApartmentNumberEnabled()) && oldAddress.getComment() != null && !oldAddress.getComment().isEmpty()) {
                newAddress.setComment(oldAddress.getComment());
            }
        }
        return newAddress;
    }

    public void setLastRating(long ts) {
        lastRating = ts;
    }

    /**
     * Skips an empty key; the id text is never empty.
     */
    public void markArrivalSeen(long orderId, String st) {
        String idStr = String.valueOf(orderId);
        if (!TextUtils.isEmpty(idStr) && !TextUtils.isEmpty(st)) {
            OrderStateStorage.markArrivalSeen(idStr, st);
        }
    }

    public int getRatingThreshold() {
        return OrderConfig.getClientFeedbackTimeLimit();
    }

    public MapGeoPosition[] getActiveOrderTrack() {
        return getActiveOrder() != null ? getActiveOrder().getTrack() : null;
    }

    public boolean isAuctionAvailable(CrewType type) {
        return costCalculator.isAuctionAvailable(type);
    }

    /**
     * Checks departure, destination and each stop against the config flags, writes the error text
     * into phoneNumber and marks the address to correct. The arguments go to isDepartureValid and
     * isStopValid by position. It returns true only when departure, destination and stops all
     * pass.
     */
    public boolean validateAddresses() {
        boolean isPriorAllowed = isEmptyAddressAllowed();
        boolean isNowAllowed = isAddressWithoutCoordinatesAllowed();
        boolean isStopsAllowed = isUncheckedDestinationAllowed();
        boolean isCashless = PaymentManager.getInstance().isCashlessMode();
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isDelivery = crewType != null && crewType.isDeliveryType();
        boolean departureFlag = isDepartureValid(isPriorAllowed, isNowAllowed, departure);
        boolean destinationFlag = isStopValid(isPriorAllowed, isNowAllowed, isStopsAllowed, destination);
        UncreatedOrder order = getUncreatedOrder();
        boolean stopsValid;
        int stopIndex;
        // The labeled break leaves stopIndex at the first failing stop, and a normal exit sets it
        // to -1. Stops are checked only while destinationFlag is true. Example: stops A, B
        // (invalid), C give stopIndex 1 and the message for stop 2.
        checkStops:
        {
            List<AddressBeforeCreating> stops;
            if (order != null && !(stops = order.getStopsAddress()).isEmpty()) {
                int stopsCount = stops.size();
                stopsValid = true;
                for (stopIndex = 0; stopIndex < stopsCount; stopIndex++) {
                    AddressBeforeCreating stop = stops.get(stopIndex);
                    if (destinationFlag) {
                        stopsValid = isStopValid(isPriorAllowed, isNowAllowed, isStopsAllowed, stop);
                        if (!stopsValid) {
                            break checkStops;
                        }
                    }
                }
            } else {
                stopsValid = true;
            }
            stopIndex = -1;
        }

        // In cashless mode, a non-delivery order also needs a destination with coordinates and a
        // title.
        if ((destination == null || !destination.withCoordinates() || TextUtils.isEmpty(destination.getTitle()))
                && isCashless && !isDelivery) {
            destinationFlag = false;
        }

        Context ctx = TaxophoneApplication.instance();
        phoneNumber = "";
        // Each failing check calls setAddressIndexToCorrect and the last call wins. Arrival is set
        // only when no stop failed, so a failing stop takes priority over arrival, and either
        // takes priority over departure.
        if (!departureFlag) {
            phoneNumber += ctx.getString(R.string.departure_address_lable);
            if (!destinationFlag) {
                phoneNumber += "\n";
            }
            setAddressIndexToCorrect(AddressIndex.DEPARTURE);
        }
        if (stopIndex > -1) {
            phoneNumber += ctx.getString(R.string.stop_address_err_msg, (stopIndex + 1));
            setAddressIndexToCorrect(new AddressIndex(stopIndex));
        }
        if (!destinationFlag) {
            phoneNumber += ctx.getString(R.string.arrival_address_lable);
            if (stopIndex > -1) {
                phoneNumber += "\n";
            } else {
                setAddressIndexToCorrect(AddressIndex.ARRIVAL);
            }
        }
        return departureFlag && destinationFlag && stopsValid;
    }

    /**
     * An empty string when there is no active order or no assigned crew.
     */
    public String getPlatformCrewId() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return "";
        }
        CrewInfo assignedCrew = order.getAssignedCrew();
        if (assignedCrew == null) {
            return "";
        }
        return assignedCrew.getPlatformCrewId();
    }

    public void setMessageFlag(boolean hasMessage) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            OrderStateStorage.setMessageFlag(String.valueOf(order.getOrderId()), vtmId, hasMessage);
        }
    }

    public void markActiveOrderDriverSeen() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.markDriverSeen(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    /**
     * The assignment runs on subscription. Success with true copies the selected crew onto the
     * active order.
     */
    public Single sendCrewAssignment() {
        return Single.fromCallable(orderCache::assignCrew)
                .doOnSuccess(added -> applySelectedCrew((Boolean) added));
    }

    public long getSavedTimestamp() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            return OrderStateStorage.getOrderAccelerationStartTime(String.valueOf(order.getOrderId()), vtmId);
        }
        return 0;
    }

    public boolean isPriceEditable(CrewType crewType) {
        return costCalculator.isAuctionAllowedForCrew(crewType);
    }

    /**
     * The suggested crew must have non-zero latitude and longitude, and isCrewSuggestionAvailable
     * must hold.
     */
    public boolean isCrewRecommendationVisible() {
        boolean showRecommendation = false;
        CreatedOrder activeOrder = getActiveOrder();
        showRecommendation = isCrewSuggestionAvailable() && activeOrder != null && activeOrder.getSuggestedCrew() != null
                && activeOrder.getSuggestedCrew().getLatitude() != 0 && activeOrder.getSuggestedCrew().getLongitude() != 0;
        return showRecommendation;
    }

    /**
     * Stores the note for the active order id (0 without one) and vtmId; a missing vtmId skips it.
     */
    public void saveAcceleration(String note) {
        String orderId = String.valueOf(getOrderId());
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (!orderId.isEmpty() && vtmId != null && !vtmId.isEmpty()) {
            orderManager.saveAcceleration(note, orderId, vtmId);
        }
    }

    public void setPassengerName(String passengerName) {
        uncreatedOrder.setPassengerName(passengerName);
    }

    public void markDriverSeen(long orderId, String st) {
        String id = String.valueOf(orderId);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(st)) {
            OrderStateStorage.markDriverSeen(id, st);
        }
    }

    /**
     * The token and vtmId are read at call time; the chat is fetched on subscription.
     */
    public Single<List<ChatMessage>> loadChatMessages(long orderId) {
        String accessToken = AuthProvider.getInstance().getAccessToken();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        return Single.fromCallable(() -> fetchOrderChat(accessToken, vtmId, orderId));
    }

    public String getComment() {
        return uncreatedOrder.getComment();
    }

    public boolean isAuctionEnabledForOrder() {
        return costCalculator.isAuctionEnabled();
    }

    public boolean isCrewSuggestionSaved() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            return OrderStateStorage.isCrewSuggestionSaved(String.valueOf(order.getOrderId()), vtmId);
        }
        return false;
    }

    public void markFeedbackShown() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.markFeedbackShown(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    public void markActiveOrderCallSeen() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            OrderStateStorage.markCallSeen(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    /**
     * Falls back to 100 when there is no chat manager.
     */
    public int getMaxMessageLength() {
        return chatManager != null ? chatManager.getPageSize() : 100;
    }

    /**
     * An empty string without an active order; otherwise the stored text, which may be null or
     * empty until applyOrderState stores it.
     */
    public String getCreatedOrderTime() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            return OrderStateStorage.getOrderCreateTime(String.valueOf(order.getOrderId()), vtmId);
        }
        return "";
    }

    /**
     * Needs auction tariff choice type 1, a current client and a selected crew type that both
     * allow auction orders, and preliminary cost info to be present.
     */
    public boolean canUseAuction() {
        boolean globalAllowed = isAuctionEnabled();
        if (!globalAllowed) {
            return false;
        }

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        OrderPreliminaryInfo preliminary = OrderController.getInstance().getPreliminaryInfo();
        return clientInfo != null && selectedType != null && preliminary != null
                && clientInfo.canUseAuctionOrders() && selectedType.canUseAuctionOrders();
    }

    public boolean isUpdateRequestsFlag() {
        return updateRequestsFlag;
    }

    public void setPhoneToDial(String phoneToDial) {
        uncreatedOrder.setPhoneToDial(phoneToDial);
    }

    public void markCallSeen(long orderId, String userPhone) {
        OrderStateStorage.markCallSeen(String.valueOf(orderId), userPhone);
    }

    /**
     * The argument reaches getClientAgreement as its second argument, with the access token, read
     * at call time, as its first.
     */
    public Single loadClientAgreement(long crewGroupId) {
        final String accessToken = AuthProvider.getInstance().getAccessToken();
        return Single.fromCallable(() -> fetchClientAgreement(accessToken, crewGroupId));
    }

    /**
     * The active order is captured at call time. Without one, an error Single with an IOException
     * is returned at once.
     */
    public Single loadOrderData() {
        CreatedOrder lastOrder = getActiveOrder();
        if (lastOrder != null) {
            return Single.fromCallable(() -> fetchOrderFrameUrl(lastOrder));
        } else {
            return Single.error(new IOException("request error"));
        }
    }

    /**
     * Auction is on only for tariff choice type 1.
     */
    public boolean isAuctionEnabled() {
        return OrderConfig.getAuctionTariffChoiceType() == 1;
    }

    public boolean isValidFlag() {
        return validFlag;
    }

    public void setPreCostRequested(boolean requested) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setPreCostRequested(requested);
        }
    }


    public void markActiveOrderCancelSeen() {
        OrderController controller = OrderController.getInstance();
        CreatedOrder active = controller.getActiveOrder();
        if (active == null) {
            return;
        }

        String cityId = GarlaVexManager.getInstance().getVtmId();
        OrderStateStorage.markCancelSeen(String.valueOf(active.getOrderId()), cityId);
    }

    public int getCrewSearchTimeout() {
        return OrderConfig.getCarSearchAccelerationDialogTimeout();
    }

    /**
     * Creates an empty draft on first access, so it never returns null.
     */
    public OrderDraft getOrderDraft() {
        if (orderDraft == null) {
            orderDraft = new OrderDraft();
        }
        return orderDraft;
    }

    /**
     * True for an active order in state "new" that is not a prior order.
     */
    public boolean isNewNowOrder() {
        CreatedOrder activeRequest = getActiveOrder();
        boolean isNewOrder = activeRequest != null
                && activeRequest.getState() != null
                && activeRequest.getState().equals("new");
        boolean isScheduledOrder = activeRequest != null && activeRequest.isPrior();
        return isNewOrder && !isScheduledOrder;
    }

    public boolean hasActiveOrder() {
        return createdOrders.getActive() != null;
    }

    public void saveOrderReason(String reason) {
        OrderController controller = OrderController.getInstance();
        CreatedOrder currentOrder = controller.getActiveOrder();
        if (currentOrder == null) {
            return;
        }

        String linkId = GarlaVexManager.getInstance().getVtmId();
        OrderStateStorage.saveOrderReason(reason, String.valueOf(currentOrder.getOrderId()), linkId);
    }

    public void setPreOrderTemplates(List templates) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setPreOrderTemplates(templates);
        }
    }

    public void markCancelSeen(long orderId, String partnerCode) {
        OrderStateStorage.markCancelSeen(String.valueOf(orderId), partnerCode);
    }

    public ClientInfo getClientFromOrder() {
        CreatedOrder selectedOrder = createdOrders.getActive();
        if (selectedOrder != null) {
            return selectedOrder.getClientFromOrder();
        }
        return null;
    }

    public boolean hasCrewList() {
        List vtms = SettingsStore.getInstance().getCrewList();
        return vtms != null && !vtms.isEmpty();
    }

    /**
     * isActiveOrderEnded and isActiveOrderInProgress are both false when there is no active order.
     */
    public boolean isActiveOrderEnded() {
        return createdOrders.getActive() != null && createdOrders.getActive().isOrderEnds();
    }

    /**
     * Stored as the first visible chat message for the active order; an order id of 0 or below is
     * ignored.
     */
    public void setLastReceivedMessageId(long lastMessageId) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            String garlaVexId = GarlaVexManager.getInstance().getVtmId();
            chatManager.saveFirstVisibleMessage(lastMessageId, order.getOrderId(), garlaVexId);
        }
    }

    /**
     * The draft publishes the info on the two preliminary subjects; without a draft nothing is
     * published.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setPreliminaryInfo(preliminaryInfo, preliminaryInfoSubject, preliminaryStateSubject);
        }
    }

    public void destroyOrderTemplate() {
        UncreatedOrderTemplate.getInstance().destroy();
    }

    public long getLastRating() {
        return lastRating;
    }

    public boolean isLastStateNotFinished() {
        return lastOrderState != null && !lastOrderState.equals("finished");
    }

    public boolean isActiveOrderInProgress() {
        return createdOrders.getActive() != null && !createdOrders.getActive().isOrderEnds();
    }

    /**
     * Stored as the last read chat message for the active order; an order id of 0 or below is
     * ignored.
     */
    public void setLastReadMessageId(long lastMessageId) {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null && activeOrder.getOrderId() > 0) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            chatManager.saveLastReadMessage(lastMessageId, activeOrder.getOrderId(), vtmId);
        }
    }

    public void setChatOpened(boolean active) {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            chatManager.saveLastReadSent(order.getOrderId(), vtmId, active);
        }
    }

    public Single requestAuction(AuctionRequestParam request) {
        String accessToken = AuthProvider.getInstance().getAccessToken();
        return Single.fromCallable(() -> sendAuctionRequest(accessToken, request));
    }

    public void clearActiveOrder() {
        createdOrders.clearActive();
    }

    /**
     * Tips stored locally for the active order, or 0 without one.
     */
    public double getActiveOrderTips() {
        CreatedOrder orderId = getActiveOrder();
        if (orderId != null) {
            return getOrderTips(orderId.getOrderId());
        }
        return 0;
    }

    public boolean hasOrders() {
        return getOrders() != null && !getOrders().isEmpty();
    }

    public boolean isOrderListNotEmpty() {
        return createdOrders.getOrders().size() != 0;
    }

    public void saveOrderTips(long orderId, double value) {
        OrderStateStorage.saveOrderTip(String.valueOf(orderId), value);
    }

    public void setGooglePayFlag(boolean use) {
        useGooglePayFlag = use;
    }

    /**
     * A missing list is created holding the answer, and the contains check then keeps it from
     * being added a second time. Duplicates are found with equals. The edit mode works on the edit
     * copy instead of the active order.
     */
    public void addFinishOrderAnswer(FinishOrderAnswer answer, boolean isEditMode) {
        List feedbackAnswers;
        if (!isEditMode) {
            CreatedOrder order = getActiveOrder();
            if (order == null || answer == null) return;
            feedbackAnswers = order.getFinishOrderAnswers();
            if (feedbackAnswers == null) {
                feedbackAnswers = new ArrayList<>();
                feedbackAnswers.add(answer);
                order.setFinishOrderAnswers(feedbackAnswers);
            }

            if (!feedbackAnswers.contains(answer)) {
                feedbackAnswers.add(answer);
            }
        } else {
            if (updatedOrder == null || answer == null) {
                return;
            }

            feedbackAnswers = updatedOrder.getFinishOrderAnswers();
            if (feedbackAnswers == null) {
                feedbackAnswers = new ArrayList<>();
                feedbackAnswers.add(answer);
                updatedOrder.setFinishOrderAnswers(feedbackAnswers);
            }

            if (!feedbackAnswers.contains(answer)) {
                feedbackAnswers.add(answer);
            }
        }
    }

    /**
     * Copies the draft addresses into savedAddresses, appended to anything already saved, before
     * clearing them, so restoreSavedAddresses can bring them back. The preliminary info loses its
     * route and is published again on preliminaryInfoSubject.
     */
    public void clearAddresses() {
        if (uncreatedOrder != null) {
            if (uncreatedOrder.getAddresses() != null && !uncreatedOrder.getAddresses().isEmpty()) {
                if (savedAddresses == null) {
                    savedAddresses = new ArrayList<>();
                }
                for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
                    if (address != null) {
                        savedAddresses.add(AddressBeforeCreating.copyFrom(address));
                    }
                }
            }
            uncreatedOrder.clearAllAddresses();

            OrderPreliminaryInfo orderPreliminaryInfo = uncreatedOrder.getPreliminaryInfo();
            if (orderPreliminaryInfo != null) {
                orderPreliminaryInfo.clearRoute();
                uncreatedOrder.setPreliminaryInfo(orderPreliminaryInfo);
                preliminaryInfoSubject.onNext(orderPreliminaryInfo);
            }
        }
    }

    public Location getCorrectedLocation() {
        return getActiveOrder() != null ? getActiveOrder().getCorrectedLocation() : null;
    }

    /**
     * Without a vtmId the result is 0; otherwise the storage value for the id and vtmId.
     */
    public double getOrderTips(long orderId) {
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        return vtmId != null
                ? OrderStateStorage.getOrderTip(String.valueOf(orderId), vtmId)
                : 0;
    }

    /**
     * Without an active order or state it is false; otherwise the state must be in
     * isCrewReachedDeparturePoint.
     */
    public boolean isCrewAtDeparture() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        return !TextUtils.isEmpty(state) && CreatedOrder.isCrewReachedDeparturePoint().contains(state);
    }

    public boolean hasSingleOrder() {
        return createdOrders.getOrders().size() == 1;
    }

    public void saveRefusedCrew(CrewInfo crewInfo) {
        if (getActiveOrder() != null) {
            getActiveOrder().saveRefusedCrew(crewInfo);
        }
    }

    public void setSavedAddresses(List addresses) {
        savedAddresses = addresses;
    }

    public void addFinishedOrderId(long orderId) {
        if (orderId > 0) {
            OrderStateStorage.addFinishedOrderId(orderId);
        }
    }

    public void clearGuid() {
        if (uncreatedOrder != null) {
            uncreatedOrder.setCurrentGuid(null);
        }
    }

    public CreatedOrder getActiveOrder() {
        return createdOrders.getActive();
    }

    public boolean hasMessageFlag() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            return OrderStateStorage.hasMessageFlag(String.valueOf(order.getOrderId()), vtmId);
        }
        return false;
    }

    public boolean isCrewRefused(CrewInfo crewInfo) {
        if (getActiveOrder() != null) {
            return getActiveOrder().isCrewRefused(crewInfo);
        }
        return false;
    }

    /**
     * False when either order is null; otherwise OrderUtils compares coordinates.
     */
    public boolean isRouteChanged(CreatedOrder orderA, CreatedOrder orderB) {
        return orderA != null && orderB != null
                ? OrderUtils.hasCoordinateChanges(orderA, orderB)
                : false;
    }

    public void setPenaltyFlag(boolean status) {
        this.penaltyFlag = status;
    }

    /**
     * Adds the id to the stored archived order ids, separate from the finished list that
     * loadOrders reads.
     */
    public void archiveOrderId(long orderId) {
        OrderStateStorage.addArchivedOrderId(orderId);
    }

    public void markActiveOrderPaymentSeen() {
        CreatedOrder activeOrder = getInstance().getActiveOrder();
        if (activeOrder != null) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            OrderStateStorage.markPaymentSeen(String.valueOf(activeOrder.getOrderId()), vtmId);
        }
    }

    public String getPassengerName() {
        return uncreatedOrder.getPassengerName();
    }

    public boolean hasSelectedCrew() {
        return uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
    }

    /**
     * Inverse of OrderUtils.hasRouteChanges for two tracks.
     */
    public boolean isSameTrack(MapGeoPosition[] trackA, MapGeoPosition[] trackB) {
        return !OrderUtils.hasRouteChanges(trackA, trackB);
    }

    /**
     * Saves the draft (the same object), the selected crew type, its requirements and the payment
     * choices into the template singleton. This happens only when some created order exists and
     * the crew type is not JaldaTo. restoreOrderTemplate reads them back.
     */
    public void saveOrderTemplate() {
        if (createdOrders.getOrders().size() > 0) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null && !crewType.isJaldaTo()) {
                UncreatedOrderTemplate.getInstance().setOrder(uncreatedOrder)
                        .setCrewType(crewType)
                        .setSelectedRequirements(RequirementsRepository.getInstance().getRequirementsList(crewType))
                        .setPaymentType(PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType())
                        .setSelectedCardId(PaymentManager.getInstance().getPaymentOptions().getUseCard())
                        .setUseBonus(PaymentManager.getInstance().getPaymentOptions().useBonus());
            }
        }
    }

    public void setRating(int r) {
        rating = r;
    }

    public boolean hasAddresses() {
        return getAddresses() != null && !getAddresses().isEmpty();
    }

    public void markPaymentSeen(long orderId, String value) {
        OrderStateStorage.markPaymentSeen(String.valueOf(orderId), value);
    }

    public List getOrders() {
        return createdOrders.getOrders();
    }

    /**
     * Each polled response goes through applyOrderState, which replaces the active order, then
     * through the photo load and the state log. An exception from applyOrderState, such as a
     * ParseException, ends the Flowable with an error.
     */
    public Flowable<CreatedOrder> observeOrderState() {
        return OrderStateRepository.createOrderStatePolling()
                .map(o -> applyOrderState((OrderForStateResponse) o))
                .doOnNext(created -> loadCrewPhoto((CreatedOrder) created))
                .doOnNext(order -> logOrderState((CreatedOrder) order));
    }

    public boolean isCrewUnavailableError() {
        return uncreatedOrder == null ? false : uncreatedOrder.isCrewUnavailableError();
    }

    public boolean canPayWithGooglePay() {
        return orderManager.canPayWithGooglePay();
    }

    public Flowable requestSendRatingWithAttributes(List requirementList, int rating, String comment, long orderId, String favoriteKind) {
        return Flowable.fromCallable(() -> OrderController.sendRatingWithAttributes(requirementList, rating, comment, orderId, favoriteKind));
    }

    public void setSelectedCrew(CrewInfo crewInfo) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setSelectedCrew(crewInfo);
        }
    }

    public boolean isUncheckedDestinationAllowed() {
        return OrderConfig.isAllowUnrecognizedOptionalAddresses();
    }

    /**
     * Edit mode clears the edit copy's answers; otherwise the active order's answers are set to
     * null.
     */
    public void clearFinishOrderAnswers(boolean isEditMode) {
        if (!isEditMode) {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                order.setFinishOrderAnswers(null);
            }
        } else if (updatedOrder != null) {
            updatedOrder.setFinishOrderAnswers(null);
        }
    }

    public int getOrdersCount() {
        return createdOrders.getOrders().size();
    }

    public String getPhoneToDial() {
        return uncreatedOrder.getPhoneToDial();
    }

    public boolean isBidRequired(CrewType crewType) {
        return costCalculator.isAuctionForCrew(crewType);
    }

    public boolean isBonusPaymentAllowed() {
        return PaymentRules.canPayWithBonus();
    }

    /**
     * The token and vtmId are read now, and the message is sent on subscription for the active
     * order at that moment.
     */
    public Single sendMessage(ChatMessage message) {
        String accessToken = AuthProvider.getInstance().getAccessToken();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        return Single.fromCallable(() -> sendChatMessage(accessToken, vtmId, message));
    }

    public void setSaved(boolean isSaved) {
        this.saved = isSaved;
    }

    public boolean isChatAvailable() {
        return OrderUtils.canChat(getActiveOrder());
    }

    public void clearOrderStorage() {
        OrderStateStorage.clearAll();
    }

    /**
     * Counts the collection's getTaxophoneOrders list, which canCreateOrder compares with its
     * limit.
     */
    public int getOrderCountFromList() {
        return createdOrders.getTaxophoneOrders().size();
    }

    /**
     * Builds the cost request from the edit copy instead of the draft: addresses, time, comment,
     * crew group and card and cashless flags. No route is asked for. A null argument falls back to
     * getPreliminaryCostDefault.
     */
    public Single getPreliminaryCostForUpdate(UpdatedOrder updatedOrder1) {
        if (updatedOrder1 != null) {
            OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
            request.setAddresses(updatedOrder1.getUncreatedAddresses());
            request.setSourceTimeIsNow(!updatedOrder1.isPrior());
            request.setOrderTime(updatedOrder1.getDepartureTimeInStringFormat());
            request.setComment(updatedOrder1.getComment());
            request.setCrewGroupId(updatedOrder1.getSelectedCrewType());
            request.setPromoCode(PromotionRepository.getInstance().getSelectedPromoCode());
            request.setNeedRoute(false);
            request.setClientUseBankCard(updatedOrder1.isUseBankCard());
            request.setCashless(updatedOrder1.isUseCashless());
            request.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewTypeIds());

            ClientInfo ci = ClientInfoRepository.getInstance().getCurrentClient();
            request.setClientId(ci != null ? Integer.valueOf(ci.getId()) : null);

            return Single.fromCallable(() -> OrderController.requestPreliminaryCostWithOrder(request, updatedOrder1));
        }
        return getPreliminaryCostDefault();
    }

    public boolean hasSeveralActiveOrderAddresses() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            List addresses = order.getAddresses();
            return addresses != null && addresses.size() > 1;
        }
        return false;
    }

    public boolean isBonusPaymentEnabled() {
        return PaymentRules.isBonusEnabled();
    }

    /**
     * The second argument becomes the order id and the third the city id passed to the chat
     * manager, with the token read now.
     */
    public Single sendMessageForOrder(ChatMessage message, long newStatus, String budget) {
        String authToken = AuthProvider.getInstance().getAccessToken();
        return Single.fromCallable(() -> sendChatMessageAt(authToken, budget, message, newStatus));
    }

    public void setSpecifiedLocation(Location specifiedLocation) {
        CreatedOrder activeOrder = getActiveOrder();
        if (activeOrder != null) {
            activeOrder.setSpecifiedLocation(specifiedLocation);
        }
    }

    public boolean hasDestination() {
        return OrderUtils.hasDestination(uncreatedOrder);
    }

    public void markActiveOrderRatingAsked() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            markRatingAsked(order.getOrderId(), vtmId);
        }
    }

    /**
     * The active order's crew group decides; without an active order, the selected crew type is
     * returned.
     */
    public CrewType getCrewType() {
        CreatedOrder order = createdOrders.getActive();
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            return CrewTypeManager.getInstance().getCrewType(crewGroupId);
        }
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    /**
     * Without any city or map point, an empty OrderPreliminaryInfo is emitted without a request.
     * Otherwise the request is built now and sent on subscription.
     */
    public Single getCityPreliminaryCost() {
        if (buildDepartureCity() != null) {
            OrderPreliminaryCostRequest request = buildPreliminaryRequest(true);
            return Single.fromCallable(() -> OrderController.requestPreliminaryCost(request));
        } else {
            return Single.just(new OrderPreliminaryInfo());
        }
    }

    public boolean isAddressesValidFlag() {
        return OrderConfig.isDestinationRequired();
    }

    public boolean isCardPaymentEnabled() {
        return PaymentManager.getInstance().isCardPaymentEnabled();
    }

    public Flowable requestSendRating(int rating, String feedback) {
        return Flowable.fromCallable(() -> OrderController.sendRating(rating, feedback));
    }

    public void markTipsShown() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.markTipsShown(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    /**
     * The resource flag can_use_chat_in_order alone makes this true, because && binds tighter than
     * ||. Otherwise chat must be enabled and the active order must allow it.
     */
    public boolean canUseChat() {
        CreatedOrder order = createdOrders.getActive();
        boolean hasChatInOrder = TaxophoneApplication.getApplication().getResources().getBoolean(R.bool.can_use_chat_in_order);
        return isChatEnabled() && order != null && order.isCanChat() || hasChatInOrder;
    }

    /**
     * The id must be positive and the key non-empty.
     */
    public void markRatingAsked(Long id, String st) {
        if (id > 0 && !TextUtils.isEmpty(st)) {
            OrderStateStorage.markRatingAsked(String.valueOf(id), st);
        }
    }

    public long getActiveOrderId() {
        return getActiveOrder() != null ? getActiveOrder().getOrderId() : 0;
    }

    public List getPreOrderTemplates() {
        return uncreatedOrder != null ? uncreatedOrder.getPreOrderTemplates() : null;
    }

    public boolean isDriverRefused() {
        CreatedOrder order = getActiveOrder();
        return order != null && order.getState() != null && order.getState().equals("driver_refused");
    }

    public boolean isUsePenalty() {
        return getActiveOrder() != null ?
                getActiveOrder().isUsePenalty() : false;
    }

    public boolean sendPhoto(int photoNumber, String photoBase64, long orderId) throws IOException {
        return OrderFeedbackApi.sendPhoto(photoNumber, photoBase64, orderId);
    }

    public void setUpdateRequestsFlag(boolean isValid) {
        updateRequestsFlag = isValid;
    }

    public boolean isAddressSearchEnabled() {
        return OrderConfig.isAppModeZero();
    }

    public void saveCardId(String cardId) {
        OrderStateStorage.saveCardId(cardId);
    }

    public int getCurrentRating() {
        return updatedOrder != null ? updatedOrder.getCurrentRating() : 0;
    }

    /**
     * Reads the preset minutes config and parses it with parsePercentages. A string made only of
     * commas splits into zero parts and gives an empty list. A parsed result cannot be modified,
     * while the empty fallback list can.
     */
    public List getPercentOptions() {
        String raw = OrderConfig.getPresetMinutesForPriorOrder();
        if (raw != null && !raw.isEmpty()) {
            String[] parts = raw.split(",");
            if (parts.length > 0) {
                return Collections.unmodifiableList(parsePercentages(Arrays.asList(parts)));
            }
        }
        return new ArrayList();
    }

    public boolean isCurrentCrewTypeChangeable() {
        return orderManager.isEstimateFinal();
    }

    /**
     * Uses lastOrderState and the userCanCancelOrderStates list; null gives false.
     */
    public boolean canCancelOrder() {
        return getLastOrderState() != null && CreatedOrder.userCanCancelOrderStates().contains(getLastOrderState());
    }

    /** Loads the order's agreement (a Base64 PDF) and stores it, for the agreement screen to render. */
    public Single<Boolean> downloadAgreement(long orderId) {
        return ((Single<String>) loadClientAgreement(orderId)).map(AgreementPdfStorage::saveBase64Agreement);
    }

    /**
     * The preview is rendered when subscribed, on the subscriber's thread.
     */
    public Single<android.graphics.Bitmap> loadAgreement() {
        return Single.fromCallable(AgreementPdfStorage::renderAgreementPreview);
    }

    /**
     * Makes orderId the active order with the draft addresses, keeping the previous active order's
     * client id when there is one, and records the id. Then the repository's client for that order
     * is selected when it knows it.
     */
    public void setActiveOrder(long orderId, boolean needRoute3, boolean isLive) {
        int clientId = getClientIdForOrder();
        createdOrders.setActive(orderId, clientId, buildAddressesAfter(), needRoute3, isLive);
        addFinishedOrderId(orderId);

        ClientInfoRepository repo = ClientInfoRepository.getInstance();
        if (createdOrders.getActive() != null) {
            int fetchTaskId = createdOrders.getActive().getClientId();
            if (repo.containsClient(fetchTaskId)) {
                ClientInfo clientInfo = repo.findClientById(fetchTaskId);
                if (clientInfo != null) {
                    repo.selectClient(clientInfo);
                }
            }
        }
    }

    public void setValidFlag(boolean hasError) {
        this.validFlag = hasError;
    }

    public boolean isEntranceFieldTypeOne() {
        return OrderConfig.isEntranceFieldTypeOne();
    }

    public void removeActiveOrderId() {
        if (createdOrders.getActive() == null) {
            return;
        }

        OrderStateStorage.removeOrderId(createdOrders.getActive().getOrderId());
    }

    public AddressBeforeCreating getDepartureAddress() {
        return uncreatedOrder != null ? uncreatedOrder.getDepartureAddress() : null;
    }

    /**
     * The request is built from the current draft now; the call happens on subscription.
     */
    public Single getPreliminaryCostDefault() {
        OrderPreliminaryCostRequest request = buildPreliminaryRequest(false);
        return Single.fromCallable(() -> OrderController.requestPreliminaryCostDefault(request));
    }

    /**
     * The draft must exist; a missing departure counts as empty.
     */
    public boolean isEntranceEmpty() {
        return uncreatedOrder.getDepartureAddress() == null
                || TextUtils.isEmpty(uncreatedOrder.getDepartureAddress().getEntranceNumber());
    }

    public boolean canCancelInState(String state) {
        return state == null ? false : CreatedOrder.userCanCancelOrderStates().contains(state);
    }

    /**
     * The contact is read on subscription, and a successful read fills the draft's phone and maybe
     * the passenger name through handleDialPhone.
     */
    public Single readContactPhone(Uri contactUri) {
        return Single.fromCallable(() -> OrderController.readContactPhoneAndName(contactUri))
                .doOnSuccess(phone -> handleDialPhone((String) phone));
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setAddress(index, address);
        }
    }


    public void setTrackState(String trackState1) {
        trackState = trackState1;
    }


    public boolean isFavoriteAddressesEnabled() {
        return OrderConfig.isAppModeZero();
    }

    public void markActiveOrderTipsAsked() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            markTipsAsked(order.getOrderId(), vtmId);
        }
    }

    public AddressBeforeCreating getSavedDestination() {
        return destinationAddress;
    }

    /**
     * The request snapshot is taken at call time; defer only postpones creating the interval until
     * subscription.
     */
    public Flowable observePreliminaryCost(long orderId) {
        OrderPreliminaryCostRequest request = buildPreliminaryRequest(false);
        return Flowable.defer(() -> OrderController.scheduleCostRequest(orderId, request));
    }

    public boolean isTariffInfoEnabled() {
        return OrderConfig.isDisplayMinCostFromTm();
    }

    public Single loadFileChunk(long orderId, int index) {
        return Single.fromCallable(() -> OrderController.fetchFileChunk(orderId, index));
    }

    public void setAddressIndexToCorrect(AddressIndex addressIndex) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setAddressIndexToCorrect(addressIndex);
        }
    }

    public void setUncreatedOrder(UncreatedOrder order) {
        uncreatedOrder = order;
    }

    public boolean isDriverInfoEnabled() {
        return CrewSettings.isDriverPhotoAllowed();
    }

    public void markTipsAsked(Long id, String st) {
        if (id > 0 && !TextUtils.isEmpty(st)) {
            OrderStateStorage.markTipsAsked(String.valueOf(id), st);
        }
    }

    public AddressBeforeCreating getSavedDeparture() {
        return departureAddress;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return uncreatedOrder != null ? uncreatedOrder.getPreliminaryInfo() : null;
    }

    public boolean isCarInfoEnabled() {
        return CrewSettings.isCarPhotoAllowed();
    }


    public void setChatViewState(ChatView.WorkMode state) {
        if (chatManager != null)
            chatManager.setMode(state);
    }

    /**
     * Replaces the draft with the template's order and restores the crew type and requirements.
     * Payment is restored by client kind. Individual clients get the bonus flag, the payment type
     * and, for "card" with an id, the card. Entity clients get the template's type, or "cashless"
     * when cash is not allowed.
     */
    public void restoreOrderTemplate() {
        UncreatedOrder order = UncreatedOrderTemplate.getInstance().getOrder();

        if (order != null) {
            uncreatedOrder = order;
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            CrewTypeManager.getInstance().setSelectedCrewType(UncreatedOrderTemplate.getInstance().getCrewType());
            RequirementsRepository.getInstance().enableRequirements(UncreatedOrderTemplate.getInstance().getSelectedRequirements());
            if (clientInfo != null && clientInfo.isIndividualClientType()) {
                PaymentManager.getInstance().getPaymentOptions().setUseBonus(UncreatedOrderTemplate.getInstance().useBonus());
            }

            if (clientInfo != null && clientInfo.isIndividualClientType()) {
                String paymentMethod = UncreatedOrderTemplate.getInstance().getPaymentType();
                PaymentManager.getInstance().getPaymentOptions().setCurrentPaymentType(paymentMethod);
                String cardId = UncreatedOrderTemplate.getInstance().getSelectedCardId();

                if ("card".equals(paymentMethod) && !TextUtils.isEmpty(cardId)) {
                    PaymentManager.getInstance().getPaymentOptions().setUseCard(cardId);
                }
            } else if (clientInfo != null && clientInfo.isEntityClientType()) {
                String paymentMethod = UncreatedOrderTemplate.getInstance().getPaymentType();

                if (!PaymentManager.getInstance().isCashNotAllowed()) {
                    boolean isCard = false;
                    // isCard is assigned only when the method is not "cash", because ||
                    // short-circuits, so it stays false for "cash". A method other than cash, card
                    // and gPay leaves the current payment type unchanged.
                    if (paymentMethod.equals("cash") || (isCard = paymentMethod.equals("card")) || paymentMethod.equals("gPay")) {
                        if (isCard) {
                            String cardId = UncreatedOrderTemplate.getInstance().getSelectedCardId();
                            PaymentManager.getInstance().getPaymentOptions().setUseCard(cardId);
                        }
                        PaymentManager.getInstance().getPaymentOptions().setCurrentPaymentType(paymentMethod);
                    }
                } else {
                    PaymentManager.getInstance().getPaymentOptions().setCurrentPaymentType("cashless");
                }
            }
        }
    }

    /**
     * True when destinations are required or there is no draft; otherwise the draft destination
     * must be missing or empty.
     */
    public boolean allowsEmptyDestination() {
        if (!isDestinationOptional()) {
            return true;
        }
        if (uncreatedOrder == null) {
            return true;
        }
        AddressBeforeCreating beforeCreating = uncreatedOrder.getDestinationAddress();
        return beforeCreating == null || beforeCreating.isEmptyAddress();
    }

    public void clearOrderDraft() {
        orderDraft = null;
    }

    /**
     * The current time when there is no draft.
     */
    public Date getDepartureTime() {
        return uncreatedOrder != null ? uncreatedOrder.getDepartureTimeInDateFormat() : new Date();
    }

    public BehaviorSubject getPreliminaryInfoSubject() {
        return preliminaryInfoSubject;
    }

    public boolean isCrewTypeChangeAllowed() {
        return orderManager.isEstimateFinal();
    }

    /**
     * Emits at once and then every 10 seconds, mapping each tick through isOrderNotFinished.
     */
    public Flowable<Boolean> observeFinishTimer() {
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> isOrderNotFinished((Long) tick));
    }

    /**
     * The token and vtmId are read now; the argument is passed on as the read position.
     */
    public Single<Long> requestLastMessageId(long crewGroupId) {
        String accessToken = AuthProvider.getInstance().getAccessToken();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        return Single.fromCallable(() -> postOrderUpdate(accessToken, vtmId, crewGroupId));
    }

    public void markActiveOrderNotified() {
        if (createdOrders.getActive() == null) {
            return;
        }

        OrderStateStorage.addNotifiedOrderId(createdOrders.getActive().getOrderId());
    }

    public boolean isReceiptEnabled() {
        return !AuthRules.isEmailCheckNone();
    }

    public void markActiveOrderFeedbackAsked() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            markFeedbackAsked(order.getOrderId(), vtmId);
        }
    }

    /**
     * Falls back from the active order to the draft, then to TaxophoneTimeZone.CURRENT.
     */
    public TaxophoneTimeZone getDepartureTimezone() {
        return getActiveOrder() != null
                ? getActiveOrder().getDepartureTimezone()
                : (getUncreatedOrder() != null ? getUncreatedOrder().getDepartureTimezone() : TaxophoneTimeZone.CURRENT);
    }

    public BehaviorSubject getPreliminaryStateSubject() {
        return preliminaryStateSubject;
    }

    /**
     * With an edit copy, the check uses the edit copy's crew type; otherwise it uses the general
     * estimate flag.
     */
    public boolean isCrewTypeChangeable() {
        return updatedOrder != null
                ? orderManager.isEstimateFinalFor(updatedOrder.getUsedCrewType())
                : isCrewTypeChangeAllowed();
    }

    /**
     * Lost after three or more polls in a row without a visible crew; compare
     * isCrewPositionMissing, which needs one.
     */
    public boolean isCrewLost() {
        return !crewVisitStatus && crewVisitCount >= 3;
    }

    public Single requestLastMessageIdFor(long crewGroupId, long orderId) {
        String accessToken = AuthProvider.getInstance().getAccessToken();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        return Single.fromCallable(() -> markMessageRead(accessToken, vtmId, orderId, crewGroupId));
    }

    /**
     * Emits on updatedOrderSubject only when moving from no edit copy to a non-null one. Replacing
     * an existing copy, or setting null, does not emit.
     */
    public void setUpdatedOrder(UpdatedOrder order) {
        if (updatedOrder == null && order != null) {
            updatedOrder = order;
            updatedOrderSubject.onNext(order);
        } else {
            updatedOrder = order;
        }
    }

    public boolean isApartmentNumberEnabled() {
        return OrderConfig.isUseFlat();
    }

    /**
     * The id must be positive and the key non-empty.
     */
    public void markFeedbackAsked(Long id, String st) {
        if (id > 0 && !TextUtils.isEmpty(st)) {
            OrderStateStorage.markFeedbackAsked(String.valueOf(id), st);
        }
    }

    public AddressBeforeCreating getDestinationAddress() {
        return uncreatedOrder != null ? uncreatedOrder.getDestinationAddress() : null;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Without an active order, the Completable errors with an IOException. Otherwise driver
     * notification runs for the order id captured now.
     */
    public Completable resetActiveOrder() {
        if (createdOrders.getActive() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }

        final long orderId = createdOrders.getActive().getOrderId();
        return Completable.fromAction(() -> notifyDriver(orderId));
    }

    public boolean isCostHidden() {
        return !OrderConfig.isTripCostOnCompletionShown();
    }

    /**
     * The selected crew type is a partner type (partner services get the taller drag area and the
     * combined-address handling).
     */
    public boolean isPartnerMode() {
        CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
        return selected != null && selected.isPartnerType();
    }

    /**
     * Auction pricing may be used for this crew type: client and crew type take auction orders and
     * an auction is on, crew search is on for it, or the order is not a prize order.
     */
    public boolean canUseCrewType(CrewType crewType) {
        return costCalculator.isAuctionAllowed(crewType);
    }

    /** The order for this crew type is an auction one (see AuctionOrderPolicy.isAuctionForCrew). */
    public boolean isCrewTypeFlag(CrewType crewType) {
        return costCalculator.isAuctionForCrew(crewType);
    }

    /** Both the current client and this crew type take auction orders. */
    public boolean isCrewTypeAllowed(CrewType crewType) {
        return costCalculator.isAuctionAvailable(crewType);
    }

    public boolean canUseAuctionFor(CrewType type) {
        return costCalculator.isAuctionAllowed(type);
    }

    public void clearDisposables() {
        disposables.dispose();
    }

    public int getDestinationAddressesCount() {
        return uncreatedOrder != null ? uncreatedOrder.getDestinationAddressesCount() : 0;
    }

    public CrewInfo getSelectedCrew() {
        return uncreatedOrder != null ? uncreatedOrder.getSelectedCrew() : null;
    }

    public boolean isOrderCancelAllowed() {
        return canCancelOrder();
    }

    public boolean isCrewPositionMissing() {
        return !crewVisitStatus && crewVisitCount >= 1;
    }

    public Completable notifyDriverAsync(long orderId) {
        return Completable.fromAction(() -> notifyDriverById(orderId));
    }

    public boolean isPromoCodeEnabled() {
        return PromotionRepository.getInstance().canUsePromotions();
    }

    public void clearSavedAddresses() {
        if (savedAddresses != null) {
            savedAddresses.clear();
        }
    }

    /**
     * Fails with an IOException when there is no token. The finished-order id set is turned into a
     * comma-separated list by stripping the brackets of its text form, so a set printing as [12,
     * 34] sends "12, 34". The orders are then fetched, prior ones get their timezones, and the
     * result is stored.
     */
    public Completable loadOrders() {
        AppLogger appLogger = AppLogger.getInstance();
        appLogger.debugTagged(OrderController.class, "LOADING", "I started");

        AuthProvider auth = AuthProvider.getInstance();
        if (!auth.hasToken()) {
            return Observable.error(new IOException()).ignoreElements();
        }

        String orderIds = OrderStateStorage.getFinishedOrderIds().toString().replaceAll("[\\[\\]]", "");

        return Single.fromCallable(() -> fetchOrderList(orderIds))
                .flatMap(orders -> applyPriorTimezones((List) orders))
                .map(orders -> storeOrders((List) orders))
                .ignoreElement();
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isArrivalNotified() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            return OrderStateStorage.isArrivalSeen(String.valueOf(order.getOrderId()), vtmId);
        }
        return false;
    }

    /**
     * Waiting is allowed only when the destination is optional, the crew type is neither delivery
     * nor partner (partner counts only in the additional options mode), and JaldaTo is not both
     * flagged and usable.
     */
    public boolean isDriverWaitingAllowed() {
        boolean allowWhenDriverWaits = true;
        final JaldaToRepository jaldaToSettings = JaldaToRepository.getInstance();
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();

        boolean isDelivery = selectedType != null && selectedType.isDeliveryType();
        boolean isPartner = (selectedType != null && selectedType.isPartnerType()) && OrderController.getInstance().isAdditionalOptionsEnabled();
        if (selectedType != null && selectedType.isBusType()) {
            OrderController.getInstance().isAdditionalOptionsEnabled();
        }

        if (OrderController.getInstance().isDestinationOptional() && (!isDelivery)
                && (!isPartner) && (!jaldaToSettings.isFlagSet()
                || !jaldaToSettings.canUseJaldaTo())) {
            allowWhenDriverWaits = true;
        } else {
            allowWhenDriverWaits = false;
        }

        return allowWhenDriverWaits;
    }

    public void setCorrectedLocation(Location correctedLocation) {
        CreatedOrder activeOrder = getActiveOrder();
        if (activeOrder != null) {
            activeOrder.setCorrectedLocation(correctedLocation);
        }
    }

    /**
     * Fetches one order's state by id; getOrderStateFlow uses it.
     */
    public Single<OrderForStateResponse> requestOrderState(long orderId) {
        return OrderStateRepository.getOrderStateById(orderId);
    }

    public boolean isChatEnabled() {
        return chatManager.isClientDriverChatEnabled();
    }

    public void markActiveOrderReceiptAsked() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            markReceiptAsked(order.getOrderId(), vtmId);
        }
    }

    /**
     * The id list is fixed at call time. Each periodic result replaces the stored orders before it
     * is emitted. Without a token, the Flowable errors with an IOException.
     */
    public Flowable observeOrders() {
        if (!AuthProvider.getInstance().hasToken()) {
            return Flowable.error(new IOException());
        } else {
            String orderIds = OrderStateStorage.getFinishedOrderIds().toString().replaceAll("[\\[\\]]", "");
            return existingOrderProvider.fetchOrdersPeriodically(orderIds)
                    .map(o -> replaceOrders((List) o));
        }
    }

    public Location getSpecifiedLocation() {
        return getActiveOrder() != null ? getActiveOrder().getSpecifiedLocation() : null;
    }

    public boolean isGuiState() {
        return guiState;
    }

    /**
     * Needs a draft with preliminary info, cost calculation on, travel time not hidden, at least
     * two addresses, and a positive duration for the selected crew type.
     */
    public boolean canShowRouteDuration() {
        if (uncreatedOrder == null) {
            return false;
        }
        OrderPreliminaryInfo preliminaryInfo1 = getPreliminaryInfo();
        if (preliminaryInfo1 == null) {
            return false;
        }

        CrewType availableCrews = CrewTypeManager.getInstance().getSelectedCrewType();
        return OrderController.isUseCalcOrderCost()
                && uncreatedOrder.getAddresses() != null
                && !OrderConfig.isHideTravelTimeForCalcOrderCost()
                && uncreatedOrder.getAddresses().size() >= 2
                && preliminaryInfo1.getDurationMinByCrewGroup(availableCrews) > 0;
    }

    public void setPaymentFlag(boolean status) {
        this.paymentFlag = status;
    }

    public Single requestOrderByPhone(String str) {
        return OrderStateRepository.getOrderStateByNumber(str);
    }

    public boolean isCommentEnabled() {
        return OrderConfig.isUseOrderComment();
    }

    public void markReceiptAsked(Long id, String st) {
        if (id > 0 && !TextUtils.isEmpty(st)) {
            OrderStateStorage.markReceiptAsked(String.valueOf(id), st);
        }
    }

    /**
     * Like observeOrders, but the fetched lists are only emitted, not stored.
     */
    public Flowable observeExistingOrders() {
        if (!AuthProvider.getInstance().hasToken()) {
            return Flowable.error(new IOException());
        } else {
            String orderIds = OrderStateStorage.getFinishedOrderIds().toString().replaceAll("[\\[\\]]", "");
            return existingOrderProvider.fetchOrdersPeriodically(orderIds);
        }
    }

    /**
     * 0 without a selected crew type or preliminary info.
     */
    public double getSelectedCrewTypeCost() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null) {
            OrderPreliminaryInfo preliminaryInfo = getInstance().getPreliminaryInfo();
            if (preliminaryInfo != null) {
                return preliminaryInfo.getCostForCrewGroup(type).getCost();
            }
        }
        return 0;
    }

    public boolean isTipsEnabled() {
        return PaymentManager.getInstance().isTipsEnabled();
    }

    /**
     * Needs API version 1.12 or later and an active order in state "new" (any case) that is prior
     * and already has an assigned crew. Every other case gives false.
     */
    public boolean isPaymentAvailable() {
        ApiVersion version = SessionDataLoader.getInstance().getApiVersion();
        if (version.lessThen(new ApiVersion(1, 12))) {
            return false;
        }

        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }

        String status = order.getState();
        if (status == null || status.isEmpty()) {
            return false;
        } else {
            return (!status.equalsIgnoreCase("new") || !order.isPrior()) ? false : order.getAssignedCrew() != null;
        }
    }

    public Single requestOrderByToken(String str) {
        return OrderStateRepository.getOrderStateDeferred(str);
    }

    public boolean isReferralEnabled() {
        return app.referral.ReferralConfig.isReferralSystemEnabled();
    }

    public void clearTrackInfo() {
        if (uncreatedOrder != null) {
            uncreatedOrder.clearTrackInfo();
        }
    }

    public Single loadOrderTrack(long orderId) {
        return Single.fromCallable(() -> fetchOrderTrack(orderId));
    }

    public MapGeoPosition[] getTrack() {
        return uncreatedOrder != null ? uncreatedOrder.getTrack() : null;
    }

    /**
     * For an active order, a route is needed when it is flagged, or when it has more than one
     * address, all recognized, and no track. For the draft, the same address rules apply against
     * the preliminary route of the selected crew type, and missing info gives false.
     */
    public boolean isRouteNeeded() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            boolean needRoute = order.isNeedToGetOrderTrack();
            List addresses = order.getAddresses();
            MapGeoPosition[] track = order.getTrack();
            return needRoute || addresses != null && addresses.size() > 1 && order.isAllAddressesRecognized()
                    && (track == null || track.length == 0);
        } else if (uncreatedOrder != null) {
            List addresses = uncreatedOrder.getAddresses();
            OrderPreliminaryInfo orderPreliminaryInfo = getPreliminaryInfo();

            if (orderPreliminaryInfo != null && addresses != null && !addresses.isEmpty()) {
                MapGeoPosition[] track = orderPreliminaryInfo.getRouteByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
                return addresses.size() > 1 && uncreatedOrder.isAllAddressesRecognized()
                        && (track == null || track.length == 0);
            }
        }

        return false;
    }

    public boolean isFeedbackEnabled() {
        return OrderConfig.isUseClientFeedbackAttributes();
    }

    public void setCrewUnavailableError(boolean hasError) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setCrewUnavailableError(hasError);
        }
    }

    /**
     * Polls at the ChatManager interval, marking messages read each tick; an exception ends the
     * stream.
     */
    public Flowable observeLastMessageId(long orderId) {
        return Flowable.interval(ChatManager.ZERO_ID, ChatManager.POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .map(count -> sendOrderTime(orderId, (Long) count));
    }

    public boolean isDestinationOptional() {
        return !OrderConfig.isDestinationRequired();
    }

    public void clearOrderTemplate() {
        UncreatedOrderTemplate.getInstance().setOrder(null);
    }

    public Single updateFromState(OrderForStateResponse response) {
        return Single.fromCallable(() -> updateOrderFromState(response));
    }

    /**
     * Without a stored state, the time window start is formatted. A stored state is passed through
     * clampToOneMinuteAgo, and the result replaces the stored value.
     */
    public String getTrackState() {
        return trackState == null ? DateUtils2.formatCompactDateTime(getTimeWindowStart()) : (trackState = CrewTrackUtils.clampToOneMinuteAgo(trackState));
    }

    public boolean isRatingEnabled() {
        return CrewSettings.isDriversRatingShown();
    }

    public boolean isOrderUpdateAllowed() {
        return canEditOrder();
    }

    public void setCurrentRating(int rating) {
        if (updatedOrder != null) {
            updatedOrder.setCurrentRating(rating);
        }
    }

    /**
     * Polls the chat at the ChatManager interval; each tick fetches the full message list for
     * orderId.
     */
    public Flowable<List<ChatMessage>> observeChatHistory(long orderId) {
        return Flowable.interval(ChatManager.ZERO_ID, ChatManager.POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .map(count -> fetchChatHistory(orderId, (Long) count));
    }

    public boolean isEntranceNumberEnabled() {
        return OrderConfig.isEntranceFieldEnabled();
    }

    public void clearUpdatedOrder() {
        updatedOrder = null;
    }

    public List getOrderTrack(long orderId) {
        return orderManager.getOrderTrack(orderId);
    }

    /**
     * Drops null and empty addresses. Null or empty input is returned as the same object.
     */
    public List filterEmptyAddresses(List addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return addresses;
        }

        List validAddresses = new ArrayList();
        for (Object item : addresses) {
            AddressAfterCreating addr = (AddressAfterCreating) item;
            if (addr != null && !addr.isEmptyAddress()) {
                validAddresses.add(addr);
            }
        }

        return validAddresses;
    }

    public boolean isEtaEnabled() {
        return OrderConfig.isDisplayTimeOnFeedMarker();
    }

    /**
     * Needs API version 1.12 or later and an active order in state "new" (any case) that is not
     * prior, with a suggested crew or a saved suggestion.
     */
    public boolean isCrewSuggestionAvailable() {
        ApiVersion version = SessionDataLoader.getInstance().getApiVersion();
        if (version.lessThen(new ApiVersion(1, 12))) {
            return false;
        }

        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }

        String status = order.getState();
        if (status == null || status.isEmpty()) {
            return false;
        } else {
            return (!status.equalsIgnoreCase("new") || order.isPrior()) ? false :
                    (order.getSuggestedCrew() == null && !isCrewSuggestionSaved()) ? false : true;
        }
    }

    public void setChatFlag(boolean flag) {
        chatFlag = flag;
    }

    public boolean isWaitingTimeEnabled() {
        return isDriverWaitingAllowed();
    }

    public boolean canOrderForFriend() {
        return !OrderConfig.isOrderFriendDisabled();
    }

    /**
     * The cancel runs on subscription for the given id, not the active order.
     */
    public Completable cancelOrderAsync(long orderId) {
        return Completable.fromAction(() -> cancelOrderById(orderId));
    }

    /**
     * The active order's trip distance in meters, converted to kilometres and formatted; without
     * an order it formats 0.
     */
    public String getTripDistance() {
        return NumberFormatUtils.formatDistance(NumberFormatUtils.metersToKm(createdOrders.getActive() != null ? createdOrders.getActive().getTripDistance() : 0.0));
    }

    /**
     * Only checked when the config asks to report unrecognized source addresses; otherwise it
     * returns true and leaves addressError as it was. Example: both addresses failing give a line
     * break, then the departure label and a line break, then the arrival label and a line break.
     */
    public boolean checkAddressCoordinates() {
        if (!OrderConfig.isNotifySourceAddressNotRecognized()) {
            return true;
        } else {
            AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
            AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            boolean isDelivery = crewType != null && crewType.isDeliveryType();
            boolean departureFlag = departureAddress != null && departureAddress.withCoordinates();
            boolean destinationFlag = isDestinationValid(destinationAddress, isDelivery);
            addressError = "\n";
            if (!departureFlag) {
                addressError = addressError +
                        String.format(
                                "%s\n",
                                TaxophoneApplication.instance().getString(R.string.departure_address_lable)
                        );
            }
            if (!destinationFlag) {
                addressError = addressError +
                        String.format(
                                "%s\n",
                                TaxophoneApplication.instance().getString(R.string.arrival_address_lable)
                        );
            }
            return departureFlag && destinationFlag;
        }
    }

    /**
     * The active order's finish time is preferred; when it is empty, setFinishTime's value is
     * used, and OrderUtils decides on that. Without an active order it is false.
     */
    public boolean isCashlessUsed() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        } else {
            String current = order.getFinishTime();
            if (current == null || current.isEmpty()) {
                current = finishTime;
            }

            return OrderUtils.isDepartureTimeValid(current);
        }
    }

    /**
     * Merges entrance, apartment and comment from the current departure before storing the new
     * one.
     */
    public void setDepartureWithDetails(AddressBeforeCreating departure) {
        if (uncreatedOrder == null) {
            return;
        }
        AddressBeforeCreating adjustedDeparture = mergeAddressDetails(departure, getDepartureAddress());
        uncreatedOrder.setDepartureAddress(adjustedDeparture);
    }

    /**
     * Rebuilds each draft address with the copy constructor, sets entrance, apartment and comment
     * explicitly, and replaces the draft's list with the new one. Null entries are dropped.
     */
    public void copyAddressDetails() {
        UncreatedOrder order = getUncreatedOrder();
        if (order != null) {
            List addresses = order.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List sanitized = new ArrayList();
                for (Object item : addresses) {
                    AddressBeforeCreating address = (AddressBeforeCreating) item;
                    if (address != null) {
                        AddressBeforeCreating copy = new AddressBeforeCreating(address);
                        copy.setEntranceNumber(address.getEntranceNumber());
                        copy.setApartmentNumber(address.getApartmentNumber());
                        copy.setComment(address.getComment());
                        sanitized.add(copy);
                    }
                }

                order.setAddresses(sanitized);
            }
        }
    }

    public boolean isCashAllowed() {
        return PaymentManager.getInstance().isCashAllowed();
    }

    /**
     * Edit mode checks the edit copy; otherwise the active order is checked. A missing owner,
     * answer or list gives false.
     */
    public boolean hasFinishOrderAnswer(FinishOrderAnswer answer, boolean isEditMode) {
        if (!isEditMode) {
            CreatedOrder order = getActiveOrder();
            if (order == null || answer == null) return false;

            List feedback = order.getFinishOrderAnswers();
            if (feedback != null) {
                return feedback.contains(answer);
            }
        } else if (updatedOrder == null || answer == null) {
            return false;
        } else {
            List feedback = updatedOrder.getFinishOrderAnswers();
            if (feedback != null) {
                return feedback.contains(answer);
            }
        }

        return false;
    }

    public String getOrderReason() {
        CreatedOrder orderId = getInstance().getActiveOrder();
        if (orderId != null) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            return OrderStateStorage.getOrderReason(String.valueOf(orderId.getOrderId()), vtmId);
        }
        return "";
    }

    /**
     * 0 without preliminary info; otherwise the duration for the selected crew type.
     */
    public int getTripDuration() {
        OrderPreliminaryInfo info = getPreliminaryInfo();
        return info == null
                ? 0
                : info.getDurationMinByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
    }

    public boolean isFeedbackSent() {
        CreatedOrder current = getActiveOrder();
        String city = GarlaVexManager.getInstance().getVtmId();
        if (current == null || TextUtils.isEmpty(city)) {
            return false;
        }

        return OrderStateStorage.isFeedbackShown(String.valueOf(current.getOrderId()), city);
    }

    /**
     * A response counts as finished recently when its state is "finished" and OrderUtils accepts
     * its finish time.
     */
    public boolean isFinishedRecently(OrderForStateResponse response) {
        if (response == null) {
            return false;
        }
        String finishDate = response.getFinishTime();
        return isOrderFinished(response.getState())
                && OrderUtils.isDepartureTimeValid(finishDate);
    }

    public void setDepartureAddress(AddressBeforeCreating departure) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureAddress(departure);
        }
    }

    /**
     * Builds a new edit copy from the active order's current fields and passes it to
     * setUpdatedOrder. The requirement list is copied into a new list, but the elements stay the
     * same objects. Without an active order, nothing changes.
     */
    public void updateUpdatedOrder() {
        CreatedOrder active = getActiveOrder();
        if (active != null) {
            UpdatedOrder copied = new UpdatedOrder(active.getOrderId());
            copied.initAddresses(active);

            if (active.getRequirements() != null && !active.getRequirements().isEmpty()) {
                ArrayList reqCopy = new ArrayList();
                reqCopy.addAll(active.getRequirements());
                copied.setRequirementsStates(reqCopy);
            }

            copied.setCrewGroupId(active.getCrewGroupId());
            copied.setComment(active.getComment());
            copied.setPhoneToDial(active.getPhoneToDial());
            copied.setFlightNumber(active.getFlightNumber());
            copied.setPrior(active.isPrior());
            copied.setSourceTimeIso(active.getSourceTimeIso());
            copied.setUseBankCard(active.isUseBankCard());
            copied.setUseCashless(active.isUseCashless());
            // "Now" is the inverse of prior, as in getPreliminaryCostForUpdate.
            copied.setSourceTimeIsNow(!active.isPrior());
            copied.setDepartureTimezone(active.getDepartureTimezone());
            copied.setPassenger(active.getPassenger());
            setUpdatedOrder(copied);
        }
    }

    public boolean isOnlineMode() {
        return GarlaVexManager.getInstance().isOnlineModeEnabled();
    }

    public String getAgreementPath() {
        return AgreementPdfStorage.getAgreementUri();
    }

    /**
     * Splits the active order's trip time in seconds into hours and remaining minutes. Example:
     * 3725 s gives 1 h and 2 min (62 − 60), shown with the hours-and-minutes string; 1500 s gives
     * 25 min, shown with the minutes-only string.
     */
    public String getTripTime() {
        long duration = createdOrders.getActive() != null ? createdOrders.getActive().getTripTime() : 0;
        long hours = TimeUnit.SECONDS.toHours(duration);
        long minutes = TimeUnit.SECONDS.toMinutes(duration) - TimeUnit.SECONDS.toHours(duration) * 60;
        String timeStr;
        if (hours == 0) {
            timeStr = TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutes);
        } else {
            timeStr = TaxophoneApplication.instance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
        return timeStr;
    }

    public boolean isPreCostFlag() {
        return preCostRequested;
    }

    /**
     * Moves the departure time to the earliest pre-order time from MenuSelectPreOrderView's
     * bounds, replaces the departure with an empty address and clears the comment.
     */
    public void resetForPreOrder() {
        if (uncreatedOrder != null) {
            Date newDepartureTime = MenuSelectPreOrderView.DateBounds.getMinDate().getTime();
            uncreatedOrder.setDepartureTime(newDepartureTime);
            uncreatedOrder.setDepartureAddress(new AddressBeforeCreating());
            uncreatedOrder.setComment(null);
        }
    }

    public void setSavedDestination(AddressBeforeCreating destination) {
        destinationAddress = destination;
    }

    /**
     * A new ChatManager drops its in-memory chat state; stored read markers are kept in their own
     * storage.
     */
    public void resetChat() {
        chatManager = new ChatManager();
    }

    public boolean isCrewPhotoEnabled() {
        return app.settings.CrewSettings.isDriverPhotoAllowed();
    }

    public Single checkAgreementAvailable(String phone) {
        return Single.fromCallable(() -> OrderController.isAgreementAvailable(phone));
    }

    /**
     * Edit mode reads the edit copy; otherwise the active order's answers. Either can be null.
     */
    public List<FinishOrderAnswer> getFinishOrderAnswers(boolean isOrderEdit) {
        if (!isOrderEdit) {
            return getActiveOrder() != null ? getActiveOrder().getFinishOrderAnswers() : null;
        } else {
            return updatedOrder != null ? updatedOrder.getFinishOrderAnswers() : null;
        }
    }

    public UncreatedOrder getUncreatedOrder() {
        return uncreatedOrder;
    }

    public boolean isCardSaved(String cardId) {
        return OrderStateStorage.isCardSaved(cardId);
    }

    public void setSavedDeparture(AddressBeforeCreating departure) {
        departureAddress = departure;
    }

    public boolean isCrewListEnabled() {
        return OrderConfig.isDisplayChooseCrewOnMainScreen();
    }

    public List<Requirement> getFinishOrderAnswersAttrs(boolean isOrderEdit) {
        if (!isOrderEdit) {
            return getActiveOrder() != null ? getActiveOrder().getFinishOrderAnswersAttrs() : null;
        } else {
            return updatedOrder != null ? updatedOrder.getFinishOrderAnswersAttrs() : null;
        }
    }

    public int getUnreadMessagesCount() {
        return getActiveOrder() != null ? getActiveOrder().getUnreadMessagesCount() : 0;
    }

    public boolean isActive() {
        return active;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Copies the edit copy's addresses onto the active order, only when both exist and the list is
     * non-null.
     */
    public void applyUpdatedAddresses() {
        CreatedOrder order = getActiveOrder();
        if (updatedOrder != null && order != null && updatedOrder.getAddresses() != null) {
            order.setAddresses(updatedOrder.getAddresses());
        }
    }

    public boolean isPreOrderEnabled() {
        return OrderConfig.isUsePriorOrders();
    }

    /**
     * Whether orders already existed is captured before the request and reported to analytics as a
     * multi-order creation. The chain creates the order, saves addresses, updates the local state,
     * then may reload clients for the referral bonus.
     */
    public Single createOrder() {
        String accessToken = AuthProvider.getInstance().getAccessToken();
        final boolean isTaxophoneOrder = hasOrders();
        return Single.fromCallable(() -> createOrderRequest(accessToken))
                .flatMap(response -> saveAddressesAfterCreate((OrderForCreatingResponse) response))
                .map(response -> onOrderCreated(isTaxophoneOrder, (OrderForCreatingResponse) response))
                .map(response -> OrderController.refreshBonusOnCreate((OrderForCreatingResponse) response));

    }

    public Set getNotifiedOrderIds() {
        return OrderStateStorage.getNotifiedOrderIds();
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * False without an active order or state; otherwise the state must be in
     * isOrderDriverAssigned.
     */
    public boolean isDriverAssigned() {
        CreatedOrder currentOrder = getActiveOrder();
        if (currentOrder == null) {
            return false;
        }

        String state = currentOrder.getState();
        if (TextUtils.isEmpty(state)) {
            return false;
        } else {
            return CreatedOrder.isOrderDriverAssigned().contains(state);
        }
    }

    /**
     * Removes the stored value for the active order id (0 without one) and vtmId; a missing vtmId
     * skips it.
     */
    public void removeAcceleration() {
        String orderId = String.valueOf(getOrderId());
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (!orderId.isEmpty() && vtmId != null && !vtmId.isEmpty()) {
            orderManager.removeAcceleration(orderId, vtmId);
        }
    }

    /**
     * Edit mode writes to the edit copy; otherwise to the active order. A missing target is
     * ignored.
     */
    public void setFinishOrderAnswersAttrs(List questions, boolean isEditMode) {
        if (isEditMode) {
            if (updatedOrder != null) {
                updatedOrder.setFinishOrderAnswersAttrs(questions);
            }
        } else {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                order.setFinishOrderAnswersAttrs(questions);
            }
        }
    }

    /**
     * The payload is built now from the active order id and crew group (0 without an order). On
     * subscription, the order is updated remotely, the addresses are saved, and the result is
     * processed by processUpdateResult.
     */
    public Single sendOrderUpdate() {
        CreatedOrder model = OrderController.getInstance().getActiveOrder();
        int fetchTaskId = model != null ? model.getCrewGroupId() : 0;
        JsonObject updatePayload = orderManager.buildUpdateOrderJson(getOrderId(), fetchTaskId);
        return Single.fromCallable(() -> updateOrderRemote(updatePayload))
                .flatMap(result -> updateSavedAddresses((UpdatedOrder.UpdateResult) result))
                .map(result -> processUpdateResult(updatePayload, (UpdatedOrder.UpdateResult) result));
    }

    /**
     * Chooses between the normal and strict cancel state lists from the cancel-button config.
     */
    public boolean canCancel() {
        return isOrderCancelNotStrict() ? canCancelOrder() : canCancelOrderStrict();
    }

    public void clearAgreement() {
        AgreementPdfStorage.deleteAgreement();
    }

    /**
     * Returns the stored first visible chat message id for the active order, or 0 without an
     * active order with a positive id.
     */
    public long getLastMessageTime() {
        CreatedOrder order = getActiveOrder();
        long city = 0;
        if (order != null && order.getOrderId() > 0) {
            String vtmId = GarlaVexManager.getInstance().getVtmId();
            city = chatManager.getFirstVisibleMessageId(order.getOrderId(), vtmId);
        }
        return city;
    }

    public BehaviorSubject getUpdatedOrderSubject() {
        return updatedOrderSubject;
    }

    /**
     * The stored set holds ids as text, so the active order id is converted before the lookup.
     */
    public boolean isOrderNotified() {
        CreatedOrder order = getActiveOrder();
        Set activeOrders = getNotifiedOrderIds();
        if (order != null && activeOrders != null && !activeOrders.isEmpty()) {
            return activeOrders.contains(String.valueOf(order.getOrderId()));
        }
        return false;
    }

    /**
     * The text argument is the storage key passed with the order id to removeAcceleration.
     */
    public void clearSavedRequirementsFor(long orderId, String text) {
        String orderIdStr = String.valueOf(orderId);
        if (!orderIdStr.isEmpty() && text != null && !text.isEmpty()) {
            orderManager.removeAcceleration(orderIdStr, text);
        }
    }

    public void markOrderViewed() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.markOrderViewed(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    /**
     * The JSON is built now from the active order id (0 without one) and the value; the update is
     * sent on subscription.
     */
    public Single sendTips(double v) {
        JsonObject objectData = orderManager.buildAuctionCostJson(getOrderId(), v);
        return Single.fromCallable(() -> updateOrderWithObject(objectData));
    }

    /**
     * Set when the selected crew type carries goods to the address instead of passengers.
     */
    private boolean deliveryMode;

    /**
     * Position of the intermediate address being edited.
     */
    private int editedAddressPosition = -1;

    public void setDeliveryMode(boolean deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public boolean isDelivery() {
        return deliveryMode;
    }

    public void setEditedAddressPosition(int position) {
        this.editedAddressPosition = position;
    }

    public boolean canCancelByState() {
        return canCancelOrder();
    }

    public void clearTrack() {
        clearTrackInfo();
    }

    public String getCommentText() {
        return getComment();
    }

    public AddressBeforeCreating getDepartureAddressFromState() {
        return getDepartureAddress();
    }

    public int getDurationMinutes() {
        return getTripDuration();
    }

    public String getTripDistanceText() {
        return getTripDistance();
    }

    public String getTripTimeText() {
        return getTripTime();
    }

    /**
     * Emits when the route of the order changes, so its cost is asked for again.
     */
    public BehaviorSubject getOrderRequestsDeparture() {
        return getPreliminaryStateSubject();
    }

    public boolean hasStops() {
        return isStopsExists();
    }

    public void resetAddresses() {
        clearAddresses();
    }

    public boolean isCombinedEnabled() {
        return isPartOfCombinedOrder();
    }

    public boolean isCommentAllowed() {
        return isCommentEnabled();
    }

    public boolean isPhoneAllowed() {
        return canOrderForFriend();
    }

    public boolean isCrewReached() {
        return isCrewAtDeparture();
    }

    /**
     * True when the order needs a destination.
     */
    public boolean isDepartureAllowed() {
        return OrderConfig.isDestinationRequired();
    }

    public boolean isDepartureFlagSet() {
        return isApartmentNumberEnabled();
    }

    /**
     * True when the entrance must be given (entrance field of the second type).
     */
    public boolean isEntranceFieldTypeTwo() {
        return OrderConfig.isEntranceFieldTypeTwo();
    }

    public boolean isMultiAddressEnabled() {
        return OrderConfig.isUseStops();
    }

    public boolean isFeatureOn() {
        return isCrewTypeChangeAllowed();
    }

    /**
     * False when costs are hidden, so the trip statistics and amounts are not shown.
     */
    public boolean isFlagSet() {
        return !isCostHidden();
    }

    /** Set and cleared by the screens around the bottom panel layout (BottomPanelAnimations). */
    public boolean isOnlineOrder() {
        return onlineOrder;
    }

    /**
     * Cashless sums are kept in time (use_hourminute_format_for_cashless): callers then show them
     * with PaymentManager.formatPrice (hours and minutes) instead of the currency format.
     */
    public boolean isOrderEditAllowed() {
        return OrderConfig.isUseHourMinuteFormatForCashless();
    }

    public boolean isPassengerMode() {
        return isPassengerNameEnabled();
    }

    public boolean isPaymentEnabled() {
        return isPaymentAvailable();
    }

    public boolean isSessionOk() {
        return isActive();
    }

    public boolean isSuggestedCrewOk() {
        return isCrewSuggestionSaved();
    }

    public boolean isVersionOk() {
        return isDriverAssigned();
    }

    // Clean-up of the locally kept state of a finished order (orderId, program key).

    public void clearFeedbackPhotos(long orderId, String vtmKey) {
        OrderStateStorage.clearFeedbackPhotos(vtmKey, String.valueOf(orderId));
    }

    public void clearHoldSuccessMsgShown(long orderId, String vtmKey) {
        OrderStateStorage.clearHoldSuccessMsgShown(vtmKey, String.valueOf(orderId));
    }

    public void clearIAmComingStatus(long orderId, String vtmKey) {
        OrderStateStorage.clearIAmComingStatus(vtmKey, String.valueOf(orderId));
    }

    public void clearOrderAccelerationDialogShown(long orderId, String vtmKey) {
        OrderStateStorage.clearOrderAccelerationDialogShown(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderAccelerationStartTime(long orderId, String vtmKey) {
        OrderStateStorage.clearOrderAccelerationStartTime(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderCreateTime(long orderId, String vtmKey) {
        OrderStateStorage.clearOrderCreateTime(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderInQueueHidden(long orderId, String vtmKey) {
        OrderStateStorage.clearOrderInQueueHidden(String.valueOf(orderId), vtmKey);
    }

    public void clearPartOfCombined(long orderId, String vtmKey) {
        OrderStateStorage.clearPartOfCombined(String.valueOf(orderId), vtmKey);
    }

    public void clearPenaltyMsgShown(String orderId, String vtmKey) {
        OrderStateStorage.clearPenaltyMsgShown(orderId, vtmKey);
    }

    public void clearSuggestedCrewRejected(long orderId, String vtmKey) {
        OrderStateStorage.clearSuggestedCrewRejected(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderTip(long orderId, String vtmKey) {
        OrderStateStorage.clearOrderTip(String.valueOf(orderId));
    }

    public void clearOrderCreatedFromDialog(String orderId) {
        OrderStateStorage.clearOrderCreatedFromDialog(orderId);
    }

    /**
     * How long the last order state request took, in ms; departure times are moved on by it.
     */
    private long responseDelay;

    public void setOrderStateRequestDuration(long duration) {
        this.responseDelay = duration;
    }

    public long getResponseDelay() {
        return responseDelay;
    }

    /**
     * Requirements listed in attributes_ids (getAmountOptions) are hidden while the order has no
     * stops (hide_attributes_unless_use_stops).
     */
    public boolean isTrialMode() {
        return OrderConfig.isHideAttributesUnlessUseStops();
    }

    /** The client may attach photos to the trip feedback (use_client_feedback_photos). */
    public boolean isFeedbackPhotosEnabled() {
        return OrderConfig.isUseClientFeedbackPhotos();
    }

    /** The active order was cancelled ("aborted", the state the order streams treat as ended). */
    public boolean isOrderCancelled() {
        CreatedOrder order = getActiveOrder();
        return order != null && "aborted".equals(order.getState());
    }

    // The per-order flags of the finished active order, dropped by the finish screen step by step.
    public void clearCrewInfo() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.clearSuggestedCrewRejected(String.valueOf(order.getOrderId()), vtmId);
            OrderStateStorage.clearIAmComingStatus(vtmId, String.valueOf(order.getOrderId()));
        }
    }

    public void clearOrderHistoryCache() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.clearFeedbackPhotos(vtmId, String.valueOf(order.getOrderId()));
            OrderStateStorage.clearOrderTip(String.valueOf(order.getOrderId()));
        }
    }

    public void clearOrderStateCache() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.clearOrderInQueueHidden(String.valueOf(order.getOrderId()), vtmId);
            OrderStateStorage.clearPartOfCombined(String.valueOf(order.getOrderId()), vtmId);
            OrderStateStorage.clearOrderCreatedFromDialog(String.valueOf(order.getOrderId()));
        }
    }

    public void clearNotifications() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.clearHoldSuccessMsgShown(vtmId, String.valueOf(order.getOrderId()));
            OrderStateStorage.clearPenaltyMsgShown(String.valueOf(order.getOrderId()), vtmId);
            OrderStateStorage.clearOrderAccelerationDialogShown(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    public void clearOrderTimers() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.clearOrderAccelerationStartTime(String.valueOf(order.getOrderId()), vtmId);
            OrderStateStorage.clearOrderCreateTime(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    /** app_mode 0: the full order flow (crew type, payment and requirement screens). */
    public boolean isFullMode() {
        return OrderConfig.isAppModeZero();
    }

    /** app_mode 1: the fast order flow. */
    public boolean isFastMode() {
        return OrderConfig.isAppModeOne();
    }

    /** Several orders may run at once (use_simultaneous_orders). */
    public boolean canCreateMultipleOrders() {
        return OrderConfig.isUseSimultaneousOrders();
    }

    public boolean isCostFinalFor(CrewType crewType) {
        return orderManager.isEstimateFinalFor(crewType);
    }

    public boolean hasStopsWithoutCoordinates() {
        return orderManager.hasIntermediateWithoutCoordinates();
    }

    public boolean hasEmptyStops() {
        return orderManager.hasEmptyAddressTitle();
    }

    /** A rating of 1 to 3 needs a comment (negative_feedback_comment_required). */
    public boolean isLowRatingCommentRequested() {
        return OrderConfig.isNegativeFeedbackCommentRequired();
    }

    /** The feedback photo lists of the active order, kept while the finish screen is rebuilt. */
    public void setPhotoListJson(String json) {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        if (order != null && !TextUtils.isEmpty(vtmId)) {
            OrderStateStorage.saveFeedbackPhotos(json, vtmId, String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Null without an active order or vtmId.
     */
    public String getPhotoListJson() {
        CreatedOrder order = getActiveOrder();
        String vtmId = GarlaVexManager.getInstance().getVtmId();
        return order != null && !TextUtils.isEmpty(vtmId)
                ? OrderStateStorage.getFeedbackPhotos(vtmId, String.valueOf(order.getOrderId())) : null;
    }

    /**
     * onlineOrder is read back by isOnlineOrder; the other flags are only set through the setters
     * below.
     */
    private boolean onlineOrder;
    private boolean accelerationPending;
    private boolean crewTypeChanged;
    private boolean destinationModeChanged;
    private boolean costRecalculationNeeded;
    private boolean destinationsResetNeeded;
    private boolean orderChanged;
    private boolean orderChecksPassed;
    private boolean openedFromList;

    public void setOnlineOrder(boolean onlineOrder) {
        this.onlineOrder = onlineOrder;
    }

    /** An acceleration of the active order was requested and not answered yet. */
    public void setAccelerationPending(boolean pending) {
        accelerationPending = pending;
    }

    /** The crew type changed between special transport and a normal type. */
    public void setCrewTypeChanged(boolean changed) {
        crewTypeChanged = changed;
    }

    /** The crew type changed between special transport and a type without destination. */
    public void setDestinationModeChanged(boolean changed) {
        destinationModeChanged = changed;
    }

    /** The preliminary cost must be calculated again for the new crew type. */
    public void setCostRecalculationNeeded(boolean needed) {
        costRecalculationNeeded = needed;
    }

    public void setDestinationsResetNeeded(boolean needed) {
        destinationsResetNeeded = needed;
    }

    /** A push switched the active order. */
    public void setOrderChanged(boolean changed) {
        orderChanged = changed;
    }

    /** Cleared by the order checks before a failing check's dialog. */
    public void setOrderChecksPassed(boolean passed) {
        orderChecksPassed = passed;
    }

    /** Departure now, from this moment (special transport bundles). */
    public void setDepartureTimeNow() {
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(new Date());
        }
    }

    /** The intermediate address being edited (setEditedAddressPosition), -1 for none. */
    public int getSelectedStopIndex() {
        return editedAddressPosition;
    }

    /** The active order carries requirements. */
    public boolean hasRequirements() {
        CreatedOrder order = getActiveOrder();
        return order != null && order.getRequirements() != null && !order.getRequirements().isEmpty();
    }

    public boolean isDestinationEmpty() {
        // Without a draft, the destination counts as empty.
        AddressBeforeCreating destination = uncreatedOrder != null ? uncreatedOrder.getDestinationAddress() : null;
        return destination == null || destination.isEmptyAddress();
    }

    /** A bonus is used: crew marker prices change with it, so their icons are rebuilt. */
    public boolean isBonusSet() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        return options != null && options.useBonus();
    }

    public boolean hasPreliminaryCost() {
        return getPreliminaryInfo() != null;
    }

    /** An order is being created: its request guid is set (generateGuid) until cleared. */
    public boolean isOrderCreating() {
        return uncreatedOrder != null && uncreatedOrder.getCurrentGuid() != null;
    }

    /** No departure date is kept, so a shown pre-order time is cleared. */
    public boolean isDepartureTimeReset() {
        return uncreatedOrder == null || uncreatedOrder.getDepartureTimeInDateFormat() == null;
    }

    /** The order screen was opened from the current orders list (not from order creation). */
    public void setOpenedFromList(boolean openedFromList) {
        this.openedFromList = openedFromList;
    }

    /** The controller message of a found car that waits for the client's confirmation (key of its localized text). */
    public static final String MSG_CAR_FOUND_WAITING_FOR_CONFIRMATION = "CareFoundWaitingForConfirmation";

    /** Each change of the order's addresses (the flag of getAddressesChangeSubject) as a state emission. */
    public Flowable<Stateful<Boolean>> getUpdateAddressFlow() {
        return getAddressesChangeSubject().toFlowable(BackpressureStrategy.LATEST).map(Stateful::new);
    }

    /**
     * On each preload request, the state of the active order is read; applyState stores it in the
     * order first. No active order: nothing is emitted for that request.
     */
    public Observable<OrderForStateResponse> getOrderStateFlow(AddressPreloadFlow flow, boolean applyState) {
        // concatMapMaybe waits for each state request before starting the next, so responses keep
        // the order of the requests; a failed request ends the stream. Results are delivered on
        // the main thread.
        return flow.getRequests()
                .concatMapMaybe(tick -> {
                    CreatedOrder order = getActiveOrder();
                    return order == null ? Maybe.<OrderForStateResponse>empty() : requestOrderState(order.getOrderId()).toMaybe();
                })
                .map(response -> applyState ? updateOrderFromState(response) : response)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * On each preload request, the client is connected with the driver of the active order when
     * calling the driver is on; the emitted action (run by the subscriber) logs the connection.
     */
    public Observable<Runnable> connectClientAndDriverByOrderFlow(AddressPreloadFlow flow) {
        // The filter checks the active order. The callable reads it again when it runs on the io
        // scheduler and asks orderManager to connect that order's client and driver.
        return flow.getRequests()
                .filter(tick -> isCallDriverEnabled() && getActiveOrder() != null)
                .concatMapSingle(tick -> Single.fromCallable(() -> {
                    long orderId = getActiveOrder().getOrderId();
                    orderManager.connectToDriver(orderId);
                    return (Runnable) () -> AppLogger.getInstance().debug(OrderController.class, "client and driver connected, order " + orderId);
                }).subscribeOn(Schedulers.io()));
    }

    /** On each preload request, the order's addresses as display strings (name, else city). */
    public Flowable<List<String>> getAddressStringsFlow(AddressPreloadFlow flow) {
        // LATEST backpressure keeps only the newest unprocessed request. Each emission rebuilds
        // the strings from getAddresses, using the name when it is non-empty and the city
        // otherwise.
        return flow.getRequests().toFlowable(BackpressureStrategy.LATEST).map(tick -> {
            List<String> strings = new ArrayList<>();
            List addresses = getAddresses();
            if (addresses != null) {
                for (Object address : addresses) {
                    AddressBeforeCreating a = (AddressBeforeCreating) address;
                    strings.add(!TextUtils.isEmpty(a.getName()) ? a.getName() : a.getCity());
                }
            }
            return strings;
        });
    }

    /** The crew already known for the order (selected, else assigned to the active order); an error when there is none. */
    public Single<CrewInfo> getCrewInfoCache() {
        // The lookup runs on subscription; with no crew at all, the Single fails with
        // IllegalStateException.
        return Single.fromCallable(() -> {
            CrewInfo crew = getSelectedCrew();
            if (crew == null && getActiveOrder() != null) {
                crew = getActiveOrder().getAssignedCrew();
            }
            if (crew == null) {
                throw new IllegalStateException("no crew for the order");
            }
            return crew;
        });
    }

    /** The crew assigned to the active order, on each polled order state (on the main thread). */
    public Observable<CrewInfo> getCrewInfoFlow() {
        // Each subscription starts its own state polling through observeOrderState, so the active
        // order is updated on every poll.
        return observeOrderState().toObservable()
                .filter(order -> order.getAssignedCrew() != null)
                .map(CreatedOrder::getAssignedCrew)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Emits (on the main thread) each time the orders list changes (a polled order state was applied). */
    public Observable<kotlin.Unit> getOrderListUpdatedFlow() {
        // Each subscription starts its own state polling; every applied state emits Unit on the
        // main thread.
        return observeOrderState().toObservable().map(order -> kotlin.Unit.INSTANCE)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reloads the active order's data (loadOrderData: its frame URL, unread here; an
     * error when there is no active order); the emitted action (run by the subscriber) only logs
     * the reload.
     */
    public Single<Runnable> loadFlowActions() {
        // loadOrderData already fails at call time without an active order, so subscribeOn affects
        // only the fetch.
        return loadOrderData().subscribeOn(Schedulers.io())
                .map(data -> (Runnable) () -> AppLogger.getInstance().debug(OrderController.class, "order data reloaded"));
    }

    /** Stops the controller's own subscriptions (the disposables stay usable when reuse is true). */
    public void stopAllListen(boolean reuse) {
        // clear disposes the current subscriptions and keeps the container usable. dispose also
        // makes every later addition, such as a new crew photo load, disposed at once.
        if (reuse) {
            disposables.clear();
        } else {
            disposables.dispose();
        }
    }
}
