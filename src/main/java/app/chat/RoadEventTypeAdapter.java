/*
 * Lists road event types, each with an icon and a name broken one word per line. A row is drawn at
 * full opacity when its type id equals the type id of the create request held by
 * VelvaDexRepository, and at 0.3 otherwise. The list is stored by reference and not copied, and
 * setting it sends no change notification.
 */
package app.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

import velvadex.VelvaDexRepository;

public class RoadEventTypeAdapter extends BaseListAdapter {
    /**
     * Null until setRoadEventTypes is called; getItemCount then returns 0, so no row is bound
     * against a null list.
     */
    private List<RoadEventType> roadEventTypes;

    @Override
    public RoadEventTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoadEventTypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_road_events_types, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int itemIndex) {
        bindItem((RoadEventTypeViewHolder) holder, itemIndex);
    }

    public void bindItem(RoadEventTypeViewHolder holder, int itemIndex) {
        holder.bind(itemIndex);
    }

    @Override
    public int getItemCount() {
        List<RoadEventType> list = this.roadEventTypes;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public void setRoadEventTypes(List<RoadEventType> roadEventTypes) {
        this.roadEventTypes = roadEventTypes;
    }

    public class RoadEventTypeViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private View rootView;
        private TextView titleView;

        public RoadEventTypeViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView.findViewById(R.id.root_view);
            this.iconView = rootView.findViewById(R.id.event_icon);
            this.titleView = rootView.findViewById(R.id.event_title);
        }

        // Puts every word of the name on its own line.
        private String formatName(String name) {
            // Splitting on single whitespace characters turns "Left lane closed" into three lines,
            // while a double space yields an empty line between two words. Null or empty names
            // come back unchanged.
            if (!TextUtils.isEmpty(name)) {
                return TextUtils.join("\n", name.split("\\s"));
            }
            return name;
        }

        void bind(int position) {
            // Positions outside the list and null types return without touching the views, leaving
            // the row's earlier content.
            if (position >= 0 && position < RoadEventTypeAdapter.this.roadEventTypes.size()) {
                RoadEventCreateRequest request = VelvaDexRepository.getInstance().getCreateRequest();
                RoadEventType type = RoadEventTypeAdapter.this.roadEventTypes.get(position);
                if (type != null) {
                    this.iconView.setImageResource(type.getIconResource());
                    this.titleView.setText(formatName(type.getName()));
                    RoadEventTypeAdapter.this.bindClick(this.rootView, position);
                    float alpha;
                    // With no create request, every type is dimmed to 0.3.
                    if (request != null && request.getTypeId() == type.getId()) {
                        alpha = 1.0f;
                    } else {
                        alpha = 0.3f;
                    }
                    this.iconView.setAlpha(alpha);
                    this.titleView.setAlpha(alpha);
                }
            }
        }
    }
}
