/*
 * Contract for the favorite-address screen, covering its name and address fields, a search list
 * with suggestions and history, saved favorites and a map with a movable pin. Callers register
 * behaviour as Kotlin function callbacks for text changes, list clicks, buttons, scrolling and map
 * touches. They then drive the screen through show, hide, fill and progress methods. In the other
 * direction the screen exposes its views, the current address text and a stream of address
 * changes.
 */
package app.favorite;

import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import io.reactivex.subjects.PublishSubject;

public interface FavoriteView {
    /**
     * Four callbacks, one per text field, in this order: name, entrance, apartment, comment; each
     * is given a String.
     */
    void setSearchCallbacks(Function1<String, Unit> nameHandler, Function1<String, Unit> entranceCallback, Function1<String, Unit> apartmentCallback, Function1<String, Unit> commentCallback);
    void setNameAndAddress(String name, String address);
    void attachMapCallbacks(BaseMapView.MapListener listener, AddressSelectionListener changeListener);
    void refreshPinAddress();
    void setMapOpenLayoutListenerEnabled(boolean enabled);
    void hidePinDetails(Function0<Unit> handler);
    void setLoadProgressVisible(boolean visible);
    void subscribeToAddressUpdates();
    void focusNameField();
    void onMapTouch(MotionEvent event);
    void enableSuggestedIntercept();
    /**
     * Both handlers take an Integer, the first for suggestion items and the second for history
     * items.
     */
    void setSuggestionHandlers(Function1<Integer, Unit> suggestionHandler, Function1<Integer, Unit> historyHandler);
    void showPinDetails(Function0<Unit> handler);
    void showFavorites(List items);
    void clearInputFocus();
    void setAddressProgressVisible(boolean visible);
    /**
     * okHandler is the only action passed in; the dialog shows the given title and message.
     */
    void showConfirmDialog(String title, String message, Function0<Unit> okHandler);
    void setSelectionHandler(Function1<MotionEvent, Unit> handler);
    void dismissSnackbar();
    void setPinProgressVisible(boolean visible);
    void showMap();
    /**
     * Six text values followed by three flags, isTextCity, isTextStreet and isTextHome, which pair
     * by name with the city, street and building arguments.
     */
    void fillAddressFields(String city, String street, String building, String room, String entrance, String comment, boolean isTextCity, boolean isTextStreet, boolean isTextHome);
    void showEmptyList();
    void destroyMap();
    void resetState();
    void setupTopBar(VoidCallback callback);
    void showMapPin();
    void markGeocodeStartTime();
    void moveMapTo(MapGeoPosition position, boolean center);
    void showSearchResults(List results);
    void clearSearch();
    View getSearchEditView();
    /**
     * A PublishSubject emits only to observers subscribed at the time of emission, so subscribers
     * must attach before the changes they need are sent.
     */
    PublishSubject<String> getAddressChangeObservable();
    String getAddressText();
    View getBackgroundView();
    View getNameEditView();
    View getSearchFields();
    TopBarView getTopBar();
    void setActionButtonClickHandler(Function0<Unit> handler);
    void setActionButtonText(String text);
    void setActionButtonVisible(boolean visible);
    void setAddressChangeListener(FavoriteAddressEditTextView.AddressRemoveListener listener);
    void setCanGeocodeFromMapPosition(boolean enable);
    void setDragInAction(boolean dragging);
    void setHideSearchClickHandler(Function0<Unit> handler);
    void setMapTouchListener(MapViewTouchableLayer.TouchListener listener);
    void setOpenSearchClickHandler(Function0<Unit> handler);
    void setPinInitial(int pinNumber);
    void setRecentItemListener(Function1<Integer, Unit> handler);
    void setScrollEventHandler(Function0<Unit> handler);
    void setSearchViewsVisible(boolean visible);
    void setShowMapClickHandler(Function0<Unit> handler);
    void setTopBarTitle(String title);
}
