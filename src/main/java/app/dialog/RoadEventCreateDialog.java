/*
 * Builds a road event request when its view is created and registers it with VelvaDexRepository,
 * then lets the client fill it in. Tapping a type in a three-column grid sets the type id, and the
 * send button copies the comment in and asks the repository to send. setPosition and setListener
 * must be called before the view is created, because the coordinates are read only there. Sending
 * runs on an io thread, the result comes back on the main thread, and the subscription is cleared
 * when the view goes away.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import app.chat.RoadEventTypeAdapter;
import app.dialog2.AppDialogFragment;
import app.log.AppLogger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import velvadex.VelvaDexRepository;

/**
 * Reports a road event at a point of the map: the client picks its type, may add a comment and
 * sends it. The request is kept by VelvaDexRepository until it is sent.
 */
public class RoadEventCreateDialog extends AppDialogFragment {

    public interface RoadEventCreateListener {
        /** The host may look up the address of the point. */
        void onGeocodingRequested();

        /** A road event was created: the host reloads the road events. */
        void onVelvaDexChanged();
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    private RoadEventCreateListener listener;
    private MapGeoPosition position;

    public void setListener(RoadEventCreateListener listener) {
        this.listener = listener;
    }

    public void setPosition(MapGeoPosition position) {
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_road_create_event_view, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        // A fresh request is made each time the view is built, so a recreated view starts with no
        // type and no comment; without a position it carries no coordinates.
        RoadEventCreateRequest request = new RoadEventCreateRequest();
        if (position != null) {
            request.setCoordinates(position);
        }
        VelvaDexRepository.getInstance().setCreateRequest(request);

        List<RoadEventType> types = VelvaDexRepository.getInstance().getEventTypes();
        // A null type list becomes an empty one, so the grid shows nothing and no type can be
        // picked.
        List<RoadEventType> shown = types != null ? types : new ArrayList<>();
        RoadEventTypeAdapter adapter = new RoadEventTypeAdapter();
        adapter.setRoadEventTypes(shown);
        adapter.setItemClickListener(index -> {
            // The index comes from the adapter over this same list, so it is looked up in shown.
            // Picking another type overwrites the id, and the whole grid is redrawn after each
            // pick.
            request.setTypeId(shown.get(index).getId());
            adapter.notifyDataSetChanged();
        });
        RecyclerView typesView = view.findViewById(R.id.road_event_types);
        typesView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        typesView.setAdapter(adapter);

        EditText comment = view.findViewById(R.id.road_event_comment);
        // The comment is read when send is pressed, not as it is typed.
        view.findViewById(R.id.road_event_send).setOnClickListener(v -> send(request, comment.getText().toString()));

        // Asked once per created view, after the grid and the send button are wired.
        if (listener != null) {
            listener.onGeocodingRequested();
        }
        return view;
    }

    /** Nothing is sent before a type is chosen. */
    private void send(RoadEventCreateRequest request, String comment) {
        // When isTypeSelected is false the method returns without feedback, and the comment is not
        // stored.
        if (!request.isTypeSelected()) {
            return;
        }
        request.setComment(comment);
        // A failure is only logged and the dialog stays open, so the client can press send again;
        // a success reaches onRoadEventSent on the main thread.
        disposables.add(VelvaDexRepository.getInstance().sendRoadEvent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> onRoadEventSent(), AppLogger.getInstance()::logException));
    }

    private void onRoadEventSent() {
        if (listener != null) {
            listener.onVelvaDexChanged();
        }
        // The listener is told first, and then the dialog closes.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Clearing here drops any pending send, so onRoadEventSent never runs against a destroyed
        // view. Unlike dispose, clear leaves the container usable if the view is created again.
        disposables.clear();
        super.onDestroyView();
    }
}
