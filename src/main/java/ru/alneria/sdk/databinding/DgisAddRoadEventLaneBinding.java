/*
 * Wraps a layout whose root is a bare ImageView and which exposes no child fields, so callers
 * reach the image only through getRoot. DgisAddRoadEventCardBinding builds three of these from
 * lane views already inside its card rather than inflating new ones.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.alneria.sdk.R;

public final class DgisAddRoadEventLaneBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public static DgisAddRoadEventLaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisAddRoadEventLaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dgis_add_road_event_lane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisAddRoadEventLaneBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an ImageView, including a lane view bound from the card, fails here with
    // ClassCastException.
    return new DgisAddRoadEventLaneBinding((ImageView) rootView);
  }

  private DgisAddRoadEventLaneBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public ImageView getRoot() {
    return rootView;
  }
}
