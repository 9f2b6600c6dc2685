/*
 * Holds auto-payment state from an order-state reply: hold status and status as raw strings, and
 * the payment system mapped by Gson to OrdersHistoryItem.PaySystem.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

@Keep
public class AutoPaymentForState {

  @SerializedName("hold_status")
  private String holdStatus;
  @SerializedName("status")
  private String status;

  public String getHoldStatus() {
    return holdStatus;
  }

  public OrdersHistoryItem.PaySystem getPaySystem() {
    return paySystem;
  }

  /**
   * Has no setter, so only deserialization fills it.
   */
  @SerializedName("pay_system")
  private OrdersHistoryItem.PaySystem paySystem;

  public String getStatus() {
    return status;
  }

  public void setHoldStatus(String holdStatus) {
    this.holdStatus = holdStatus;
  }

  public void setStatus(String status) {
    this.status = status;
  }

}
