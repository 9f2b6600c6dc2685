/*
 * Draws a route's stops as a vertical list whose first and last rows use their own layouts and
 * flag icons. getItemViewType turns a row position into a StopPosition ordinal. onCreateViewHolder
 * turns that ordinal back into a layout through fromIndex, and bind reads the holder's view type
 * to pick the icon. Row clicks report the stop's id rather than its position.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.recyclerdecor.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StopListAdapter extends BaseListAdapter {
  //region Attributes
  private final List<Stop> stops = new ArrayList<>();
  private final Context context;
  //endregion

  public StopListAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getItemCount() {
    return stops.size();
  }

  @Override
  public int getItemViewType(int position) {
    StopPosition stopPosition;

    // Position 0 is tested first, so a single-stop list shows only a START row. A three-stop list
    // gets START, MID and END, which are ordinals 0, 1 and 2.
    if (position == 0) {
      stopPosition = StopPosition.START;
    } else if (position == stops.size() - 1) {
      stopPosition = StopPosition.END;
    } else {
      stopPosition = StopPosition.MID;
    }

    return stopPosition.ordinal();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    bindItem((StopViewHolder) viewHolder, position);
  }

  @Override
  public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = null;

    StopPosition stopPosition = StopPosition.fromIndex(viewType);
    switch (stopPosition) {
      case START:
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_first, parent, false);
        break;
      case MID:
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_mid, parent, false);
        break;
      case END:
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_last, parent, false);
        break;
    }

    return new StopViewHolder(view);
  }

  public void bindItem(StopViewHolder viewHolder, int position) {
    viewHolder.bind(stops.get(position), position);
  }

  /**
   * Does not notify the list, and a null argument makes addAll throw.
   */
  public void setStops(List stops) {
    this.stops.clear();
    this.stops.addAll(stops);
  }

  private enum StopPosition {
    START, MID, END;

    static StopPosition fromIndex(int index) {
      return resolvePosition(index);
    }

    /**
     * Reverses ordinal(): 0 gives START, 2 gives END, and every other value, 1 included, gives
     * MID.
     */
    private static StopPosition resolvePosition(int index) {

      StopPosition stopPosition;

      if (index == 0) {
        stopPosition = START;
      } else if (index == 2) {
        stopPosition = END;
      } else {
        stopPosition = MID;
      }

      return stopPosition;
    }
  }

  class StopViewHolder extends RecyclerView.ViewHolder {
    //region Attributes
    private final View rootView;
    private final ImageView iconView;
    private final TextView nameView;
    private final ImageView detailView;
    //endregion

    public StopViewHolder(View view) {
      super(view);

      rootView = view.findViewById(R.id.stop_root);
      iconView = view.findViewById(R.id.stop_icon);
      nameView = view.findViewById(R.id.stop_name);
      detailView = view.findViewById(R.id.stop_detail);
    }

    void bind(Stop stop, int position) {
      if (stop == null) {
        return;
      }

      // The view type is fixed when the holder is created, so it matches the layout inflated for
      // it.
      int itemType = getItemViewType();

      if (itemType == StopPosition.START.ordinal()) {
        iconView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_start_icon_flag));
        iconView.setBackground(null);
      } else if (itemType == StopPosition.END.ordinal()) {
        iconView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_end_icon_flag));
        iconView.setBackground(null);
      } else {
        // Middle stops use the untinted stop icon over a background drawable.
        iconView.setImageResource(R.drawable.stop_icon);
        iconView.setBackgroundResource(R.drawable.auth_view_user_icon_back);
      }

      detailView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_arrow_back));
      nameView.setText(stop.getName());

      // The stop id, cast to int, is passed instead of the row position.
      bindClick(rootView, (int) stop.getId());
    }
  }
}
