/*
 * Shows requirements as rows with a radio icon and a title, and only requirements holding a
 * boolean value are displayed. A true value gets the accent-tinted active icon and the regular
 * font; a false one gets the inactive icon and the light font. bindClick receives the row
 * container with its position. The list is swapped by setRequirements and read on each bind.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

public class RequirementsAdapter extends BaseListAdapter
{
	protected Context context;
	private List<Requirement> requirements = new ArrayList();

	public RequirementsAdapter(Context context){
		this.context = context;
	}

	public int getItemCount()
	{
		if (this.requirements != null)
			return this.requirements.size();
		return 0;
	}

	public void bindRequirementViewHolder(RequirementViewHolder requirementViewHolder, int position)
	{
		requirementViewHolder.bind(this.requirements.get(position), position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindRequirementViewHolder((RequirementViewHolder)holder, position);
	}

	public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RequirementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false));
	}

	public void setRequirements(List<Requirement> requirements)
	{
		// Stores the reference as given; a null list gives zero rows.
		this.requirements = requirements;
	}

	class RequirementViewHolder extends RecyclerView.ViewHolder{

		private final ViewGroup container;

		private final TextView titleView;

		private final ImageView iconView;

		RequirementViewHolder(View view)
		{
			super(view);
			// The container is the view that is hidden and shown, and it is also the click target.
			this.container = view.findViewById(R.id.item_requirements_view);
			this.titleView = view.findViewById(R.id.item_requirements_title);
			this.iconView = view.findViewById(R.id.item_requirements_icon);
		}

		private Typeface getTypeface(boolean checked)
		{
			// A checked requirement uses the regular weight and an unchecked one uses the light
			// weight.
			return Typeface.create(checked ? "sans-serif" : "sans-serif-light", Typeface.NORMAL);
		}

		void bind(Requirement requirement, int position)
		{
			// Holders are reused, so the row is hidden first. It is shown again only when the
			// requirement is boolean, and a null requirement leaves it hidden.
			this.container.setVisibility(View.GONE);
			if (requirement != null)
			{
				Requirement.Value value = requirement.getValue();
				// Requirements that are not boolean are left unbound, and their rows are hidden.
				if ((value != null) && (value.getValueType() == Requirement.ValueType.BOOL))
				{
					this.container.setVisibility(View.VISIBLE);
					this.titleView.setText(requirement.getName());
					// Both branches set the icon and the typeface, so a reused holder never keeps
					// the other state's look.
					if (value.getBooleanValue())
					{
						this.iconView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(RequirementsAdapter.this.context,
								R.drawable.icon_radio_button_active));
						this.titleView.setTypeface(getTypeface(true));
					}
					else
					{
						this.iconView.setImageResource(R.drawable.icon_radio_button_inactive);
						this.titleView.setTypeface(getTypeface(false));
					}
					bindClick(this.container, position);
				}
			}
		}
	}
}
