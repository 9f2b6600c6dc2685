/*
 * Binds the add-road-event card layout: a LinearLayout root holding a description EditText, three
 * lane views each wrapped in its own DgisAddRoadEventLaneBinding, two TextView labels, two
 * LinearLayout containers and a spacer. inflate creates the view tree and hands it to bind. bind
 * looks up each child by id in a fixed order and builds the binding only when every lookup returns
 * non-null. The first lookup returning null ends bind with a NullPointerException naming that
 * view's resource.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisAddRoadEventCardBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText dgisAddRoadEventCardDescription;

  /**
   * This is a nested binding rather than a raw view, so callers reach the lane's ImageView through
   * dgisAddRoadEventCardEventLane0.getRoot().
   */
  @NonNull
  public final DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane0;

  @NonNull
  public final DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane1;

  @NonNull
  public final DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane2;

  @NonNull
  public final TextView dgisAddRoadEventCardEventTypeText;

  @NonNull
  public final LinearLayout dgisAddRoadEventCardEventTypesContainer;

  @NonNull
  public final TextView dgisAddRoadEventCardLaneText;

  @NonNull
  public final LinearLayout dgisAddRoadEventCardLanesContainer;

  @NonNull
  public final View dgisAddRoadEventCardSpacer;

  @NonNull
  public static DgisAddRoadEventCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisAddRoadEventCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here. Attaching happens below via addView, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dgis_add_road_event_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisAddRoadEventCardBinding bind(@NonNull View rootView) {
    // Declared without a value. Java's definite-assignment check accepts the code after the block
    // only because each break follows an assignment, so that code sees the id of the lookup that
    // failed.
    int id;
    // Each lookup that returns null breaks out of this labeled block, skipping the constructor
    // call and falling through to the throw below. On success, bind returns from inside the block.
    missingId: {
      // id must be set before each lookup; if it were set after, a failure would report the
      // previous view's id.
      id = R.id.dgisAddRoadEventCardDescription;
      EditText dgisAddRoadEventCardDescription = (EditText) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardDescription == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardEventLane0;
      View dgisAddRoadEventCardEventLane0 = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardEventLane0 == null) {
        break missingId;
      }
      // DgisAddRoadEventLaneBinding.bind casts the lane view to ImageView, so a lane declared as
      // another view type fails with ClassCastException even though the lookup succeeded.
      DgisAddRoadEventLaneBinding binding_dgisAddRoadEventCardEventLane0 = DgisAddRoadEventLaneBinding.bind(dgisAddRoadEventCardEventLane0);

      id = R.id.dgisAddRoadEventCardEventLane1;
      View dgisAddRoadEventCardEventLane1 = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardEventLane1 == null) {
        break missingId;
      }
      DgisAddRoadEventLaneBinding binding_dgisAddRoadEventCardEventLane1 = DgisAddRoadEventLaneBinding.bind(dgisAddRoadEventCardEventLane1);

      id = R.id.dgisAddRoadEventCardEventLane2;
      View dgisAddRoadEventCardEventLane2 = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardEventLane2 == null) {
        break missingId;
      }
      DgisAddRoadEventLaneBinding binding_dgisAddRoadEventCardEventLane2 = DgisAddRoadEventLaneBinding.bind(dgisAddRoadEventCardEventLane2);

      id = R.id.dgisAddRoadEventCardEventTypeText;
      TextView dgisAddRoadEventCardEventTypeText = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardEventTypeText == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardEventTypesContainer;
      LinearLayout dgisAddRoadEventCardEventTypesContainer = (LinearLayout) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardEventTypesContainer == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardLaneText;
      TextView dgisAddRoadEventCardLaneText = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardLaneText == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardLanesContainer;
      LinearLayout dgisAddRoadEventCardLanesContainer = (LinearLayout) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardLanesContainer == null) {
        break missingId;
      }

      // For example, if only the spacer lookup returns null, id still equals
      // R.id.dgisAddRoadEventCardSpacer when the block is left, and that resource name ends the
      // exception message.
      id = R.id.dgisAddRoadEventCardSpacer;
      View dgisAddRoadEventCardSpacer = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisAddRoadEventCardSpacer == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayout raises ClassCastException
      // only after all nine child lookups pass.
      return new DgisAddRoadEventCardBinding((LinearLayout) rootView, dgisAddRoadEventCardDescription, binding_dgisAddRoadEventCardEventLane0, binding_dgisAddRoadEventCardEventLane1, binding_dgisAddRoadEventCardEventLane2, dgisAddRoadEventCardEventTypeText, dgisAddRoadEventCardEventTypesContainer, dgisAddRoadEventCardLaneText, dgisAddRoadEventCardLanesContainer, dgisAddRoadEventCardSpacer);
    }
    // getResourceName turns the numeric id into its full resource name, and it throws
    // Resources.NotFoundException if the id has no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private DgisAddRoadEventCardBinding(@NonNull LinearLayout rootView,
      @NonNull EditText dgisAddRoadEventCardDescription,
      @NonNull DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane0,
      @NonNull DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane1,
      @NonNull DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane2,
      @NonNull TextView dgisAddRoadEventCardEventTypeText,
      @NonNull LinearLayout dgisAddRoadEventCardEventTypesContainer,
      @NonNull TextView dgisAddRoadEventCardLaneText,
      @NonNull LinearLayout dgisAddRoadEventCardLanesContainer,
      @NonNull View dgisAddRoadEventCardSpacer) {
    this.rootView = rootView;
    this.dgisAddRoadEventCardDescription = dgisAddRoadEventCardDescription;
    this.dgisAddRoadEventCardEventLane0 = dgisAddRoadEventCardEventLane0;
    this.dgisAddRoadEventCardEventLane1 = dgisAddRoadEventCardEventLane1;
    this.dgisAddRoadEventCardEventLane2 = dgisAddRoadEventCardEventLane2;
    this.dgisAddRoadEventCardEventTypeText = dgisAddRoadEventCardEventTypeText;
    this.dgisAddRoadEventCardEventTypesContainer = dgisAddRoadEventCardEventTypesContainer;
    this.dgisAddRoadEventCardLaneText = dgisAddRoadEventCardLaneText;
    this.dgisAddRoadEventCardLanesContainer = dgisAddRoadEventCardLanesContainer;
    this.dgisAddRoadEventCardSpacer = dgisAddRoadEventCardSpacer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
