/*
 * Lists work types as radio-style rows. The row equal to the type selected in JaldaToRepository
 * gets a tinted active icon, a different text color and the regular typeface; the others use the
 * light typeface. Each row's container forwards clicks through bindClick with the row position.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.recyclerdecor.BaseListAdapter;
import settings2.JaldaToRepository;

import java.util.List;

public class WorkTypeAdapter extends BaseListAdapter {

  /**
   * Created once for the class and shared by every row: the regular face marks the selected type
   * and the light face marks the others.
   */
  public final static Typeface typefaceRegular = Typeface.create("sans-serif", Typeface.NORMAL);
  public final static Typeface typefaceLight = Typeface.create("sans-serif-light", Typeface.NORMAL);

  //region Attributes
  private final Context context;
  /**
   * Null until setTypes, which makes the count zero.
   */
  private List<WorkType> types;
  //endregion

  public WorkTypeAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getItemCount() {
    return types != null ? types.size() : 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    bindItem((WorkTypeViewHolder) viewHolder, position);
  }

  @Override
  public WorkTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_work_type, parent, false);
    return new WorkTypeViewHolder(view);
  }

  public void bindItem(WorkTypeViewHolder viewHolder, int position) {
    viewHolder.bind(position);
  }

  /**
   * Stores the reference only; the list redraws when it is notified.
   */
  public void setTypes(List types) {
    this.types = types;
  }

  class WorkTypeViewHolder extends RecyclerView.ViewHolder {
    //region Attributes
    private final ViewGroup requirementsView;
    private final TextView titleView;
    private final ImageView iconView;
    //endregion

    WorkTypeViewHolder(View view) {
      super(view);

      requirementsView = view.findViewById(R.id.item_requirements_view);

      titleView = view.findViewById(R.id.item_requirements_title);
      // Titles wrap to at most four lines.
      titleView.setMaxLines(4);

      iconView = view.findViewById(R.id.item_requirements_icon);
    }

    void bind(int position) {
      // Positions outside the list bind nothing and leave the row as it was.
      if (position < 0 || position >= types.size()) {
        return;
      }

      WorkType workType = types.get(position);
      if (workType == null) {
        return;
      }

      // Read on every bind, so a new selection shows up on the next redraw.
      WorkType selectedType = JaldaToRepository.getInstance().getSelectedWorkType();

      titleView.setText(workType.getName());
      // The match uses WorkType's own equals.
      if (workType.equals(selectedType)) {
        iconView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_radio_button_active));
        titleView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
        titleView.setTypeface(typefaceRegular);
      } else {
        iconView.setImageResource(R.drawable.icon_chek_inactive);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
        titleView.setTypeface(typefaceLight);
      }

      // The click carries the row position, not the work type.
      bindClick(requirementsView, position);
    }
  }
}
