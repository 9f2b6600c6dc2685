/*
 * Binds the zoom control, two ImageButtons for zooming in and out under a LinearLayout root from
 * dgis_zoom_control. inflate builds the tree, and bind finds the zoom-in button and then the
 * zoom-out button. It builds the binding only when both exist and otherwise throws with the
 * missing one's resource name.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisZoomControlBinding {

  private final @NonNull LinearLayout rootView;

  public final @NonNull ImageButton dgisZoomIn;

  public final @NonNull ImageButton dgisZoomOut;

  private DgisZoomControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton dgisZoomIn, @NonNull ImageButton dgisZoomOut) {
    this.rootView = rootView;
    this.dgisZoomIn = dgisZoomIn;
    this.dgisZoomOut = dgisZoomOut;
  }

  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull DgisZoomControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull DgisZoomControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. Attaching happens in the addView below, which fails on a null parent.
    View root = inflater.inflate(R.layout.dgis_zoom_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull DgisZoomControlBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error below.
    int id;
    // If both buttons are absent, only dgis_zoom_in is named, because it is looked up first.
    missingId: {
      id = R.id.dgis_zoom_in;
      ImageButton dgisZoomIn = (ImageButton) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisZoomIn == null) {
        break missingId;
      }

      id = R.id.dgis_zoom_out;
      ImageButton dgisZoomOut = (ImageButton) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisZoomOut == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after both lookups succeed.
      return new DgisZoomControlBinding((LinearLayout) rootView, dgisZoomIn, dgisZoomOut);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
