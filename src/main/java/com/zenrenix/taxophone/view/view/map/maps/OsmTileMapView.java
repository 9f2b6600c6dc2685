/*
 * Google tile map whose overlay tiles come from a CacheableTileProvider created with the name
 * "osm" and 512 for both numeric arguments; each call builds a new provider.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

public class OsmTileMapView extends AbstractTileMapView {
	public OsmTileMapView(Context context) {
		super(context);
	}

	@Override
	protected TileProvider getTileProvider() {
		return new CacheableTileProvider("osm", 512, 512);
	}
}
