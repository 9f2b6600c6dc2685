/*
 * Lazily created shared holder for order cancellation data. It fetches the cancellation fee and
 * cancel reasons through the loader and caches both. It also decides from the cancel settings
 * whether the active order may be cancelled. requestFee and requestReasons read the token and key
 * when called, but the network call runs only on subscription, and results are cached as a side
 * effect of map.
 */
package ordercancel;

import app.order.OrderController;
import app.garlavex.GarlaVexManager;
import auth.AuthProvider;
import com.zenrenix.taxophone.provider.order_canceling_provider.internal.CancelReasonsLoader;
import com.zenrenix.taxophone.provider.order_canceling_provider.internal.OrderCancelSettings;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import java.io.IOException;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

public class CancelReasonsRepository {
	private static CancelReasonsRepository instance;

	/**
	 * -1 marks the fee as not loaded yet; getFee clamps it, so callers see 0 until a fee arrives.
	 */
	private double fee = -1;

	private List reasons;
	private final OrderCancelSettings cancelState = new OrderCancelSettings();

	private CancelReasonsRepository() {}

	public static CancelReasonsRepository getInstance() {
		if (instance == null) {
			synchronized (CancelReasonsRepository.class) {
				if (instance == null) {
					instance = new CancelReasonsRepository();
				}
			}
		}

		return instance;
	}

	private static Double loadFee(String login, String orderId, String vtmKey) throws IOException {
		return CancelReasonsLoader.getCancelOrderPenaltySum(login, orderId, vtmKey);
	}

	private Double storeFee(Double fee) {
		// A negative fee is cached as 0, but the unclamped value goes downstream, so a subscriber
		// can see -5 while getFee reports 0.
		this.fee = Math.max(fee, 0);
		return fee;
	}

	private static List loadReasons(String login) throws IOException {
		return CancelReasonsLoader.getCancelReasons(login);
	}

	private List storeReasons(List reasons) {
		this.reasons = reasons;
		return reasons;
	}

	public void reset() {
		// Drops only the singleton reference. The next getInstance builds a fresh object with fee
		// -1 and no reasons, while code holding the old instance keeps its state.
		instance = null;
	}

	public double getFee() {
		return Math.max(fee, 0);
	}

	public List getReasons() {
		return reasons;
	}

	public boolean isCancelEnabled() {
		return cancelState.isCancelReasonsRequired();
	}

	public Single requestFee(long orderId) {
		String login = AuthProvider.getInstance().getAccessToken();
		String orderIdStr = String.valueOf(orderId);
		String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

		return Single.fromCallable(() ->
				CancelReasonsRepository.loadFee(login, orderIdStr, vtmKey)
		).map(this::storeFee);
	}

	public Completable requestReasons() {
		// A cached non-empty list skips the fetch; a null or empty list triggers a new request.
		if (reasons != null && !reasons.isEmpty()) {
			return Completable.complete();
		}

		String login = AuthProvider.getInstance().getAccessToken();

		return Single.fromCallable(() ->
				CancelReasonsRepository.loadReasons(login)
		).map(this::storeReasons).ignoreElement();
	}

	public boolean canCancelOrder() {
		CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
		if (activeOrder == null) {
			return false;
		}

		boolean useCancelReasons = cancelState.isUseCancelReasons();
		// && binds tighter than ||, so this is (A && !P) || (A && P && C). A prior order qualifies
		// only once it has been converted to current.
		return useCancelReasons && !activeOrder.isPrior()
				|| useCancelReasons
				&& activeOrder.isPrior()
				&& activeOrder.isPriorOrderConvertedToCurrent();
	}
}
