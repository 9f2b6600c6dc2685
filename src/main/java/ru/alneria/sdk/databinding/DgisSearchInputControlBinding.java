/*
 * Binds the search input control: an ImageView used as a cancel button and an EditText, under a
 * LinearLayout root from dgis_search_input_control. inflate builds the tree and calls bind. bind
 * checks the cancel view first, then the text field, and throws with the first missing id.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisSearchInputControlBinding {

  private final @NonNull LinearLayout rootView;

  public final @NonNull ImageView cancelButtonImageView;

  public final @NonNull EditText searchEditText;

  private DgisSearchInputControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView cancelButtonImageView, @NonNull EditText searchEditText) {
    this.rootView = rootView;
    this.cancelButtonImageView = cancelButtonImageView;
    this.searchEditText = searchEditText;
  }

  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull DgisSearchInputControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull DgisSearchInputControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false. A true attachToParent adds the view afterwards and then
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.dgis_search_input_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull DgisSearchInputControlBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error below.
    int id;
    // If both children are absent, only cancelButtonImageView is reported, because it is looked up
    // first.
    missingId: {
      id = R.id.cancelButtonImageView;
      ImageView cancelButtonImageView = (ImageView) ChildViewFinder.findChildViewById(rootView, id);
      if (cancelButtonImageView == null) {
        break missingId;
      }

      id = R.id.searchEditText;
      EditText searchEditText = (EditText) ChildViewFinder.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      // The root cast to LinearLayout comes last, so a wrong root type surfaces only when both
      // children exist.
      return new DgisSearchInputControlBinding((LinearLayout) rootView, cancelButtonImageView,
          searchEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
