/*
 * Binds a one-view layout whose root ImageView is also published as dgisAddRoadEventMarker, so the
 * field and getRoot hold the same object. Inflation funnels into bind, which does no id lookups,
 * only a null check and a cast.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.alneria.sdk.R;

public final class DgisAddRoadEventMarkerBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView dgisAddRoadEventMarker;

  @NonNull
  public static DgisAddRoadEventMarkerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisAddRoadEventMarkerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so inflation only borrows the parent's LayoutParams. With
    // attachToParent true, the parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.dgis_add_road_event_marker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisAddRoadEventMarkerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A null root is rejected just above with a NullPointerException naming rootView. A root that
    // is not an ImageView fails at this cast.
    ImageView dgisAddRoadEventMarker = (ImageView) rootView;

    return new DgisAddRoadEventMarkerBinding((ImageView) rootView, dgisAddRoadEventMarker);
  }

  private DgisAddRoadEventMarkerBinding(@NonNull ImageView rootView,
      @NonNull ImageView dgisAddRoadEventMarker) {
    this.rootView = rootView;
    this.dgisAddRoadEventMarker = dgisAddRoadEventMarker;
  }

  @NonNull
  public ImageView getRoot() {
    return rootView;
  }
}
