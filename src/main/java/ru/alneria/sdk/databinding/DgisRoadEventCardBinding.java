/*
 * Holds typed references to the road event card's views, built from the dgis_road_event_card
 * layout. Both inflate overloads end in bind, which looks up ten children of the root by id in a
 * fixed order. It constructs the binding only once every lookup has returned non-null. The first
 * lookup that yields null ends the sequence, and the method throws with that view's resource name
 * instead. Callers reach the top-level view through getRoot and the children through the public
 * fields. All fields are final, so a binding never changes which views it points to.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisRoadEventCardBinding {

  /**
   * The same object that was passed to bind. It is held as a ConstraintLayout, so a layout whose
   * top element is another type fails with a ClassCastException in bind.
   */
  private final @NonNull ConstraintLayout rootView;

  public final @NonNull LinearLayout dgisRoadEventCardActions;

  public final @NonNull TextView dgisRoadEventCardDescription;

  public final @NonNull TextView dgisRoadEventCardLanes;

  public final @NonNull TextView dgisRoadEventCardName;

  public final @NonNull View dgisRoadEventCardPhotoBackground;

  public final @NonNull TextView dgisRoadEventCardSchedule;

  public final @NonNull LinearLayout dgisRoadEventCardTexts;

  public final @NonNull TextView dgisRoadEventCardTimestampAndUser;

  public final @NonNull ImageView dgisRoadEventPhoto;

  public final @NonNull ImageView dgisRoadEventPhotoIcon;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private DgisRoadEventCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout dgisRoadEventCardActions, @NonNull TextView dgisRoadEventCardDescription,
      @NonNull TextView dgisRoadEventCardLanes, @NonNull TextView dgisRoadEventCardName,
      @NonNull View dgisRoadEventCardPhotoBackground,
      @NonNull TextView dgisRoadEventCardSchedule, @NonNull LinearLayout dgisRoadEventCardTexts,
      @NonNull TextView dgisRoadEventCardTimestampAndUser, @NonNull ImageView dgisRoadEventPhoto,
      @NonNull ImageView dgisRoadEventPhotoIcon) {
    this.rootView = rootView;
    this.dgisRoadEventCardActions = dgisRoadEventCardActions;
    this.dgisRoadEventCardDescription = dgisRoadEventCardDescription;
    this.dgisRoadEventCardLanes = dgisRoadEventCardLanes;
    this.dgisRoadEventCardName = dgisRoadEventCardName;
    this.dgisRoadEventCardPhotoBackground = dgisRoadEventCardPhotoBackground;
    this.dgisRoadEventCardSchedule = dgisRoadEventCardSchedule;
    this.dgisRoadEventCardTexts = dgisRoadEventCardTexts;
    this.dgisRoadEventCardTimestampAndUser = dgisRoadEventCardTimestampAndUser;
    this.dgisRoadEventPhoto = dgisRoadEventPhoto;
    this.dgisRoadEventPhotoIcon = dgisRoadEventPhotoIcon;
  }

  public @NonNull ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root stays detached and its XML layout params are not resolved
   * against any container.
   */
  public static @NonNull DgisRoadEventCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull DgisRoadEventCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, so the returned view is the layout's own root and
    // not the parent. Passing the parent still lets its layout params apply, and attaching is done
    // by hand below.
    View root = inflater.inflate(R.layout.dgis_road_event_card, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing child throws while the root is already
    // attached to parent.
    return bind(root);
  }

  public static @NonNull DgisRoadEventCardBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error below.
    int id;
    // id always holds the id of the lookup under way, so after a break it names exactly the view
    // that was not found. Lookups run in the order below, so only the first absent view is
    // reported. For example, if both dgisRoadEventCardName and dgisRoadEventCardSchedule are
    // absent, the error names dgisRoadEventCardName.
    missingId: {
      id = R.id.dgisRoadEventCardActions;
      // Casting a null result is legal in Java, so a missing view reaches the null check. A view
      // of the wrong type under this id throws ClassCastException here instead.
      LinearLayout dgisRoadEventCardActions = (LinearLayout) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardActions == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventCardDescription;
      TextView dgisRoadEventCardDescription = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardDescription == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventCardLanes;
      TextView dgisRoadEventCardLanes = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardLanes == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventCardName;
      TextView dgisRoadEventCardName = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardName == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventCardPhotoBackground;
      // Kept as a plain View with no cast, so any widget type carrying this id is accepted.
      View dgisRoadEventCardPhotoBackground = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardPhotoBackground == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventCardSchedule;
      TextView dgisRoadEventCardSchedule = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardSchedule == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventCardTexts;
      LinearLayout dgisRoadEventCardTexts = (LinearLayout) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardTexts == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventCardTimestampAndUser;
      TextView dgisRoadEventCardTimestampAndUser = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventCardTimestampAndUser == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventPhoto;
      ImageView dgisRoadEventPhoto = (ImageView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventPhoto == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventPhotoIcon;
      ImageView dgisRoadEventPhotoIcon = (ImageView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventPhotoIcon == null) {
        break missingId;
      }

      // The root is cast only after all ten lookups succeed, so a wrong root type surfaces only
      // when every child exists.
      return new DgisRoadEventCardBinding((ConstraintLayout) rootView, dgisRoadEventCardActions,
          dgisRoadEventCardDescription, dgisRoadEventCardLanes, dgisRoadEventCardName,
          dgisRoadEventCardPhotoBackground, dgisRoadEventCardSchedule, dgisRoadEventCardTexts,
          dgisRoadEventCardTimestampAndUser, dgisRoadEventPhoto, dgisRoadEventPhotoIcon);
    }
    // getResourceName returns the package:type/entry form, so the message ends in the entry, for
    // example dgisRoadEventCardDescription. It throws Resources.NotFoundException itself if the id
    // is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
