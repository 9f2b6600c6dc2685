/*
 * Binds a LinearLayout root holding a count TextView, an icon ImageView and a name TextView.
 * inflate creates and optionally attaches the tree, then bind resolves the three children by id in
 * the order count, icon, name. The first null result aborts bind with a NullPointerException whose
 * message carries that child's resource name.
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

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisRoadEventActionButtonBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dgisRoadEventActionCount;

  @NonNull
  public final ImageView dgisRoadEventActionIcon;

  @NonNull
  public final TextView dgisRoadEventActionName;

  /**
   * Inflates with no parent, so the root gets no parent-derived LayoutParams and is not attached.
   */
  @NonNull
  public static DgisRoadEventActionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisRoadEventActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dgis_road_event_action_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisRoadEventActionButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The count view is looked up first, so when several children are absent the error names the
      // count view.
      id = R.id.dgisRoadEventActionCount;
      TextView dgisRoadEventActionCount = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventActionCount == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventActionIcon;
      ImageView dgisRoadEventActionIcon = (ImageView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventActionIcon == null) {
        break missingId;
      }

      id = R.id.dgisRoadEventActionName;
      TextView dgisRoadEventActionName = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisRoadEventActionName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups pass; another root type
      // throws ClassCastException here.
      return new DgisRoadEventActionButtonBinding((LinearLayout) rootView, dgisRoadEventActionCount, dgisRoadEventActionIcon, dgisRoadEventActionName);
    }
    // id holds the last value assigned before the break, for example R.id.dgisRoadEventActionIcon
    // when only the icon lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private DgisRoadEventActionButtonBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dgisRoadEventActionCount, @NonNull ImageView dgisRoadEventActionIcon,
      @NonNull TextView dgisRoadEventActionName) {
    this.rootView = rootView;
    this.dgisRoadEventActionCount = dgisRoadEventActionCount;
    this.dgisRoadEventActionIcon = dgisRoadEventActionIcon;
    this.dgisRoadEventActionName = dgisRoadEventActionName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
