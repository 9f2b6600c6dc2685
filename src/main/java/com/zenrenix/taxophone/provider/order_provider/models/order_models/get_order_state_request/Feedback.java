/*
 * Holds a rating and review for an order, built locally from rating and comment or parsed from an
 * order-state reply, with optional attribute flags and photo entries. All three classes implement
 * Serializable, so a feedback can be passed on as one serialized object.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class Feedback implements Serializable {

  @SerializedName("rating")
  private int rating;

  /**
   * The JSON key is "text" while the field and its accessors use comment.
   */
  @SerializedName("text")
  private String comment;

  @Nullable
  @SerializedName("attributes")
  private List<Attributes> attributes;

  @Nullable
  @SerializedName("photos")
  private List<Photos> photos;

  /**
   * Leaves attributes and photos null, so getAttributes and getPhotos return null here, not empty
   * lists.
   */
  public Feedback(int rating, String comment) {
    this.rating = rating;
    this.comment = comment;
  }

  public Feedback(int rating, String comment, List<Attributes> attributes, @Nullable List<Photos> photos) {
    this.rating = rating;
    this.comment = comment;
    this.attributes = attributes;
    this.photos = photos;
  }

  public int getRating() {
    return rating;
  }

  public void setRating(int rating) {
    this.rating = rating;
  }

  public List<Attributes> getAttributes() {
    return attributes;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  @Nullable
  public List<Photos> getPhotos() {
    return photos;
  }

  @Keep
  public static class Attributes implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("bool_value")
    private boolean value;

    public int getId() {
      return id;
    }

  }

  /**
   * Each entry pairs a photo number with an available flag; with no setters, only Gson fills them.
   */
  @Keep
  public static class Photos implements Serializable {

    @SerializedName("number")
    private int number;

    @SerializedName("available")
    private boolean available;

    public int getNumber() {
      return number;
    }

    public boolean isAvailable() {
      return available;
    }

  }

}
