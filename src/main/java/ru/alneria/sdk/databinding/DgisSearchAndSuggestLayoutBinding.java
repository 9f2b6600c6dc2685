/*
 * Binds the search-and-suggest layout: a close button, the SDK's SearchInputView, a Material
 * circular progress indicator and a RecyclerView under a LinearLayout root. inflate builds the
 * tree from dgis_search_and_suggest_layout and hands it to bind. bind finds the four children by
 * id in declaration order and either builds the binding or throws, naming the first id it could
 * not find.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import views.ChildViewFinder;

import ru.alneria.sdk.R;
import ru.alneria.sdk.directory.SearchInputView;

public final class DgisSearchAndSuggestLayoutBinding {

  private final @NonNull LinearLayout rootView;

  public final @NonNull ImageButton dgisSearchCloseButton;

  public final @NonNull SearchInputView dgisSearchInputView;

  public final @NonNull CircularProgressIndicator dgisSearchLoadingIndicator;

  public final @NonNull RecyclerView dgisSearchResultsView;

  private DgisSearchAndSuggestLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton dgisSearchCloseButton, @NonNull SearchInputView dgisSearchInputView,
      @NonNull CircularProgressIndicator dgisSearchLoadingIndicator,
      @NonNull RecyclerView dgisSearchResultsView) {
    this.rootView = rootView;
    this.dgisSearchCloseButton = dgisSearchCloseButton;
    this.dgisSearchInputView = dgisSearchInputView;
    this.dgisSearchLoadingIndicator = dgisSearchLoadingIndicator;
    this.dgisSearchResultsView = dgisSearchResultsView;
  }

  public @NonNull LinearLayout getRoot() {
    return rootView;
  }

  public static @NonNull DgisSearchAndSuggestLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull DgisSearchAndSuggestLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, with the parent only supplying layout params. Attaching is the explicit
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dgis_search_and_suggest_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull DgisSearchAndSuggestLayoutBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error below.
    int id;
    // These ids use the underscore names from the layout, such as dgis_search_close_button, while
    // the fields are camelCase. Each R.id constant follows the id written in the XML.
    missingId: {
      id = R.id.dgis_search_close_button;
      ImageButton dgisSearchCloseButton = (ImageButton) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisSearchCloseButton == null) {
        break missingId;
      }

      id = R.id.dgis_search_input_view;
      // A different widget declared under this id throws ClassCastException here. A null result
      // casts without error and is caught by the check below.
      SearchInputView dgisSearchInputView = (SearchInputView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisSearchInputView == null) {
        break missingId;
      }

      id = R.id.dgis_search_loading_indicator;
      CircularProgressIndicator dgisSearchLoadingIndicator = (CircularProgressIndicator) ChildViewFinder.findChildViewById(
          rootView, id);
      if (dgisSearchLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.dgis_search_results_view;
      RecyclerView dgisSearchResultsView = (RecyclerView) ChildViewFinder.findChildViewById(rootView, id);
      if (dgisSearchResultsView == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only here, after all four children were found.
      return new DgisSearchAndSuggestLayoutBinding((LinearLayout) rootView,
          dgisSearchCloseButton, dgisSearchInputView, dgisSearchLoadingIndicator,
          dgisSearchResultsView);
    }
    // Example: with the close button present but dgis_search_input_view absent, id still holds
    // R.id.dgis_search_input_view. Its resource name is what goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
