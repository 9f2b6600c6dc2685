/*
 * The injector fills the repositories as part of construction. A RecyclerView in STATUS mode is
 * then added, filling the width and wrapping its content. The rows are loaded from
 * JaldaToRepository's current order bundle each time the view is attached to a window.
 */
package app.ui.bundles;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import java.util.ArrayList;

import app.chat.RequirementsAdapter2;
import requirements.RequirementsRepository;
import settings2.JaldaToRepository;

/**
 * Read-only list of the requirements (attributes) of the current special-transport order.
 */
public class AttributesListView extends FrameLayout {

    /**
     * These fields are package-private so the injector's inject(this) call can assign them.
     */
    RequirementsRepository requirementsRepository;
    JaldaToRepository jaldaToRepository;

    private final RequirementsAdapter2 adapter;

    public AttributesListView(Context context) {
        super(context);
        // Injection runs before the list is built, so the repositories are set by the time
        // onAttachedToWindow reads them.
        TaxophoneApplication.getApplication().injector.getApiService().inject(this);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementsAdapter2(context);
        adapter.setMode(RequirementsAdapter2.Mode.STATUS);
        list.setAdapter(adapter);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A missing repository, bundle or requirements list gives an empty list rather than a
        // crash. Rows are only read here, so a change to the bundle while attached appears at the
        // next attach.
        OrderBundle bundle = jaldaToRepository != null ? jaldaToRepository.getOrderBundle() : null;
        adapter.setItems(bundle != null && bundle.getRequirements() != null ? bundle.getRequirements() : new ArrayList<>());
        adapter.notifyDataSetChanged();
    }
}
