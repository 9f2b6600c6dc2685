/*
 * Binds a ConstraintLayout root holding a ScrollView, a LinearLayout levels container and top and
 * bottom fade views. The root itself is exposed twice, as getRoot and as dgisIndoorControl. bind
 * resolves the four children by id in a fixed order. If any lookup returns null, it throws a
 * NullPointerException with the failing resource name.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisIndoorControlBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same object as rootView; bind assigns it from the root instead of looking it up by
   * id.
   */
  @NonNull
  public final ConstraintLayout dgisIndoorControl;

  @NonNull
  public final View dgisIndoorControlBottomFade;

  @NonNull
  public final LinearLayout dgisIndoorControlLevelsContainer;

  @NonNull
  public final ScrollView dgisIndoorControlScrollView;

  @NonNull
  public final View dgisIndoorControlTopFade;

  @NonNull
  public static DgisIndoorControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisIndoorControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dgis_indoor_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisIndoorControlBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      ConstraintLayout dgisIndoorControl = (ConstraintLayout) rootView;

      // The root needs no id and cannot fail the null test, so id is first assigned here. Every
      // break below still follows an assignment, which the code after the block depends on.
      id = R.id.dgisIndoorControlBottomFade;
      View dgisIndoorControlBottomFade = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisIndoorControlBottomFade == null) {
        break missingId;
      }

      id = R.id.dgisIndoorControlLevelsContainer;
      LinearLayout dgisIndoorControlLevelsContainer = (LinearLayout) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisIndoorControlLevelsContainer == null) {
        break missingId;
      }

      id = R.id.dgisIndoorControlScrollView;
      ScrollView dgisIndoorControlScrollView = (ScrollView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisIndoorControlScrollView == null) {
        break missingId;
      }

      id = R.id.dgisIndoorControlTopFade;
      View dgisIndoorControlTopFade = ChildViewFinder.findChildViewById(rootView, id);
      if (dgisIndoorControlTopFade == null) {
        break missingId;
      }

      // rootView is cast a second time here; both casts yield the same reference, stored in
      // rootView and dgisIndoorControl.
      return new DgisIndoorControlBinding((ConstraintLayout) rootView, dgisIndoorControl, dgisIndoorControlBottomFade, dgisIndoorControlLevelsContainer, dgisIndoorControlScrollView, dgisIndoorControlTopFade);
    }
    // Reached only through a break. For example, a null top-fade lookup leaves id equal to
    // R.id.dgisIndoorControlTopFade, whose name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private DgisIndoorControlBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout dgisIndoorControl, @NonNull View dgisIndoorControlBottomFade,
      @NonNull LinearLayout dgisIndoorControlLevelsContainer,
      @NonNull ScrollView dgisIndoorControlScrollView, @NonNull View dgisIndoorControlTopFade) {
    this.rootView = rootView;
    this.dgisIndoorControl = dgisIndoorControl;
    this.dgisIndoorControlBottomFade = dgisIndoorControlBottomFade;
    this.dgisIndoorControlLevelsContainer = dgisIndoorControlLevelsContainer;
    this.dgisIndoorControlScrollView = dgisIndoorControlScrollView;
    this.dgisIndoorControlTopFade = dgisIndoorControlTopFade;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
