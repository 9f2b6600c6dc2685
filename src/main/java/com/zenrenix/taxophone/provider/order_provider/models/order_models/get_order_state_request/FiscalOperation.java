/*
 * Links a fiscal receipt URL to the kind of payment it covers, both parsed by Gson.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class FiscalOperation implements Serializable {

  @SerializedName("kind")
  private OperationKind kind;

  @SerializedName("url")
  private String url;

  public OperationKind getKind() {
    return kind;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Values are matched by their serialized names; Gson yields null for an unrecognized kind.
   */
  public enum OperationKind {

    @SerializedName("order_payment")
    ORDER_PAYMENT,

    @SerializedName("tips")
    TIPS,

    @SerializedName("cancel_order_penalty")
    CANCEL_ORDER_PENALTY

  }

}
