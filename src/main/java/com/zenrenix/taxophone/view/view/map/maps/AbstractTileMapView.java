/*
 * Google map base view that, once a map is attached, applies the app's style and adds one tile
 * overlay whose TileProvider each subclass supplies. The overlay is kept in tileOverlay so that
 * stopping can clear its tile cache and drop it before the parent's own stop handling runs.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.R;

import app.log.AppLogger;

public abstract class AbstractTileMapView extends GoogleMapView {

	protected TileOverlay tileOverlay;

	public AbstractTileMapView(Context context) {
		super(context);
	}

	@Override
	protected void onMapAttached(GoogleMap map) {
		applyMapStyle(map);
		@SuppressWarnings("UnnecessaryLocalVariable")
		TileOverlayOptions options =
				new TileOverlayOptions().
						tileProvider(getTileProvider())
						.zIndex(0);
		tileOverlay = map.addTileOverlay(options);
	}

    protected abstract TileProvider getTileProvider();

    /**
     * setMapStyle returns false when the style cannot be parsed, and that is only logged. A
     * missing raw resource throws NotFoundException, which is also logged, so in both cases the
     * map keeps its default style.
     */
    protected void applyMapStyle(GoogleMap map) {
		try {
			if (!map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style))) {
				AppLogger.getInstance().debug(AbstractTileMapView.class, "Style parsing failed");
			}
		} catch (Resources.NotFoundException e) {
			AppLogger.getInstance().logException(e);
		}
	}

	@Override
	public void cancelScheduledCallbackAfterStop() {
		try {
			// The lock is the class object, so it is shared by every tile map view instance.
			synchronized (AbstractTileMapView.class) {
				if (tileOverlay != null) {
					tileOverlay.clearTileCache();
					tileOverlay = null;
				}
			}
		} catch (Throwable throwable) {
			AppLogger.getInstance().logException(throwable);
		}
		super.cancelScheduledCallbackAfterStop();
	}
}
