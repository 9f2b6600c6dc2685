/*
 * Builds the JSON body for creating an order, serialized by Gson through the @SerializedName keys.
 * The constructor copies time, comment, flight number and passenger from an UncreatedOrder and
 * normalizes its addresses. It also pulls the selected vtm key, the current client id and the
 * preliminary cost from app-wide singletons, so those must hold their values before construction.
 * Payment, crew, partner, promo and auction fields keep their defaults until the matching setters
 * fill them after construction; the nested AutoPaymentForCreating carries card, currency and
 * payment system.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.departure.DepartureTimeManager;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.List;

import app.client.ClientInfoRepository;

import app.order.OrderController;

@Keep
public class OrderForCreatingRequest {

  @SerializedName("crew_group")
  private int crewGroup;

  @SerializedName("source_time")
  private String sourceTime;

  @SerializedName("source_time_is_now")
  private boolean sourceTimeIsNow;

  @SerializedName("comment")
  private String comment;

  @SerializedName("phone_to_dial")
  private String phoneToDial;

  @SerializedName("vtm_key")
  private String vtmKey;

  @SerializedName("flight_number")
  private String flightNumber;

  @SerializedName("partner_id")
  private String partnerId;

  @SerializedName("partner_internal_code")
  private String partnerInternalCode;

  @SerializedName("referral_code")
  private String referralCode;

  @SerializedName("promo_code")
  private String promoCode;

  @SerializedName("cashless")
  private boolean cashless;

  @SerializedName("client_id")
  private int clientId;

  @SerializedName("crew_id")
  private int crewId;

  @SerializedName("passenger")
  private String passenger;

  /**
   * Starts empty and is filled in the constructor's loop order, so the first entry is the first
   * non-null address of the order.
   */
  @SerializedName("addresses")
  private List<AddressAfterCreating> addresses = new ArrayList<>();

  @SerializedName("preliminary_cost")
  private double preliminaryCost;

  /**
   * The boxed Boolean and Double fields stay null unless their setters are called; Gson omits null
   * fields by default, so their keys are then absent from the body.
   */
  @SerializedName("is_auction")
  private Boolean auction;

  @SerializedName("auction_cost")
  private Double auctionCost;

  @SerializedName("can_be_combined")
  private Boolean canBeCombined;

  @SerializedName("auto_payment")
  private AutoPaymentForCreating autoPayment;

  @SerializedName("client_use_bonus")
  private boolean clientUseBonus;

  @SerializedName("bonus_sum")
  private Double bonusSum;

  @SerializedName("client_use_bank_card")
  private boolean clientUseBankCard;

  /**
   * Defaults to true, so the key is sent as true unless setNeedCustomValidate(false) is called.
   */
  @SerializedName("need_custom_validate")
  private boolean needCustomValidate = true;

  public OrderForCreatingRequest(@NonNull UncreatedOrder uncreatedOrder) {

    this.sourceTime = getCorrectedDateTimeForPreOrder(uncreatedOrder);
    this.sourceTimeIsNow = uncreatedOrder.isDepartureTimeNow();
    this.comment = uncreatedOrder.getComment();
    // i counts only non-null addresses, so with [null, A, B] A is treated as the first point and
    // keeps its entrance, apartment and comment, while B has them cleared.
    int i = 0;
    for (AddressBeforeCreating source : uncreatedOrder.getAddresses()) {
      if (source != null) {
        // POI is cleared on every non-null address before conversion; these setters act on the
        // very objects that getAddresses() returned.
        source.setPoi(null);
        if (i > 0) {
          source.setEntranceNumber(null);
          source.setApartmentNumber(null);
          source.setComment(null);
        }
        // заменяем повторяющиеся звёздочки в адресе одной
        if (source.getTmAddress() != null && source.getTmAddress().contains("**")) {
          // Example: "a***b**c" becomes "a*b*c"; the contains check skips the regex when no run of
          // two or more asterisks exists.
          source.setTmAddress(source.getTmAddress().replaceAll("\\*{2,}", "*"));
        }
        AddressAfterCreating address = new AddressAfterCreating(source, true);
        // The same collapse is repeated on the converted address, so its tmAddress has no asterisk
        // runs whatever the AddressAfterCreating constructor derived from the source.
        if (address.getTmAddress() != null && address.getTmAddress().contains("**")) {
          address.setTmAddress(address.getTmAddress().replaceAll("\\*{2,}", "*"));
        }
        addresses.add(address);
        i++;
      }
    }
    // The key is whatever GarlaVexManager has selected at construction time; it is not read from
    // the order.
    vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

    flightNumber = uncreatedOrder.getFlightNumber();

    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    // Falls back to 0 when the repository has no current client.
    clientId = clientInfo != null ? clientInfo.getId() : 0;

    OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
    // Without preliminary info the cost stays at 0.0.
    if (preliminaryInfo != null) {
      preliminaryCost = preliminaryInfo.getCostForSelectedCrewGroup().getCost();
    }

    // A null or empty name leaves passenger null, so the key is omitted rather than sent as an
    // empty string.
    if (uncreatedOrder.getPassengerName() != null && !uncreatedOrder.getPassengerName().isEmpty()) {
      this.passenger = uncreatedOrder.getPassengerName();
    }
  }

  /**
   * Delegates formatting to DepartureTimeManager, passing true as its flag; the returned string
   * becomes source_time.
   */
  private String getCorrectedDateTimeForPreOrder(UncreatedOrder uncreatedOrder) {
    return DepartureTimeManager.getInstance().formatUncreatedOrderTime(uncreatedOrder, true);
  }

  public List<AddressAfterCreating> getAddresses() {
    return addresses;
  }

  public AutoPaymentForCreating getAutoPayment() {
    return autoPayment;
  }

  public int getClientId() {
    return clientId;
  }

  public String getComment() {
    return comment;
  }

  public int getCrewGroup() {
    return crewGroup;
  }

  public int getCrewId() {
    return crewId;
  }

  public String getPartnerId() {
    return partnerId;
  }

  public String getPartnerInternalCode() {
    return partnerInternalCode;
  }

  public String getPhoneToDial() {
    return phoneToDial;
  }

  public double getPreliminaryCost() {
    return preliminaryCost;
  }

  public String getPromoCode() {
    return promoCode;
  }

  public String getReferralCode() {
    return referralCode;
  }

  public String getSourceTime() {
    return sourceTime;
  }

  public String getVtmKey() {
    return vtmKey;
  }

  public boolean isCashless() {
    return cashless;
  }

  public boolean isClientUseBankCard() {
    return clientUseBankCard;
  }

  public boolean isClientUseBonus() {
    return clientUseBonus;
  }

  public boolean isSourceTimeIsNow() {
    return sourceTimeIsNow;
  }

  public void setAddresses(List<AddressAfterCreating> addresses) {
    this.addresses = addresses;
  }

  public void setAuction(Boolean auction) {
    this.auction = auction;
  }

  public void setAuctionCost(Double auctionCost) {
    this.auctionCost = auctionCost;
  }

  public void setAutoPayment(AutoPaymentForCreating autoPayment) {
    this.autoPayment = autoPayment;
  }

  public void setBonusSum(Double bonusSum) {
    this.bonusSum = bonusSum;
  }

  public void setCanBeCombined(Boolean canBeCombined) {
    this.canBeCombined = canBeCombined;
  }

  public void setCashless(boolean cashless) {
    this.cashless = cashless;
  }

  public void setClientUseBankCard(boolean clientUseBankCard) {
    this.clientUseBankCard = clientUseBankCard;
  }

  public void setClientUseBonus(boolean clientUseBonus) {
    this.clientUseBonus = clientUseBonus;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setCrewGroup(int crewGroup) {
    this.crewGroup = crewGroup;
  }

  public void setCrewId(int crewId) {
    this.crewId = crewId;
  }

  public void setNeedCustomValidate(boolean needCustomValidate) {
    this.needCustomValidate = needCustomValidate;
  }

  public void setPartnerId(String partnerId) {
    this.partnerId = partnerId;
  }

  public void setPartnerInternalCode(String partnerInternalCode) {
    this.partnerInternalCode = partnerInternalCode;
  }

  public void setPhoneToDial(String phoneToDial) {
    this.phoneToDial = phoneToDial;
  }

  public void setPromoCode(String promoCode) {
    this.promoCode = promoCode;
  }

  public void setReferralCode(String referralCode) {
    this.referralCode = referralCode;
  }


  /**
   * Auto-payment block of the request; its three fields are final and set only by the constructor.
   */
  @Keep
  public static class AutoPaymentForCreating {

    @SerializedName("card_id")
    private final String CARD_ID;

    @SerializedName("currency")
    private final String CURRENCY;

    @SerializedName("pay_system")
    private final String PAY_SYSTEM;

    /**
     * Values offered for paymentSystem; as static fields they are not serialized by Gson.
     */
    public static final String CARD = "card";
    public static final String QR = "qr";
    public static final String GPAY = "gpay";
    public static final String SBP_PAY = "sbp";
    public static final String SBER_PAY = "sber_pay";


    public AutoPaymentForCreating(String cardId, String currency, String paymentSystem) {
      this.CARD_ID = cardId;
      this.CURRENCY = currency;
      this.PAY_SYSTEM = paymentSystem;
    }


  }
}
