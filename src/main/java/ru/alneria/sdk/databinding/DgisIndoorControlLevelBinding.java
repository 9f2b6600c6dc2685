/*
 * Binds a FrameLayout root holding a mark ImageView and a TextView. bind checks the mark first and
 * the text second, and the first null lookup ends bind with a NullPointerException naming that id.
 * The root is cast to FrameLayout only after both children are found.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisIndoorControlLevelBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView dgisIndoorControlLevelMark;

  @NonNull
  public final TextView dgisIndoorControlLevelTextView;

  @NonNull
  public static DgisIndoorControlLevelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisIndoorControlLevelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dgis_indoor_control_level, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisIndoorControlLevelBinding bind(@NonNull View rootView) {
    int id;
    // In this labeled block, a break skips the constructor and lands on the throw after the block.
    missingId: {
      id = R.id.dgisIndoorControlLevelMark;
      ImageView dgisIndoorControlLevelMark = (ImageView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisIndoorControlLevelMark == null) {
        break missingId;
      }

      // Reached only when the mark lookup returned non-null.
      id = R.id.dgisIndoorControlLevelTextView;
      TextView dgisIndoorControlLevelTextView = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisIndoorControlLevelTextView == null) {
        break missingId;
      }

      // A root of another type passes both lookups and then fails here with ClassCastException.
      return new DgisIndoorControlLevelBinding((FrameLayout) rootView, dgisIndoorControlLevelMark, dgisIndoorControlLevelTextView);
    }
    // With R.id.dgisIndoorControlLevelTextView as the failing id, the message is the fixed prefix
    // followed by that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private DgisIndoorControlLevelBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView dgisIndoorControlLevelMark,
      @NonNull TextView dgisIndoorControlLevelTextView) {
    this.rootView = rootView;
    this.dgisIndoorControlLevelMark = dgisIndoorControlLevelMark;
    this.dgisIndoorControlLevelTextView = dgisIndoorControlLevelTextView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
