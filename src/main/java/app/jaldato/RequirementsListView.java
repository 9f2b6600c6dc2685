/*
 * Wraps a RecyclerView driven by RequirementsAdapter2. The adapter starts in PARAMS mode and
 * setDisplayMode switches it; refresh takes the requirements of JaldaToRepository's order bundle,
 * and attaching to a window always triggers a refresh. Back handling goes through the Listener, so
 * the host decides which menu step comes next.
 */
package app.jaldato;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import java.util.ArrayList;

import address.model.OrderStep;
import app.chat.RequirementsAdapter2;
import settings2.JaldaToRepository;

/**
 * The requirements (attributes) of the current special-transport bundle as a list: editable in
 * PARAMS mode (the bundle being ordered), read-only in STATUS and HISTORY mode. The rows are
 * re-read from JaldaToRepository's bundle whenever the view is attached or refreshed.
 */
public class RequirementsListView extends FrameLayout {

    /** The host switches the menu step; back from this list returns to NOTHING_SELECTED. */
    public interface Listener {
        void selectDisplayingType(OrderStep orderStep);
    }

    private final RequirementsAdapter2 adapter;
    private Listener listener;

    public RequirementsListView(Context context) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementsAdapter2(context);
        // PARAMS is the mode until setDisplayMode is called.
        adapter.setMode(RequirementsAdapter2.Mode.PARAMS);
        list.setAdapter(adapter);
        // Height wraps the rows, so the list is only as tall as its content inside the frame.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDisplayMode(RequirementsAdapter2.Mode mode) {
        adapter.setMode(mode);
        // The items are unchanged, but rows already bound must be drawn again in the new mode.
        adapter.notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reloads the rows from the current bundle (none without a bundle). */
    public void refresh() {
        OrderBundle bundle = JaldaToRepository.getInstance().getOrderBundle();
        // A null bundle or null requirements give an empty list, which clears rows from an earlier
        // bundle instead of keeping them.
        adapter.setItems(bundle != null && bundle.getRequirements() != null
                ? bundle.getRequirements() : new ArrayList<>());
        // The whole list is redrawn on each refresh; there is no per-row diff.
        adapter.notifyDataSetChanged();
    }

    /**
     * Back while the list is on screen leaves it (the host goes to NOTHING_SELECTED) and is
     * consumed; when it is not shown, or nobody listens, back is left to others.
     */
    public boolean handleBackPress() {
        // isShown is false if this view or any ancestor is not visible or the view is not
        // attached, so back then goes to others.
        if (!isShown() || listener == null) {
            return false;
        }
        listener.selectDisplayingType(OrderStep.NOTHING_SELECTED);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after super, so each return to the screen shows the bundle as it is now.
        refresh();
    }
}
