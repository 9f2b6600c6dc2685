/*
 * Carries the bill of an order-state reply as Gson fills it: the total, its split into cash,
 * cashless, bank-card and bonus sums, flags for which payment means the client used, and trip
 * distance and time. All fields are primitives with plain getters and setters, so a key missing
 * from the JSON leaves 0 or false rather than null, and callers cannot tell an absent sum from a
 * zero one.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class BillForState {

  @SerializedName("cash_sum")
  private double cashSum;

  @SerializedName("cashless_sum")
  private double cashlessSum;

  @SerializedName("bank_card_sum")
  private double bankCardSum;

  @SerializedName("bonus_sum")
  private double bonusSum;

  @SerializedName("client_use_bonus")
  private boolean clientUseBonus;

  @SerializedName("client_use_bank_card")
  private boolean clientUseBankCard;

  /**
   * Stored as sent; nothing here checks that the parts add up to this sum.
   */
  @SerializedName("sum")
  private double sum;

  @SerializedName("trip_distance")
  private double tripDistance;

  /**
   * Read into a long, so trip_time must arrive as a whole number, unlike trip_distance which is a
   * double.
   */
  @SerializedName("trip_time")
  private long tripTime;

  @SerializedName("cashless")
  private boolean cashless;

  public double getCashSum() {
    return cashSum;
  }

  public void setCashSum(double cashSum) {
    this.cashSum = cashSum;
  }

  public double getCashlessSum() {
    return cashlessSum;
  }

  public void setCashlessSum(double cashlessSum) {
    this.cashlessSum = cashlessSum;
  }

  public double getBankCardSum() {
    return bankCardSum;
  }

  public void setBankCardSum(double bankCardSum) {
    this.bankCardSum = bankCardSum;
  }

  public double getBonusSum() {
    return bonusSum;
  }

  public void setBonusSum(double bonusSum) {
    this.bonusSum = bonusSum;
  }

  public boolean isClientUseBonus() {
    return clientUseBonus;
  }

  public void setClientUseBonus(boolean clientUseBonus) {
    this.clientUseBonus = clientUseBonus;
  }

  public boolean isClientUseBankCard() {
    return clientUseBankCard;
  }

  public void setClientUseBankCard(boolean clientUseBankCard) {
    this.clientUseBankCard = clientUseBankCard;
  }

  public double getSum() {
    return sum;
  }

  public void setSum(double sum) {
    this.sum = sum;
  }

  public double getTripDistance() {
    return tripDistance;
  }

  public void setTripDistance(double tripDistance) {
    this.tripDistance = tripDistance;
  }

  public long getTripTime() {
    return tripTime;
  }

  public void setTripTime(long tripTime) {
    this.tripTime = tripTime;
  }

  public boolean isCashless() {
    return cashless;
  }

  public void setCashless(boolean cashless) {
    this.cashless = cashless;
  }

}
