/*
 * Binds the traffic control: a button, a circle view, a progress bar and a text view under a
 * FrameLayout root from dgis_traffic_control. inflate builds the tree and bind looks up the four
 * children by id, throwing with the first missing one's resource name. The root is exposed twice,
 * through getRoot and through the dgisTrafficControl field, and both hold the same object.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisTrafficControlBinding {

  private final @NonNull FrameLayout rootView;

  /**
   * Not a child lookup: bind assigns the root view itself here, so this always equals getRoot().
   */
  public final @NonNull FrameLayout dgisTrafficControl;

  public final @NonNull ImageButton dgisTrafficControlButton;

  public final @NonNull View dgisTrafficControlCircle;

  public final @NonNull ProgressBar dgisTrafficControlLoadingIndicator;

  public final @NonNull TextView dgisTrafficControlText;

  private DgisTrafficControlBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout dgisTrafficControl, @NonNull ImageButton dgisTrafficControlButton,
      @NonNull View dgisTrafficControlCircle,
      @NonNull ProgressBar dgisTrafficControlLoadingIndicator,
      @NonNull TextView dgisTrafficControlText) {
    this.rootView = rootView;
    this.dgisTrafficControl = dgisTrafficControl;
    this.dgisTrafficControlButton = dgisTrafficControlButton;
    this.dgisTrafficControlCircle = dgisTrafficControlCircle;
    this.dgisTrafficControlLoadingIndicator = dgisTrafficControlLoadingIndicator;
    this.dgisTrafficControlText = dgisTrafficControlText;
  }

  public @NonNull FrameLayout getRoot() {
    return rootView;
  }

  public static @NonNull DgisTrafficControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull DgisTrafficControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, with the parent only supplying layout params. With attachToParent true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.dgis_traffic_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull DgisTrafficControlBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      // The root itself serves as the dgisTrafficControl view, so no lookup or null check is made
      // for it. This cast runs before any lookup, so a non-FrameLayout root throws
      // ClassCastException even when children are also missing.
      FrameLayout dgisTrafficControl = (FrameLayout) rootView;

      id = R.id.dgisTrafficControlButton;
      ImageButton dgisTrafficControlButton = (ImageButton) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisTrafficControlButton == null) {
        break missingId;
      }

      id = R.id.dgisTrafficControlCircle;
      // Kept as a plain View with no cast, so any widget type carrying this id is accepted.
      View dgisTrafficControlCircle = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisTrafficControlCircle == null) {
        break missingId;
      }

      id = R.id.dgisTrafficControlLoadingIndicator;
      ProgressBar dgisTrafficControlLoadingIndicator = (ProgressBar) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisTrafficControlLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.dgisTrafficControlText;
      TextView dgisTrafficControlText = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisTrafficControlText == null) {
        break missingId;
      }

      // Passes the same object twice, as rootView and as dgisTrafficControl.
      return new DgisTrafficControlBinding((FrameLayout) rootView, dgisTrafficControl,
          dgisTrafficControlButton, dgisTrafficControlCircle, dgisTrafficControlLoadingIndicator,
          dgisTrafficControlText);
    }
    // Example: a layout with the button and circle but no loading indicator reports
    // dgisTrafficControlLoadingIndicator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
