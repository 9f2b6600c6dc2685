/*
 * Describes the crew assigned to an order in an order-state reply: position, car, driver contact
 * and identity, partner info, rating and minutes value, filled by Gson and exposed through getters
 * and setters. Two accessors add logic: getPlatformCrewId turns a missing id into an empty string,
 * and withCoordinates reports whether a usable position was received.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class CrewInfoForState {

  @SerializedName("lat")
  private double lat;

  @SerializedName("lon")
  private double lon;

  @SerializedName("car_color")
  private String carColor;

  @SerializedName("car_model")
  private String carModel;

  @SerializedName("car_mark")
  private String carMark;

  @SerializedName("car_number")
  private String carNumber;

  @SerializedName("driver_phone")
  private String driverPhone;

  @SerializedName("driver_name")
  private String driverName;

  @SerializedName("platform_crew_id")
  private String platformCrewId;

  @SerializedName("partner_info")
  private String partnerInfo;

  @SerializedName("driver_info")
  private String driverInfo;

  @SerializedName("source_time_min")
  private int sourceTimeMin;

  @SerializedName("rating")
  private float rating;

  @SerializedName("driver_id")
  private int driverId;

  /**
   * crew_id is read as a long while driver_id is an int, so crew ids beyond int range still parse.
   */
  @SerializedName("crew_id")
  private long crewId;

  @SerializedName("favourite_kind")
  private String favouriteKind;

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public double getLon() {
    return lon;
  }

  public void setLon(double lon) {
    this.lon = lon;
  }

  public String getCarColor() {
    return carColor;
  }

  public void setCarColor(String carColor) {
    this.carColor = carColor;
  }

  public String getCarModel() {
    return carModel;
  }

  public void setCarModel(String carModel) {
    this.carModel = carModel;
  }

  public String getCarMark() {
    return carMark;
  }

  public void setCarMark(String carMark) {
    this.carMark = carMark;
  }

  public String getCarNumber() {
    return carNumber;
  }

  public void setCarNumber(String carNumber) {
    this.carNumber = carNumber;
  }

  public String getDriverPhone() {
    return driverPhone;
  }

  public void setDriverPhone(String driverPhone) {
    this.driverPhone = driverPhone;
  }

  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  /**
   * Backed by the null check, so callers can compare or concatenate without guarding; an absent
   * platform_crew_id yields "".
   */
  @NonNull
  public String getPlatformCrewId() {
    return platformCrewId == null ? "" : platformCrewId;
  }

  public void setPlatformCrewId(String platformCrewId) {
    this.platformCrewId = platformCrewId;
  }

  public String getPartnerInfo() {
    return partnerInfo;
  }

  public void setPartnerInfo(String partnerInfo) {
    this.partnerInfo = partnerInfo;
  }

  public String getDriverInfo() {
    return driverInfo;
  }

  public void setDriverInfo(String driverInfo) {
    this.driverInfo = driverInfo;
  }

  public int getSourceTimeMin() {
    return sourceTimeMin;
  }

  public void setSourceTimeMin(int sourceTimeMin) {
    this.sourceTimeMin = sourceTimeMin;
  }

  public float getRating() {
    return rating;
  }

  public void setRating(float rating) {
    this.rating = rating;
  }

  public int getDriverId() {
    return driverId;
  }

  public void setDriverId(int driverId) {
    this.driverId = driverId;
  }

  public long getCrewId() {
    return crewId;
  }

  public void setCrewId(long crewId) {
    this.crewId = crewId;
  }

  public String getFavouriteKind() {
    return favouriteKind;
  }

  public void setFavouriteKind(String favouriteKind) {
    this.favouriteKind = favouriteKind;
  }

  /**
   * Treats 0 as no coordinate, since a missing lat or lon key leaves the double at 0. Both must be
   * non-zero: lat 10.5, lon 20.25 gives true, while lat 10.5, lon 0 gives false, so a position
   * lying exactly on either zero line also counts as having no coordinates.
   */
  public boolean withCoordinates() {
    return lat != 0d && lon != 0d;
  }

}
