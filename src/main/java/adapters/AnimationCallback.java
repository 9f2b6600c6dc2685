package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.ArrayList;
import java.util.List;

/**
 * Partner crew types of the pre-screen as a horizontal row of chips (the name the first commit
 * imports for this adapter). A click reports the crew type id.
 */
public class AnimationCallback extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int crewTypeId);
    }

    private final Context context;
    private List<CrewType> items = new ArrayList<>();
    private OnItemClickListener listener;

    public AnimationCallback(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<CrewType> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    public List<CrewType> getItems() {
        return items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item_pre_screen_partners, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CrewType crewType = items.get(position);
        ((TextView) holder.itemView).setText(crewType.getCarClass());
        int crewTypeId = crewType.getCrewTypeId();
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(crewTypeId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class DiffCallback extends DiffUtil.Callback {

        private final List<CrewType> newItems;
        private final List<CrewType> oldItems;

        public DiffCallback(List<CrewType> newItems, List<CrewType> oldItems) {
            this.newItems = newItems;
            this.oldItems = oldItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).getCrewTypeId().equals(newItems.get(newItemPosition).getCrewTypeId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }
    }
}
