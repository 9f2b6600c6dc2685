/*
 * Binds one right-to-left search or suggestion row: title, address and distance text views plus an
 * icon, inside a ConstraintLayout root from dgis_suggest_or_search_item_rtl. inflate creates the
 * row and bind resolves the four children by id in a fixed order. bind fails on the first absent
 * child with its resource name in a NullPointerException. The fields and ids match
 * DgisSuggestOrSearchItemLtrBinding, which differs only in the layout it inflates.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisSuggestOrSearchItemRtlBinding {

  private final @NonNull ConstraintLayout rootView;

  public final @NonNull TextView itemAddressView;

  public final @NonNull TextView itemDistanceView;

  public final @NonNull TextView itemTitleView;

  public final @NonNull ImageView searchIconImageView;

  private DgisSuggestOrSearchItemRtlBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView itemAddressView, @NonNull TextView itemDistanceView,
      @NonNull TextView itemTitleView, @NonNull ImageView searchIconImageView) {
    this.rootView = rootView;
    this.itemAddressView = itemAddressView;
    this.itemDistanceView = itemDistanceView;
    this.itemTitleView = itemTitleView;
    this.searchIconImageView = searchIconImageView;
  }

  public @NonNull ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the row is neither attached nor given layout params from a container. Use the
   * three-argument form when a parent's params should apply.
   */
  public static @NonNull DgisSuggestOrSearchItemRtlBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static @NonNull DgisSuggestOrSearchItemRtlBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. With attachToParent true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.dgis_suggest_or_search_item_rtl, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static @NonNull DgisSuggestOrSearchItemRtlBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error below.
    int id;
    // Lookups run address, distance, title, icon. With both address and distance absent, the error
    // names itemAddressView.
    missingId: {
      id = R.id.itemAddressView;
      TextView itemAddressView = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (itemAddressView == null) {
        break missingId;
      }

      id = R.id.itemDistanceView;
      TextView itemDistanceView = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (itemDistanceView == null) {
        break missingId;
      }

      id = R.id.itemTitleView;
      TextView itemTitleView = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (itemTitleView == null) {
        break missingId;
      }

      id = R.id.searchIconImageView;
      ImageView searchIconImageView = (ImageView) ChildViewFinder.findChildViewById(rootView, id);
      if (searchIconImageView == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all four children were found.
      return new DgisSuggestOrSearchItemRtlBinding((ConstraintLayout) rootView, itemAddressView,
          itemDistanceView, itemTitleView, searchIconImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
