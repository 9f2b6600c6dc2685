/*
 * Binds a layout whose root ImageButton is the compass control itself, exposed as both dgisCompass
 * and getRoot. The inflate overloads and bind form one path: inflate, optionally attach, then cast
 * the root.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.alneria.sdk.R;

public final class DgisCompassControlBinding {
  @NonNull
  private final ImageButton rootView;

  @NonNull
  public final ImageButton dgisCompass;

  @NonNull
  public static DgisCompassControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisCompassControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false, so LayoutInflater returns the inflated root rather than the
    // parent, and that returned root is what bind needs.
    View root = inflater.inflate(R.layout.dgis_compass_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisCompassControlBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Casting the root is the whole binding; a root of another type throws ClassCastException.
    ImageButton dgisCompass = (ImageButton) rootView;

    return new DgisCompassControlBinding((ImageButton) rootView, dgisCompass);
  }

  private DgisCompassControlBinding(@NonNull ImageButton rootView,
      @NonNull ImageButton dgisCompass) {
    this.rootView = rootView;
    this.dgisCompass = dgisCompass;
  }

  @NonNull
  public ImageButton getRoot() {
    return rootView;
  }
}
