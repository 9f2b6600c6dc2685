/*
 * Binds a LinearLayout root holding a logo ImageView, a LinearLayout text holder and a tvApi
 * TextView. bind looks the three children up by id in order and builds the binding only if all are
 * non-null. Otherwise it throws a NullPointerException carrying the resource name of the first
 * child not found.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import views.ChildViewFinder;

import ru.alneria.sdk.R;

public final class DgisCopyrightLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout llTextHolder;

  @NonNull
  public final TextView tvApi;

  @NonNull
  public static DgisCopyrightLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DgisCopyrightLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dgis_copyright_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DgisCopyrightLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup result breaks out of this block to the throw below, and id still holds the id
    // that failed.
    missingId: {
      // ivLogo is checked first, so if both ivLogo and tvApi are absent, the message names ivLogo
      // only.
      id = R.id.ivLogo;
      ImageView ivLogo = (ImageView) ChildViewFinder.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.llTextHolder;
      LinearLayout llTextHolder = (LinearLayout) ChildViewFinder.findChildViewById(rootView, id);
      if (llTextHolder == null) {
        break missingId;
      }

      id = R.id.tvApi;
      TextView tvApi = (TextView) ChildViewFinder.findChildViewById(rootView, id);
      if (tvApi == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups succeed.
      return new DgisCopyrightLayoutBinding((LinearLayout) rootView, ivLogo, llTextHolder, tvApi);
    }
    // The message is built with concat; for example, a failure on R.id.tvApi appends that id's
    // full resource name to the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private DgisCopyrightLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivLogo,
      @NonNull LinearLayout llTextHolder, @NonNull TextView tvApi) {
    this.rootView = rootView;
    this.ivLogo = ivLogo;
    this.llTextHolder = llTextHolder;
    this.tvApi = tvApi;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
