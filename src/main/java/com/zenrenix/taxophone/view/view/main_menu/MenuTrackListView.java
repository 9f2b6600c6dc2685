/*
 * Shows an order's route addresses as a reorderable list inside an overscroll container, either
 * for an order still being composed or for one already created. setDisplayType picks the mode and
 * passes it to the adapter and the drag callback. onAttached then loads addresses from
 * OrderController's uncreated order or from the held UpdatedOrder, copies them into the addresses
 * field and hands that list to the adapter. Clicks, drags and track changes come back through the
 * adapter callbacks, update OrderController or the UpdatedOrder, and are reported to the Listener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.util.ArrayList;
import java.util.List;

import app.chat.TrackListAdapter;

import app.ui.recyclerdecor.TopMarginDecoration;

import app.touch.DragStartListener;

import app.widget.OverScrollContainer;

import app.order.OrderController;

import app.touch.TrackItemTouchCallback;

import crewtypes.CrewTypeManager;

public class MenuTrackListView extends OverScrollContainer
		implements
		TrackListAdapter.TrackListListener,
		DragStartListener
{
	/**
	 * Shared by every instance and built once in the static block from the application's
	 * resources, so the application instance must exist before this class is loaded.
	 */
	private static final TopMarginDecoration topMarginDecoration;

	static
	{
		int topMargin = (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.type_name_margin_top);
		topMarginDecoration = new TopMarginDecoration(topMargin);
	}

	private TrackListAdapter adapter;
	private DisplayType displayType;
	private Listener listener;
	private ItemTouchHelper itemTouchHelper;
	private ItemTouchHelper.Callback dragCallback;
	/**
	 * The list handed to the adapter; onAttached replaces it with a fresh copy, and onTrackChanged
	 * writes it back to the order.
	 */
	private List<AddressBeforeCreating> addresses = new ArrayList<>();
	/**
	 * Edit state for a created order; setSelectedIndex creates one from the active order if none
	 * was set.
	 */
	private UpdatedOrder updatedOrder;
	private String orderState;

	public MenuTrackListView(Context context) {
		super(context);
		initView();
	}

	private void initView()
	{
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_list_view, this, true);

		adapter = new TrackListAdapter(getContext());
		adapter.setListener(this);
		adapter.setDragListener(this);

		RecyclerView recyclerView = contentView.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(topMarginDecoration);

		adapter.setItemClickListener(this::onItemClicked);

		// Kept as a field so setDisplayType can later cast it back and pass the mode to it.
		dragCallback = new TrackItemTouchCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(dragCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	private boolean isDeliveryOrder()
	{
		// With an UpdatedOrder, its crew group decides, and a null group id is looked up as 0;
		// otherwise the currently selected crew type decides.
		if(updatedOrder != null)
		{
			int crewGroupId = updatedOrder.getCrewGroupId() != null ? updatedOrder.getCrewGroupId() : 0;
			CrewType type = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId);
			return type != null && type.isDeliveryType();
		}
		else
		{
			return CrewTypeManager.getInstance().isDeliveryTypeSelected();
		}
	}

	private boolean isIntermediateIndex(int adapterPosition)
	{
		// True only strictly between the first and last rows; with 4 addresses, positions 1 and 2
		// are intermediate, while 0 and 3 are not.
		return addresses != null && !addresses.isEmpty() && adapterPosition > 0 && adapterPosition < addresses.size() - 1;
	}

	private void onItemClicked(int position)
	{
		// The first item of a created order can only be picked while the order is editable
		if (position == 0 && displayType == DisplayType.CREATED_ORDER && !adapter.isCreatedOrderEditable())
		{
			return;
		}

		// Row 0 dismisses and clears the selection; in an editable created order it also resets
		// the arrival index to -1, and onSelectionCleared then fires a second time.
		if (position == 0)
		{
			if(listener != null)
			{
				listener.onDismissed();
				listener.onSelectionCleared();
			}

			if (displayType == DisplayType.CREATED_ORDER && adapter.isCreatedOrderEditable())
			{
				if(updatedOrder != null)
				{
					updatedOrder.setSelectedArrivalIndex(-1);
				}

				if(listener != null)
				{
					listener.onSelectionCleared();
				}
			}
		}
		else
		{
			if (displayType == DisplayType.UNCREATED_ORDER)
			{
				// Rows are offset by one from address indices here, so tapping row 3 edits address
				// 2.
				OrderController.getInstance().setEditedAddressPosition(position - 1);
			}
			else if(displayType == DisplayType.CREATED_ORDER)
			{
				setSelectedIndex(position);
			}

			if(listener != null)
			{
				listener.onDismissed();

				boolean intermediate = isIntermediateIndex(position);
				if (intermediate)
				{
					if (displayType == DisplayType.CREATED_ORDER)
					{
						// Created orders record the raw row, not row minus one as the uncreated
						// branch does.
						OrderController.getInstance().setEditedAddressPosition(position);
					}

					listener.onIntermediateAddressSelected();
				}
				else
				{
					listener.onAddressPlaceholderSelected();
				}
			}
		}
	}

	private AddressBeforeCreating getEmptyDestAddress()
	{
		return new AddressBeforeCreating("");
	}

	/**
	 * Returns null when there is no source or a created order has no addresses, and onAttached
	 * then leaves the adapter untouched.
	 */
	private List<AddressBeforeCreating> getWorkingAddresses()
	{
		if(displayType == DisplayType.UNCREATED_ORDER)
		{
			UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
			return uncreatedOrder != null ? uncreatedOrder.getAddresses() : null;
		}
		else if(displayType == DisplayType.CREATED_ORDER)
		{
			if(updatedOrder != null)
			{
				List<AddressAfterCreating> updatedAddresses = updatedOrder.getAddresses();
				List<AddressBeforeCreating> workingAddresses = new ArrayList<>();

				if(updatedAddresses != null && !updatedAddresses.isEmpty())
				{
					// Addresses without a title are skipped
					for(AddressAfterCreating address : updatedAddresses)
					{
						if(address != null && address.getTitle() != null && !address.getTitle().isEmpty())
						{
							// Only titled addresses are converted, so indices here can differ from
							// those in the UpdatedOrder.
							workingAddresses.add(new AddressBeforeCreating(address));
						}
					}

					return workingAddresses;
				}
			}
		}

		return null;
	}

	/**
	 * Stores the row minus one as the arrival index, so row 2 becomes arrival 1. Without an
	 * UpdatedOrder it builds one from the active order's id, or returns if there is no active
	 * order.
	 */
	private void setSelectedIndex(int selectedIndex)
	{
		CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
		UpdatedOrder workingOrder = updatedOrder;

		if(workingOrder == null)
		{
			if(activeOrder == null)
			{
				return;
			}

			workingOrder = new UpdatedOrder(activeOrder.getOrderId());
			updatedOrder = workingOrder;
		}

		workingOrder.setSelectedArrivalIndex(selectedIndex - 1);

		OrderController.getInstance().setUpdatedOrder(updatedOrder);
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder)
	{
		// Uncreated orders can always drag; created orders can drag row 0 only while the order is
		// editable.
		if(displayType == DisplayType.UNCREATED_ORDER ||
				(displayType == DisplayType.CREATED_ORDER && (viewHolder.getLayoutPosition() != 0 || adapter.isCreatedOrderEditable())))
		{
			itemTouchHelper.startDrag(viewHolder);
		}
	}

	public List<AddressBeforeCreating> getAddresses()
	{
		return addresses;
	}

	public String getOrderState()
	{
		return orderState;
	}

	public UpdatedOrder getUpdatedOrder()
	{
		return updatedOrder;
	}

	@Override
	public void onAttached()
	{
		List<AddressBeforeCreating> workingAddresses = getWorkingAddresses();

		if(workingAddresses != null)
		{
			// Copied so that appending the empty slot below leaves the source list unchanged.
			addresses = new ArrayList<>(workingAddresses);

			// A created order with a single address gets an empty destination slot
			if(displayType == DisplayType.CREATED_ORDER && addresses.size() == 1
					&& OrderController.getInstance().isDepartureAllowed() && !isDeliveryOrder())
			{
				// Added only when departure is allowed and the order is not a delivery; a single
				// pickup address then shows as two rows, the second with an empty title.
				addresses.add(getEmptyDestAddress());
			}

			adapter.setTracks(addresses);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAddStopClicked()
	{
		if(listener != null)
		{
			listener.onAddPressed();
		}
	}

	public boolean onBackPressed()
	{
		// Consumes the back press only while attached and with a listener; false lets the caller
		// handle it.
		if (listener != null && isAttached())
		{
			listener.onBackRequested();
			return true;
		}

		return false;
	}

	@Override
	public void onCreatedOrderChanged()
	{
		if(listener != null)
		{
			listener.onEditRequested();
		}
	}

	@Override
	public void onTrackChanged()
	{
		// This local shadows the field but reads the same list the adapter was given in
		// onAttached.
		List<AddressBeforeCreating> addresses = getAddresses();

		if (displayType == DisplayType.UNCREATED_ORDER)
		{
			OrderController.getInstance().getUncreatedOrder().setAddresses(addresses);
			OrderController.getInstance().clearTrack();
		}
		else if (displayType == DisplayType.CREATED_ORDER)
		{
			if(updatedOrder != null)
			{
				updatedOrder.setOrderAddresses(addresses);
			}
		}

		// Runs in both modes, and also when displayType is unset.
		OrderController.getInstance().getOrderRequestsDeparture().onNext(Boolean.FALSE);
	}

	public MenuTrackListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setUpdatedOrder(UpdatedOrder updatedOrder)
	{
		this.updatedOrder = updatedOrder;
	}

	public void setOrderState(String orderState)
	{
		this.orderState = orderState;
	}

	/**
	 * Must run before onAttached, since getWorkingAddresses returns null while displayType is
	 * unset. initView has already created the adapter and callback, so both null checks pass after
	 * construction.
	 */
	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;

		if(adapter != null)
		{
			adapter.setMode(displayType);
		}

		if(dragCallback != null)
		{
			((TrackItemTouchCallback)dragCallback).setOrderState(displayType);
		}
	}

	public enum DisplayType {
		UNCREATED_ORDER,
		CREATED_ORDER
	}

	/**
	 * Host callbacks; every call is skipped while no listener is set.
	 */
	public interface Listener
	{
		void onAddressPlaceholderSelected();
		void onIntermediateAddressSelected();
		void onAddPressed();
		void onBackRequested();
		void onEditRequested();
		void onDismissed();
		void onSelectionCleared();
	}
}
