/*
 * Lists routes by name. The route whose id matches the one selected in RouteRepository gets a
 * selected background and white text. The selected route is looked up on every bind, so a change
 * in selection appears only after the rows are rebound.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;
import app.routes.RouteRepository;

public class RouteListAdapter extends BaseListAdapter
{
	private List<Route> routes;

	public int getItemCount()
	{
		if (this.routes != null)
			return this.routes.size();
		return 0;
	}

	public void bindRouteViewHolder(RouteViewHolder holder, int position) {
		holder.bind(this.routes.get(position), position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindRouteViewHolder((RouteViewHolder)holder, position);
	}

	public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RouteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_route, parent, false));
	}

	/**
	 * Raw List: elements are read back as Route in bind, so each one must be a Route.
	 */
	public void setRoutes(List routes)
	{
		this.routes = routes;
	}

	class RouteViewHolder extends RecyclerView.ViewHolder{

		private final TextView nameView;

		public RouteViewHolder(View view)
		{
			super(view);
			// The row's root id is looked up as a TextView, so that view must be a TextView.
			this.nameView = view.findViewById(R.id.route_item_root);
		}

		void bind(Route route, int position){
			// A null route leaves the holder's previous text, colors and click binding as they
			// were.
			if (route != null)
			{
				TaxophoneApplication application = TaxophoneApplication.getApplication();
				Route selectedRoute = RouteRepository.getInstance().getSelectedRoute();
				this.nameView.setText(route.getName());
				// Routes are matched by id, not by object.
				if ((selectedRoute != null) && (selectedRoute.getId() == route.getId()))
				{
					this.nameView.setBackgroundResource(R.drawable.route_item_back_selected);
					this.nameView.setTextColor(ContextCompat.getColor(application, R.color.white));
				}
				else
				{
					this.nameView.setBackgroundResource(R.drawable.route_item_back_unselected);
					this.nameView.setTextColor(ContextCompat.getColor(application, R.color.route_item_text_color));
				}
				bindClick(this.nameView, position);
			}
		}
	}
}
