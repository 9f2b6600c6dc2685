package com.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.PreOrderTemplate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import crewtypes.CrewTypeManager;

import app.departure.DepartureTimeManager;

import app.order.OrderController;
import app.order2.OrderConfig;

import appstate.PaymentManager;

import requirements.RequirementsRepository;

import app.util3.DateUtils2;
import app.util3.NumberUtils;

import app.garlavex.GarlaVexManager;

/**
 * Static helpers for order routes, drafts and departure time; the class is abstract so that it is
 * never instantiated.
 */
public abstract class OrderUtils {

	/**
	 * Возвращает признак того, что переданный заказ содержит адреса, с информацией о координатах
	 * на каждом участке маршрута
	 *
	 * @param order Заказ, хранящий в себе информацию о маршруте
	 * @return True - если все адреса содержат координаты, False - в противном случае
	 */
	public static boolean hasAllAddressesWithCoordinates(CreatedOrder order) {
		if (order == null) {
			return false;
		}
		List<AddressAfterCreating> addresses = order.getAddresses();
		// A route needs at least two points, so a single address returns false even if it has
		// coordinates.
		if (addresses == null || addresses.size() < 2) {
			return false;
		}

		for (AddressAfterCreating item : addresses) {
			// Null entries are skipped, so a list made only of nulls with size two or more returns
			// true.
			if (item == null) {
				continue;
			}
			if (!item.withCoordinates()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The client and the driver may chat about the order: the order is in one of the states that
	 * allow the chat (the rule OrderManager applies to the active order).
	 */
	public static boolean canChat(CreatedOrder order) {
		return order != null && CreatedOrder.userCanUseChatStates().contains(order.getState());
	}

	/**
	 * The draft has a destination, by UncreatedOrder's own rule.
	 */
	public static boolean hasDestination(UncreatedOrder order) {
		return order != null && order.isThereAnyDestinationAddress();
	}

	/**
	 * Возвращает признак того, что переданный черновик заказа содержит адреса, с информацией о
	 * координатах на каждом участке маршрута
	 *
	 * @param order Черновик заказа, хранящий в себе информацию о маршруте
	 * @return True - если все адреса содержат координаты, False - в противном случае
	 */
	public static boolean hasAllUncreatedAddressesWithCoordinates(UncreatedOrder order) {
		if (order == null) {
			return false;
		}
		List<AddressBeforeCreating> addresses = order.getAddresses();
		if (addresses == null || addresses.size() < 2) {
			return false;
		}

		for (AddressBeforeCreating item : addresses) {
			if (item == null) {
				continue;
			}
			if (!item.withCoordinates()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each element is rebuilt through the AddressBeforeCreating constructor, and any other element
	 * type throws ClassCastException. Null or empty input gives a new empty list, never null.
	 */
	private static List copyAddresses(List addresses) {
		if (addresses != null && !addresses.isEmpty()) {
			final List copy = new ArrayList();
			for (Object address : addresses) {
				AddressBeforeCreating checkedAddress = (AddressBeforeCreating) address;
				copy.add(new AddressBeforeCreating(checkedAddress));
			}
			return copy;
		}
		return new ArrayList();
	}

	/**
	 * Unlike copyAddresses, null or empty input returns null, so the draft's crewTypes stays null
	 * and still counts as empty.
	 */
	private static List copyRequirements(List requirements) {
		if (requirements == null || requirements.isEmpty()) {
			return null;
		}

		final List list = new ArrayList();
		for (Object requirement : requirements) {
			Requirement checkedRequirement = (Requirement) requirement;
			list.add(new Requirement(checkedRequirement));
		}
		return list;
	}

	/**
	 * The preset pre-order minutes of the options, "15,30,60" as [15, 30, 60]; parts that are not
	 * numbers are left out.
	 */
	private static List<Integer> getPresetPreOrderMinutes() {
		final List<Integer> minutes = new ArrayList<>();
		final String preset = OrderConfig.getPresetMinutesForPriorOrder();
		if (preset != null) {
			for (String part : preset.split(",")) {
				try {
					minutes.add(Integer.parseInt(part.trim()));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return minutes;
	}

	/**
	 * Создаёт список шаблонов для предварительного заказа
	 */
	public static List createPreOrderTemplates() {
		// The first template always uses the minimum pre-order minutes. After it come the distinct
		// larger preset values in list order; for example, a minimum of 4 with the list [3, 6, 6, 8]
		// gives 4, 6, 8. Duplicates are detected through PreOrderTemplate.equals.
		final List templates = new ArrayList();
		final int rpCount = OrderController.getInstance().getMinPreOrderMinutes();
		final List<Integer> requirementsList = getPresetPreOrderMinutes();

		templates.add(new PreOrderTemplate(rpCount));
		// The requirements list is dereferenced here, so it must not be null.
		if (requirementsList.isEmpty()) {
			return templates;
		}

		for (Integer value : requirementsList) {
			if (value > rpCount) {
				PreOrderTemplate template = new PreOrderTemplate(value);
				if (!templates.contains(template)) {
					templates.add(template);
				}
			}
		}

		return templates;
	}

	public static List createBadFinishAnswers() {
		// Each call creates an anonymous ArrayList subclass, and every answer starts with the flag
		// set to false.
		return new ArrayList() {{
			add(new FinishOrderAnswer(R.string.finish_order_choice_0_bad_msg, false));
			add(new FinishOrderAnswer(R.string.finish_order_choice_1_bad_msg, false));
			add(new FinishOrderAnswer(R.string.finish_order_choice_2_bad_msg, false));
			add(new FinishOrderAnswer(R.string.finish_order_choice_3_bad_msg, false));
		}};
	}

	public static List createGoodFinishAnswers() {
		return new ArrayList() {{
			add(new FinishOrderAnswer(R.string.finish_order_choice_0_good_msg, false));
			add(new FinishOrderAnswer(R.string.finish_order_choice_1_good_msg, false));
			add(new FinishOrderAnswer(R.string.finish_order_choice_2_good_msg, false));
			add(new FinishOrderAnswer(R.string.finish_order_choice_3_good_msg, false));
		}};
	}

	/**
	 * Fills the given draft in place and returns the same instance. If any argument is null, it
	 * returns null and leaves the draft untouched.
	 */
	public static OrderDraft fillOrderDraft(OrderForCreatingResponse orderForCreating,
	                                        UncreatedOrder uncreatedOrder,
	                                        OrderDraft orderDraft) {
		if (orderForCreating == null
				|| uncreatedOrder == null
				|| orderDraft == null) {
			return null;
		}

		orderDraft.setAddresses(
				copyAddresses(uncreatedOrder.getAddresses())
		);
		orderDraft.setCrewGroupId(CrewTypeManager.getInstance().getSelectedCrewGroupId());

		final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		orderDraft.setCrewTypes(copyRequirements(
				RequirementsRepository.getInstance().getRequirementsFor(crewType, false, true)));

		orderDraft.setComment(uncreatedOrder.getComment());
		orderDraft.setPhoneToDial(uncreatedOrder.getPhoneToDial());
		orderDraft.setFlightNumber(uncreatedOrder.getFlightNumber());
		orderDraft.setDepartureTime(uncreatedOrder.getDepartureTimeInDateFormat());
		orderDraft.setResponse(orderForCreating.data);
		// Creating the order is disallowed whenever the server data is absent.
		orderDraft.setCanCreateOrder(orderForCreating.data != null && orderForCreating.data.canCreateOrder);
		orderDraft.setSelectedCrew(uncreatedOrder.getSelectedCrew());

		PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
		// Without payment options, the draft keeps whatever payment flags it already had.
		if (paymentOptions != null) {
			orderDraft.setUseCash(paymentOptions.useCash());
			orderDraft.setUseCashless(paymentOptions.useCashless());
			orderDraft.setUseCard(paymentOptions.useCard());
			orderDraft.setCardPayment(paymentOptions.getUseCard());
			orderDraft.setUseBonus(paymentOptions.useBonus());
		}

		orderDraft.setOrderId(GarlaVexManager.getInstance().getSelectedVtmKey());
		return orderDraft;
	}

	/**
	 * Возвращает признак того, что у переданных заказов отличаются координаты точек маршрута.
	 * Метод учитывает порядок указанных точек на маршруте.
	 *
	 * @param oldOrder Старый заказ, содержащий адреса до редактирования
	 * @param newOrder Изменённый заказ, содержащий адреса после редактирования
	 * @return true - если заказы отличаются, false - в противном случае
	 */
	public static boolean hasCoordinateChanges(CreatedOrder oldOrder, CreatedOrder newOrder) {
		if (oldOrder == null || newOrder == null) {
			return false;
		}

		final List<AddressAfterCreating> oldAddresses = oldOrder.getAddresses();
		final List<AddressAfterCreating> newAddresses = newOrder.getAddresses();

		// Two null lists mean no change, while null against any list (even an empty one) counts as
		// a change.
		if (oldAddresses == null && newAddresses == null) {
			return false;
		}

		if (oldAddresses == null && newAddresses != null) {
			return true;
		}

		if (newAddresses == null && oldAddresses != null) {
			return true;
		}

		if (oldAddresses.size() != newAddresses.size()) {
			return true;
		}

		int addressCount = newAddresses.size();
		for (int i = 0; i < addressCount; ++i) {
			AddressAfterCreating oldAddress = oldAddresses.get(i);
			AddressAfterCreating newAddress = newAddresses.get(i);
			// A position where either address is null or lacks coordinates is skipped, so it never
			// counts as a change.
			if (oldAddress == null || newAddress == null) {
				continue;
			}

			if (!oldAddress.withCoordinates() || !newAddress.withCoordinates()) {
				continue;
			}

			// Rounding to 6 decimals ignores smaller differences; for example, 55.7558261 and
			// 55.7558259 both round to 55.755826.
			final double oldLatitude = NumberUtils.roundTo(oldAddress.getLatitude(), 6);
			final double oldLongitude = NumberUtils.roundTo(oldAddress.getLongitude(), 6);
			final double newLatitude = NumberUtils.roundTo(newAddress.getLatitude(), 6);
			final double newLongitude = NumberUtils.roundTo(newAddress.getLongitude(), 6);

			final int latitudeDiff = Double.compare(oldLatitude, newLatitude);
			final int longitudeDiff = Double.compare(oldLongitude, newLongitude);

			if (latitudeDiff != 0 || longitudeDiff != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Возвращает признак того, что у переданных заказов отличаются адреса маршрута
	 *
	 * @param oldOrder Старый заказ с адресами до редактирования
	 * @param newOrder Изменённый заказ с адресами после редактирования
	 * @return true - если заказы отличаются, false - в противном случае
	 */
	public static boolean hasAddressChanges(CreatedOrder oldOrder, CreatedOrder newOrder) {
		if (oldOrder == null || newOrder == null) {
			return false;
		}

		final List<AddressAfterCreating> oldAddresses = oldOrder.getAddresses();
		final List<AddressAfterCreating> newAddresses = newOrder.getAddresses();

		// && binds tighter than ||. Two empty lists fall through to the size check and are
		// reported as unchanged.
		if ((oldAddresses == null || oldAddresses.isEmpty() && newAddresses != null && !newAddresses.isEmpty())
				|| (newAddresses == null || newAddresses.isEmpty() && !oldAddresses.isEmpty())) {
			// Считаем, что изменения есть, если один из списков адресов отсутствует
			// или пуст только один из них
			return true;
		}

		int addressCount = oldAddresses.size();
		if (newAddresses.size() != addressCount) {
			return true;
		}

		for (int i = 0; i < addressCount; ++i) {
			AddressAfterCreating oldAddress = oldAddresses.get(i);
			AddressAfterCreating newAddress = newAddresses.get(i);

			// Pairs with a null on either side are skipped, and the tolerance is decided by
			// approximatelyEquals.
			if (oldAddress != null
					&& newAddress != null
					&& !oldAddress.approximatelyEquals(newAddress)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Возвращает признак того, что переданные маршруты отличаются.
	 * Если маршрут развёрнут в обратном направлении, точки сравниваются в обратном порядке.
	 */
	public static boolean hasRouteChanges(MapGeoPosition[] oldPoints, MapGeoPosition[] newPoints) {
		// A null on either side is reported as no change.
		if (oldPoints == null || newPoints == null) {
			return false;
		}

		final int pointCount = oldPoints.length;
		if (newPoints.length != pointCount) {
			return true;
		}
		if (pointCount == 0) {
			return false;
		}

		MapGeoPosition oldFirst = oldPoints[0];
		MapGeoPosition newFirst = newPoints[0];
		int lastIndex = pointCount - 1;
		MapGeoPosition oldLast = oldPoints[lastIndex];
		MapGeoPosition newLast = newPoints[lastIndex];

		// Первая и последняя точки поменялись местами
		if (!oldFirst.equals(newFirst)
				&& !oldLast.equals(newLast)
				&& oldFirst.equals(newLast)
				&& oldLast.equals(newFirst)) {
			for (int i = 0; i < pointCount; i++) {
				if (!oldPoints[i].equals(newPoints[lastIndex - i])) {
					return true;
				}
			}
		} else {
			for (int i = 0; i < pointCount; i++) {
				if (!oldPoints[i].equals(newPoints[i])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Валидация предварительных заказов с учетом времени на формирование.
	 * Переданная дата, увеличенная на заданное число минут, должна быть позже текущей.
	 *
	 * @param departureTime Дата бронирования.
	 * @return Признак валидности даты бронирования.
	 */
	public static boolean isDepartureTimeValid(String departureTime) {
		// An empty departure time means an immediate order, which is always valid.
		if (TextUtils.isEmpty(departureTime)) {
			return true;
		}

		// The minimum pre-order minutes are used as a margin, and 0 disables the check.
		final int crewBusy = OrderController.getInstance().getMinPreOrderMinutes();
		if (crewBusy == 0) {
			return true;
		}

		// For example, with a departure at 12:00 and a margin of 30, the time is valid only if the
		// adjusted current time is before 12:30.
		final Calendar departureTimeDate = DateUtils2.parseIsoDateTime(departureTime);
		departureTimeDate.add(Calendar.MINUTE, crewBusy);

		final Calendar currentTimeDate = Calendar.getInstance();
		// The current time is shifted by the DepartureTimeManager hour offset before the
		// comparison.
		currentTimeDate.setTime(
				DepartureTimeManager.getInstance().addOffsetHours(new Date()));

		return currentTimeDate.before(departureTimeDate);
	}
}
