/*
 * Holds a single-view layout whose root is itself the button TextView, so getRoot and the public
 * field return one object. Both inflate overloads end in bind, and the one-argument form inflates
 * with no parent and no attachment.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.alneria.sdk.R;

public final class DgisAddRoadEventButtonBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView dgisAddRoadEventButton;

  @NonNull
  public static DgisAddRoadEventButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisAddRoadEventButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent supply LayoutParams without attaching the
    // view. The view is added by hand afterwards, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dgis_add_road_event_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisAddRoadEventButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView fails this cast with ClassCastException.
    TextView dgisAddRoadEventButton = (TextView) rootView;

    return new DgisAddRoadEventButtonBinding((TextView) rootView, dgisAddRoadEventButton);
  }

  private DgisAddRoadEventButtonBinding(@NonNull TextView rootView,
      @NonNull TextView dgisAddRoadEventButton) {
    this.rootView = rootView;
    this.dgisAddRoadEventButton = dgisAddRoadEventButton;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }
}
