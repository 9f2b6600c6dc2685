/*
 * Shows the list of work types for a special-transport request and records the one the user picks.
 * Each attach to the window shows the progress bar and loads work types off the main thread
 * through JaldaToRepository. The result is filtered by the repository and shown, or the empty text
 * is shown on error. A click is handled 100 ms later: it clears the cars, swaps the selected type
 * in the repository, resets the old type's requirements and may start a car-bundle load. Both
 * loads share one subscription set, which detaching clears. Back is passed to the listener as a
 * step change.
 */
package app.jaldato;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import address.model.OrderStep;

import app.chat.WorkTypeAdapter;
import app.log.AppLogger;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.util.ArrayList;
import java.util.List;

import requirements.RequirementsRepository;
import settings2.JaldaToRepository;

@SuppressLint("ViewConstructor")
public class JaldaToWorkTypesView extends OverScrollContainer {

    private TextView titleView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private WorkTypeAdapter adapter;
    private WorkTypeListener listener;

    /**
     * Holds the work-type load and any car-bundle load. clear() disposes them but leaves the set
     * usable, so a later attach can add new loads.
     */
    private final io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

    public JaldaToWorkTypesView(Context context) {
        super(context);
        init();
    }

    /**
     * Inflation must come first because bindViews looks up the inflated children, and setHeader
     * needs titleView from bindViews.
     */
    private void init(){
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_menu_special_transport_work_types_list_view,
                this,
                true);
        bindViews();
        setHeader();
        createAdapter();
    }

    private void createAdapter() {
        adapter = new WorkTypeAdapter(getContext());
    }

    /**
     * A null list becomes an empty one, so the adapter shows no rows. The adapter and click
     * listener are set again on every successful load.
     */
    private void showWorkTypes(List<WorkType> types) {
        if (types == null) {
            types = new ArrayList<>();
        }
        adapter.setTypes(types);
        adapter.setItemClickListener(position -> onItemClick(position));

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setHeader() {
        titleView.setText(R.string.special_transport_request_type_header);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        progressBar = findViewById(R.id.load_progressbar);

        emptyView = findViewById(R.id.empty_list);
        emptyView.setText(R.string.work_types_empty_list);
    }

    /**
     * Left empty, so loading depends on window attachment instead.
     */
    @Override
    protected void onAttached() {}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        emptyView.setVisibility(GONE);
        // Runs on every attach, so the list is fetched again each time the view is shown.
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing pending loads keeps their callbacks from updating a view that is no longer
        // attached.
        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.clear();
        }
        super.onDetachedFromWindow();
    }


    /**
     * Returns true only when a listener is set and the view is attached, moving back to the
     * request-selection step. Otherwise it returns false and the caller handles back.
     */
    public boolean handleBack() {
        if (listener != null && isAttached()) {
            listener.selectDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    public void setListener(WorkTypeListener listener) {
        this.listener = listener;
    }

    private void showList(List<WorkType> types) {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);

        // The list shown is the repository's filtered result. selectWorkType later indexes
        // getFilteredWorkTypes by the clicked position.
        types = JaldaToRepository.getInstance().filterWorkTypes(types);

        showWorkTypes(types);
    }

    /**
     * A failed load shows the empty-list text in place of the list, and the error is logged.
     */
    private void showError(Throwable error) {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);

        AppLogger.getInstance().logException(error);
    }

    private static void onBundleLoaded(CarsForOrderBundle bundle) {}

    private static void logError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    private void onItemClick(int position) {
        // The Handler is bound to the calling thread's looper, so the selection runs there 100 ms
        // after the click.
        new Handler().postDelayed(() -> selectWorkType(position), 100);
    }

    private void selectWorkType(int position) {
        // Cars are reset first, even when the position turns out invalid and the method returns
        // early.
        JaldaToRepository.getInstance().resetCars();

        List<WorkType> types = JaldaToRepository.getInstance().getFilteredWorkTypes();
        // Rejects positions outside the list. For example, position 3 with 3 types returns without
        // changing the selection.
        if (types == null || position < 0 || position >= types.size()) {
            return;
        }

        WorkType selectedType = types.get(position);

        if (selectedType != null) {
            // Requirements of the previously selected type are reset to defaults before the
            // selection is replaced; an empty or null list is skipped.
            WorkType oldType = JaldaToRepository.getInstance().getSelectedWorkType();
            if (oldType != null) {
                List<Requirement> oldRequirements = oldType.getRequirements();
                if (oldRequirements != null && !oldRequirements.isEmpty()) {
                    RequirementsRepository.getInstance().resetRequirementValues(oldRequirements);
                }
            }

            JaldaToRepository.getInstance().setSelectedWorkType(selectedType);
            // Clearing the flag makes shouldLoadCars return true, so every non-null selection
            // leads to a car-bundle load.
            JaldaToRepository.getInstance().setFlagSet(false);
        }

        // Redraws every row, including when the selected entry was null.
        adapter.notifyDataSetChanged();

        loadCarsForOrder();
    }

    /**
     * The emitted bundle goes to onBundleLoaded, which does nothing with it. Errors are only
     * logged.
     */
    private void loadCarsForOrder() {
        if (shouldLoadCars()) {
            io.reactivex.disposables.Disposable disposable = JaldaToRepository.getInstance().loadCarsBundle()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(bundle -> onBundleLoaded(bundle)
                            , throwable -> logError(throwable));
            subscriptions.add(disposable);
        }
    }

    /**
     * For example: no bundle loads; flag false loads; flag true with two transport items loads;
     * flag true with zero items skips.
     */
    private boolean shouldLoadCars() {
        JaldaToRepository repo = JaldaToRepository.getInstance();
        CarsForOrderBundle carsBundle = repo.getCarsBundle();

        // Only a flagged, already loaded bundle with no transport items skips reloading
        return carsBundle == null
                || !repo.isFlagSet()
                || !carsBundle.getTransportItems().isEmpty();
    }

    /**
     * The empty view was already hidden in onAttachedToWindow, so only the progress bar is visible
     * until the load finishes.
     */
    private void loadWorkTypes() {
        progressBar.setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);
        io.reactivex.disposables.Disposable disposable = JaldaToRepository.getInstance().loadWorkTypes()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(types -> showList(types)
                        , throwable -> showError(throwable));
        subscriptions.add(disposable);
    }

    /**
     * Implemented by the host to switch the displayed order step.
     */
    public interface WorkTypeListener {
        void selectDisplayingType(OrderStep step);
    }

}
