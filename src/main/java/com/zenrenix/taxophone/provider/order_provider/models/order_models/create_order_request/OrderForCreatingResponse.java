/*
 * Models the server reply to order creation: an integer result code plus an optional data block.
 * Callers test the code through the predicate methods, each of which is false when code is null,
 * and read the order id, route suggestions or the incorrect-attribute message from data. The
 * nested exceptions let callers signal insufficient funds, a busy driver or an incorrect
 * attribute, the last optionally carrying the reply data.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

import app.util3.ArrayUtils;

@Keep
public class OrderForCreatingResponse {


  public static final int NO_RESPONSE = -1;
  private static final int ORDER_SUCCESSFULLY_CREATED = 0;
  private static final int INSUFFICIENT_DATA = 8;
  private static final int CREW_WITH_ID_NOT_FOUND = 106;
  public static final int CREW_IS_UNAVAILABLE = 112;
  public static final int INSUFFICIENT_FUNDS = 122;
  public static final int ATTR_INCORRECT_VALUE_ERROR_CODE = 135;
  public static final int NEGATIVE_BALANCE = 140;


  @SerializedName("code")
  public Integer code;

  @SerializedName("data")
  public Data data;

  /**
   * Returns null both when data is missing and when the server sent no order_id.
   */
  public Long getOrderId() {
    return data != null ? data.orderId : null;
  }

  public void setCode(Integer code) {
    this.code = code;
  }

  public boolean isAttemptToCreateWithInsufficientData() {
    return code != null && code.equals(INSUFFICIENT_DATA);
  }

  /**
   * This check and the ones for 117 and 121 compare against bare literals in the same null-safe
   * way as the named constants.
   */
  public boolean isClientInBlackList() {
    return code != null && code.equals(109);
  }

  public boolean isClientNotRegistered() {
    return code != null && code.equals(117);
  }

  public boolean isCrewUnavailable() {
    return code != null && code.equals(CREW_IS_UNAVAILABLE);
  }

  public boolean isCrewWithIdNotFound() {
    return code != null && code.equals(CREW_WITH_ID_NOT_FOUND);
  }

  public boolean isIncorrectAttrValue() {
    return code != null && code.equals(ATTR_INCORRECT_VALUE_ERROR_CODE);
  }

  public boolean isInsufficientFunds() {
    return code != null && code.equals(INSUFFICIENT_FUNDS);
  }

  public boolean isMobileAppNotAvailable() {
    return code != null && code.equals(121);
  }

  public boolean isNegativeBalance() {
    return code != null && code.equals(NEGATIVE_BALANCE);
  }

  public boolean isOrderSuccessfullyCreated() {
    return code != null && code.equals(ORDER_SUCCESSFULLY_CREATED);
  }

  /**
   * True only if all four hold: code 135, data present, route_info present and its suggestion list
   * not empty per ArrayUtils.isListEmpty. A 135 reply without suggestions makes
   * isIncorrectAttrValue true but this false. Short-circuit order keeps extractRouteInfo from
   * being called on null data.
   */
  public boolean isRouteSuggest() {
    return (code != null && code.equals(ATTR_INCORRECT_VALUE_ERROR_CODE)
        && this.data != null
        && Data.extractRouteInfo(this.data) != null
        && !ArrayUtils.isListEmpty(Data.extractRouteInfo(this.data).getRouteSuggests()));
  }

  /**
   * Never returns null: missing data or a missing message both give "".
   */
  public String getIncorrectAttrMessage() {
    return data != null ? data.message != null ? data.message : "" : "";
  }

  @Keep
  public static class Data {

    @SerializedName("order_id")
    public Long orderId;

    @SerializedName("route_info")
    private RouteInfo routeInfo;

    public RouteInfo getRouteInfo() {
      return routeInfo;
    }

    /**
     * Static accessor reading the private field directly; the caller must pass non-null data.
     */
    static RouteInfo extractRouteInfo(Data data) {
      return data.routeInfo;
    }

    @SerializedName("can_create_order")
    public boolean canCreateOrder;

    @SerializedName("incorrect_field")
    public ErrorSource errorSource;

    @SerializedName("message")
    public String message;
  }


  @Keep
  public enum ErrorSource {
    @SerializedName("SourceTime")
    SOURCE_TIME,

    @SerializedName("Attributes")
    ATTRIBUTES,

    @SerializedName("CrewGroup")
    CREW_GROUP,

    @SerializedName("Client")
    CLIENT,

    @SerializedName("SourceAddress")
    SOURCE_ADDRESS,

    @SerializedName("DestinationAddress")
    DESTINATION_ADDRESS
  }


  @Keep
  public final static class IncorrectAttrException extends Exception {
    /**
     * Stays null when the message-only constructor is used.
     */
    Data data = null;

    public IncorrectAttrException(String s) {
      super(s);
    }

    public IncorrectAttrException(String s, Data data) {
      super(s);
      this.data = data;
    }

    public Data getData() {
      return data;
    }
  }

  @Keep
  public final static class InsufficientFundsException extends Exception {
  }

  @Keep
  public final static class DriverBusyException extends Exception {
  }

}
