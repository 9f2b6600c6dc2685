/*
 * Shows a list of cities and marks the one matching the selection held by GarlaVexManager with the
 * accent color and a tinted checked icon. setCities swaps in the list and redraws every row. Each
 * row's title forwards clicks through bindClick with its position.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.garlavex.GarlaVexManager;
import app.ui.recyclerdecor.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends BaseListAdapter {
  //region Attributes
  private final Context context;

  /**
   * Starts empty, so the count is zero before setCities is called.
   */
  private List<CityInfo> cities = new ArrayList<>();
  //endregion

  public CityAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getItemCount() {
    return cities.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    bindItem((CityViewHolder) viewHolder, i);
  }

  @Override
  public CityViewHolder onCreateViewHolder(ViewGroup parent, int i) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
    return new CityViewHolder(view);
  }

  public void setCities(List cities) {
    this.cities = cities;
    notifyDataSetChanged();
  }

  public void bindItem(CityViewHolder viewHolder, int position) {
    viewHolder.bind(cities.get(position), position);
  }


  class CityViewHolder extends RecyclerView.ViewHolder {
    //region Attributes
    private final TextView titleView;
    private final ImageView iconView;
    //endregion

    CityViewHolder(View view) {
      super(view);

      titleView = view.findViewById(R.id.item_city_title);
      iconView = view.findViewById(R.id.item_city_icon);
    }

    /**
     * Returns true when the row's own city is flagged selected, or when its name matches the other
     * city's ignoring case, for example "Paris" and "PARIS". A null on either side returns false
     * first, so no row is marked while no city is selected.
     */
    private boolean isSameCity(CityInfo city1, CityInfo city2) {

      if (city1 == null || city2 == null) {
        return false;
      }

      if (city1.isSelected()) {
        return true;
      }

      return city2.getName().equalsIgnoreCase(city1.getName());
    }

    void bind(CityInfo currentCity, int position) {

      titleView.setText(currentCity.getName());

      // Read on every bind, so a change in the selection shows up on the next redraw.
      CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();
      if (isSameCity(currentCity, selectedCity)) {
        titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
        iconView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_checkbox_active));
      } else {
        titleView.setTextColor(ContextCompat.getColor(context, R.color.item_city_title_color));
        iconView.setImageResource(R.drawable.icon_chek_inactive);
      }

      // The click carries the adapter position, not a city id.
      bindClick(titleView, position);
    }
  }
}
