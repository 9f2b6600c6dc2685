/*
 * Holds the editable state of an order draft, filled field by field through its setters;
 * OrderUtils.fillOrderDraft copies a draft order, the selected crew group and requirements, and
 * the payment options into it. isEmpty reports whether any of the core fields has been set yet.
 * The six error checks read errorSource from the stored creation response. A draft with no
 * response set reports no error of any kind.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

import java.util.Date;
import java.util.List;

/**
 * Класс для обновления и хранения черновика заказа.
 */
public class OrderDraft {

	/**
	 * Starts at the moment the draft is constructed, and the setter swaps null for the current
	 * time, so this field is never null.
	 */
	private Date departureTime = new Date();
	/**
	 * Raw list; fillOrderDraft stores copies of AddressBeforeCreating here, and an empty list when
	 * the draft order has no addresses.
	 */
	private List addresses;
	/**
	 * fillOrderDraft stores copied Requirement objects for the selected crew type here, or null
	 * when that type has none.
	 */
	private List crewTypes;
	/**
	 * Creation-check result; the is...Error methods read its errorSource, and isEmpty counts it as
	 * set when it is non-null.
	 */
	private OrderForCreatingResponse.Data response;
	private String flightNumber;
	private String clientPhone;
	private String comment;
	private String phoneToDial;
	private CrewInfo selectedCrew;
	private String cardPayment;
	private String orderId;
	/**
	 * isEmpty treats 0 as "not chosen".
	 */
	private int crewGroupId;
	private boolean canCreateOrder;
	private boolean useCash;
	private boolean useCashless;
	private boolean useCard;
	private boolean useBonus;

	public void setDepartureTime(Date departureTime) {
		this.departureTime = departureTime != null ? departureTime : new Date();
	}

	public void setResponse(OrderForCreatingResponse.Data response) {
		this.response = response;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public void setPhoneToDial(String phoneToDial) {
		this.phoneToDial = phoneToDial;
	}

	public void setCrewTypes(List crewTypes) {
		this.crewTypes = crewTypes;
	}

	public void setCardPayment(String cardPayment) {
		this.cardPayment = cardPayment;
	}

	public void setSelectedCrew(CrewInfo selectedCrew) {
		this.selectedCrew = selectedCrew;
	}

	public void setUseBonus(boolean useBonus) {
		this.useBonus = useBonus;
	}

	public void setUseCash(boolean useCash) {
		this.useCash = useCash;
	}

	public void setUseCashless(boolean useCashless) {
		this.useCashless = useCashless;
	}

	public void setUseCard(boolean useCard) {
		this.useCard = useCard;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public List getAddresses() {
		return addresses;
	}

	public String getClientPhone() {
		return clientPhone;
	}

	public String getComment() {
		return comment;
	}

	public int getCrewGroupId() {
		return crewGroupId;
	}

	public Date getDepartureTime() {
		return departureTime;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public String getPhoneToDial() {
		return phoneToDial;
	}

	public List getCrewTypes() {
		return crewTypes;
	}

	public CrewInfo getSelectedCrew() {
		return selectedCrew;
	}

	public String getOrderId() {
		return orderId;
	}

	public boolean canCreateOrder() {
		return canCreateOrder;
	}

	/**
	 * departureTime, selectedCrew, cardPayment and canCreateOrder are not checked, so a draft
	 * where only setSelectedCrew(crew) was called still reports true.
	 */
	public boolean isEmpty() {
		return clientPhone == null &&
				orderId == null &&
				crewGroupId == 0 &&
				addresses == null &&
				comment == null &&
				phoneToDial == null &&
				flightNumber == null &&
				crewTypes == null &&
				response == null &&
				!useCash &&
				!useCashless &&
				!useBonus &&
				!useCard;
	}

	public boolean isUseBonus() {
		return useBonus;
	}

	public boolean isUseCash() {
		return useCash;
	}

	public boolean isUseCashless() {
		return useCashless;
	}

	public boolean isUseCard() {
		return useCard;
	}

	/**
	 * Each error check returns false while response is null, and at most one returns true because
	 * errorSource holds a single value.
	 */
	public boolean isAttributesError() {
		return response != null &&
				response.errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
	}

	public boolean isClientError() {
		return response != null &&
				response.errorSource == OrderForCreatingResponse.ErrorSource.CLIENT;
	}

	public boolean isCrewGroupError() {
		return response != null &&
				response.errorSource == OrderForCreatingResponse.ErrorSource.CREW_GROUP;
	}

	public boolean isDestinationAddressError() {
		return response != null &&
				response.errorSource == OrderForCreatingResponse.ErrorSource.DESTINATION_ADDRESS;
	}

	public boolean isSourceAddressError() {
		return response != null &&
				response.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_ADDRESS;
	}

	public boolean isSourceTimeError() {
		return response != null &&
				response.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_TIME;
	}

	public void setAddresses(List addresses) {
		this.addresses = addresses;
	}

	public void setCanCreateOrder(boolean canCreateOrder) {
		this.canCreateOrder = canCreateOrder;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCrewGroupId(int crewGroupId) {
		this.crewGroupId = crewGroupId;
	}
}
