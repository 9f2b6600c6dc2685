/*
 * Maps crew types onto the shared chip row: the chip text is the car class and the reported id is
 * the crew type id. Its DiffCallback matches items by crew type id and redraws a chip when the
 * objects differ by CrewType's equals.
 */
package adapters;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.List;

/**
 * Partner crew types of the pre-screen as a horizontal row of chips. A click reports the crew
 * type id.
 */
public class AnimationCallback extends ChipsAdapter<CrewType> {

    public AnimationCallback(Context context) {
        super(context, R.layout.list_item_pre_screen_partners);
    }

    @Override
    protected CharSequence getTitle(CrewType crewType) {
        return crewType.getCarClass();
    }

    @Override
    protected int getId(CrewType crewType) {
        return crewType.getCrewTypeId();
    }

    public static class DiffCallback extends ItemsDiffCallback<CrewType> {

        public DiffCallback(List<CrewType> newItems, List<CrewType> oldItems) {
            super(newItems, oldItems);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Ids are compared with equals, so two boxed ids of the same value match; a null id in
            // the old list throws.
            return oldItems.get(oldItemPosition).getCrewTypeId().equals(newItems.get(newItemPosition).getCrewTypeId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }
    }
}
