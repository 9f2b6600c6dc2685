/*
 * Binds a layout whose root ImageButton is the my-location control, so getRoot and dgisMyLocation
 * reference one view. inflate always inflates detached, attaches only on request, and finishes in
 * bind.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.alneria.sdk.R;

public final class DgisMyLocationControlBinding {
  @NonNull
  private final ImageButton rootView;

  @NonNull
  public final ImageButton dgisMyLocation;

  @NonNull
  public static DgisMyLocationControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisMyLocationControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the returned view is the inflated root. The parent, if given, shapes its
    // LayoutParams, and attachToParent true needs that parent to be non-null.
    View root = inflater.inflate(R.layout.dgis_my_location_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisMyLocationControlBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This is only a cast: a root that is not an ImageButton throws ClassCastException, and a null
    // root was already rejected above.
    ImageButton dgisMyLocation = (ImageButton) rootView;

    return new DgisMyLocationControlBinding((ImageButton) rootView, dgisMyLocation);
  }

  private DgisMyLocationControlBinding(@NonNull ImageButton rootView,
      @NonNull ImageButton dgisMyLocation) {
    this.rootView = rootView;
    this.dgisMyLocation = dgisMyLocation;
  }

  @NonNull
  public ImageButton getRoot() {
    return rootView;
  }
}
