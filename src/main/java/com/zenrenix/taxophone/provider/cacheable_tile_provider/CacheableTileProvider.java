/*
 * Supplies map tiles for a Google Maps tile overlay by building URLs from custom, 2GIS or OSM
 * templates, serving bytes from a per-source file cache under the app cache directory, and
 * downloading and caching them when no cached copy exists. getTile first tries to compose a 512px
 * tile from the four tiles of the next zoom level through drawSubTiles, inverts its colors for the
 * dark theme when needed, and returns the single tile at the requested zoom if none of the four
 * exists. Cache files expire seven days after their last-modified time, and both reads and
 * repeated writes refresh that time. Request headers come from native-lib, which the static
 * initializer loads before any network call.
 */
package com.zenrenix.taxophone.provider.cacheable_tile_provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.AppLogger;

import io.reactivex.Completable;

import io.reactivex.Single;

import app.map.MapSettings;

import app.util3.SystemUtils;

public class CacheableTileProvider implements TileProvider {

    /**
     * Fetched once in the static block below and sent on every download and probe request.
     */
    public static final String userAgent;
    public static final String acceptHeader ;
    public static final String encodingHeader ;
    public static final String acceptLanguageHeader ;
    public static final String cacheControlHeader ;


    static {
        // The library must be loaded before the native getters below run, or they throw
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
        userAgent = getUserAgent();
        acceptHeader = getAcceptHeader();
        encodingHeader = getEncodingHeader();
        acceptLanguageHeader = getAcceptLanguageHeader();
        cacheControlHeader = getCacheControlHeader();
    }

    private static native String getUserAgent();
    private static native String getAcceptHeader();
    private static native String getEncodingHeader();
    private static native String getAcceptLanguageHeader();
    private static native String getCacheControlHeader();

    /**
     * Shared root for every instance; each instance caches in a subfolder named after its map
     * source, such as "osm".
     */
    private static final File cacheDir = TaxophoneApplication.instance().getCacheDir();
    private final File cacheFolder;
    /**
     * Selects the switch branch in buildTileUrl and the regex in toCacheFileName; a value other
     * than "custom", "gis" or "osm" yields no URL.
     */
    private final String mapSource;
    /**
     * Used for tiles served at the requested zoom; tiles composed from sub-tiles are always
     * 512x512.
     */
    private final int tileWidth, tileHeight;
    /**
     * Computed once in the constructor, so a later theme change only affects instances created
     * afterwards.
     */
    private final boolean invertTiles;
    /**
     * Holds one template from the configured custom map source; it is read once at class load and
     * rebuilt only by resetCustomUrls.
     */
    private static String[] customUrls = new String [] { MapSettings.getInstance().getCustomMapSource() };
    /**
     * These templates take x, y, z in that order, and the resource version is part of the URL, so
     * the cache file name changes when the version changes.
     */
    private static final String[] gisUrls = new String [] {
        "https://tile1.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.instance().getString(R.string.double_gis_maps_version) + ".png",
        "https://tile2.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.instance().getString(R.string.double_gis_maps_version) + ".png",
        "https://tile3.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.instance().getString(R.string.double_gis_maps_version) + ".png",
        "https://tile4.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + TaxophoneApplication.instance().getString(R.string.double_gis_maps_version) + ".png"
    };
    /**
     * Unlike the 2GIS templates, these take z, x, y.
     */
    private static final String[] osmUrls = new String [] {
        "https://a.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
        "https://b.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
        "https://c.tile.openstreetmap.org/%1$d/%2$d/%3$d.png"
    };

    /**
     * Live instances read the static array on each URL build, so they pick up the new template on
     * their next tile request.
     */
    public static void resetCustomUrls() {
        customUrls = new String [] { MapSettings.getInstance().getCustomMapSource() };
    }

    /**
     * Returns null when the file is missing, the URL is empty, the folder cannot be created, or
     * the file has expired; an expired file is deleted here.
     */
    private byte[] readCachedTile(String url) {
        if (!isCached(url) || TextUtils.isEmpty(url) || !ensureCacheDir()) {
            return null;
        }
        final String fileName = toCacheFileName(url);
        if (!TextUtils.isEmpty(fileName)) {
            final File cache = new File(cacheFolder, fileName);
            if (cache.exists() && isExpired(cache.lastModified())) {
                cache.delete();
                return null;
            }
            AppLogger.getInstance().debug(CacheableTileProvider.class, cache.getPath());
            byte[] tileDataBytes = null;
            FileInputStream stream = null;
            try {
                try {
                    // Touching the file before reading restarts its seven-day expiry, so tiles
                    // that keep being used stay cached.
                    cache.setLastModified((new Date()).getTime());
                    // The buffer is sized from the file length; a read failure is logged and the
                    // array is returned anyway.
                    tileDataBytes = new byte[(int) cache.length()];
                    stream = new FileInputStream(cache);
                    stream.read(tileDataBytes);
                } catch (IOException ex) {
                    AppLogger.getInstance().logException(ex);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        AppLogger.getInstance().logException(ex);
                    }
                }
            }
            return tileDataBytes;
        }
        return null;
    }

    private String toFormatTemplate(String source) {
        if (!TextUtils.isEmpty(source) && source.contains("{z}/{x}/{y}")) {
            return source.replaceAll("\\{[zxy]\\}", "%d");
        }
        return source;
    }

    /**
     * A fresh existing file is kept and only touched, an expired one is replaced, and write errors
     * are logged, not thrown.
     */
    private void writeCachedTile(final byte[] bytes, String url) {
        if(bytes == null || bytes.length == 0 || TextUtils.isEmpty(url) || !ensureCacheDir()){
            return;
        }
        final String fileName = toCacheFileName(url);
        if (!TextUtils.isEmpty(fileName)) {
            final File cache = new File(cacheFolder, fileName);
            if (cache.exists()) {
                if (isExpired(cache.lastModified())) {
                    cache.delete();
                } else {
                    cache.setLastModified(System.currentTimeMillis());
                    return;
                }
            }
            FileOutputStream stream = null;
            try {
                try {
                    stream = new FileOutputStream(cache);
                    stream.write(bytes);
                } catch (Exception ex) {
                    AppLogger.getInstance().logException(ex);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        AppLogger.getInstance().logException(ex);
                    }
                }
            }
        }
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    private static byte[] encodePng(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] data = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            AppLogger.getInstance().logException(ex);
        }
        return data;
    }

    /**
     * Called before every cache read and write, so a folder removed while the app runs is created
     * again.
     */
    private boolean ensureCacheDir() {
        return makeCacheDir();
    }

    /**
     * With clamping off, every zoom passes; otherwise the range is inclusive, so with min 3 and
     * max 18, zoom 19 fails and fetchTile returns null.
     */
    private boolean isZoomAllowed(int zoom) {
        int maxZoom = MapSettings.getInstance().getMaxZoom();
        int minZoom = MapSettings.getInstance().getMinZoom();
        return !MapSettings.getInstance().isZoomClamped() || zoom >= minZoom && zoom <= maxZoom;
    }

    /**
     * Removes only expired files from the three known source folders, leaving fresh tiles in
     * place.
     */
    private static void clearCache() {
        File customCacheFolder = new File(cacheDir, "custom");
        if (customCacheFolder.exists()) {
            deleteExpiredFiles(customCacheFolder.listFiles());
        }
        File gisCacheFolder = new File(cacheDir, "gis");
        if (gisCacheFolder.exists()) {
            deleteExpiredFiles(gisCacheFolder.listFiles());
        }
        File osmCacheFolder = new File(cacheDir, "osm");
        if (osmCacheFolder.exists()) {
            deleteExpiredFiles(osmCacheFolder.listFiles());
        }
    }

    /**
     * listFiles can return null, for example when the path is not a directory, so null is handled.
     */
    private static void deleteExpiredFiles(File[] files) {
        if (files != null && files.length > 0) {
            for (File file: files) {
                if (file != null && isExpired(file.lastModified())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * mkdir creates only the last level, so the app cache directory must already exist.
     */
    private boolean makeCacheDir() {
        if (!cacheFolder.exists()) {
            try {
                return cacheFolder.mkdir();
            } catch (SecurityException ex) {
                AppLogger.getInstance().logException(ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing runs until the result is subscribed, and the work runs on whatever scheduler the
     * subscriber picks.
     */
    public static Completable clearCacheAsync() {
        return Completable.fromAction(() -> CacheableTileProvider.clearCache());
    }

    /**
     * Returns null for an empty URL, any exception, or an empty body; a non-empty body is also
     * written to the cache.
     */
    private Tile downloadTile(final String url) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        ByteArrayOutputStream outputArray = null;
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            URL urlObj = new URL(url);
            AppLogger.getInstance().debug(CacheableTileProvider.class, urlObj.toString());
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestProperty("User-Agent", CacheableTileProvider.userAgent);
            connection.setRequestProperty("Accept", CacheableTileProvider.acceptHeader);
            connection.setRequestProperty("Accept-Encoding", CacheableTileProvider.encodingHeader);
            connection.setRequestProperty("Accept-Language", CacheableTileProvider.acceptLanguageHeader);
            connection.setRequestProperty("Cache-Control", CacheableTileProvider.cacheControlHeader);
            // Only the connect timeout is set here.
            connection.setConnectTimeout(30000);
            connection.connect();
            stream = connection.getInputStream();
            outputArray = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the body in 1 KB chunks until read returns -1 at end of stream.
            for(int len = 0; (len = stream.read(buffer, 0, 1024)) != -1;) {
                outputArray.write(buffer, 0, len);
            }
            outputArray.flush();
            byte[] dataBytes = outputArray.toByteArray();
            if (dataBytes.length > 0) {
                writeCachedTile(dataBytes, url);
                return new Tile(tileWidth, tileHeight, dataBytes);
            }
        } catch (Exception ex) {
            AppLogger.getInstance().logException(ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    AppLogger.getInstance().logException(ex);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (outputArray != null) {
                try {
                    outputArray.close();
                } catch (IOException ex) {
                    AppLogger.getInstance().logException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Transparent 512x512 canvas that holds the four 256px sub-tiles in a 2x2 grid.
     */
    private Bitmap createBlankBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x0);
        return bitmap;
    }

    /**
     * The bound is inclusive: callers pass length - 1, so for four 2GIS servers max is 3 and
     * nextInt(4) gives 0 to 3.
     */
    private int randomIndex(int max) {
        return new Random().nextInt(max + 1);
    }

    /**
     * Returns null when the zoom is not allowed or the source is unknown; custom URLs are returned
     * without a probe, while 2GIS and OSM URLs are checked against the cache or the network first.
     */
    private String buildTileUrl(int x, int y, int z) {
        if (!isZoomAllowed(z)) {
            return null;
        }
        switch (mapSource) {
            case "custom":
                return String.format(
                        Locale.US,
                        toFormatTemplate(CacheableTileProvider.customUrls[0]),
                        z, x, y
                );
            case "gis":
                final String gisUrl = String.format(
                        Locale.US,
                        CacheableTileProvider.gisUrls[randomIndex(CacheableTileProvider.gisUrls.length - 1)],
                        x, y, z
                );
                // A fresh cache file skips the network probe; the cache name is built from tile
                // coordinates only, so a copy from any server matches.
                if (isFreshCached(toCacheFileName(gisUrl)) || probeUrl(gisUrl, true)) {
                    return gisUrl;
                }
                // Retries each server in order, including the one just tried at random.
                for (String source: CacheableTileProvider.gisUrls) {
                    String sampleUrl = String.format(
                            Locale.US,
                            source,
                            x, y, z
                    );
                    if (isFreshCached(toCacheFileName(sampleUrl)) || probeUrl(sampleUrl, true)) {
                        return sampleUrl;
                    }
                }
                // no 2GIS server answered: falls through to the OSM servers
            case "osm":
                // When a 2GIS provider reaches this point, the 2GIS cache-name pattern does not
                // match OSM URLs, so these tiles are probed on every request and never cached.
                final String osmUrl = String.format(
                    Locale.US,
                    CacheableTileProvider.osmUrls[randomIndex(CacheableTileProvider.osmUrls.length - 1)],
                    z, x, y
                );
                if (isFreshCached(toCacheFileName(osmUrl)) || probeUrl(osmUrl, true)) {
                    return osmUrl;
                }
                for (String source: CacheableTileProvider.osmUrls) {
                    String sampleUrl = String.format(
                        Locale.US,
                        source,
                        z, x, y
                   );
                    if (isFreshCached(toCacheFileName(sampleUrl)) || probeUrl(sampleUrl, true)) {
                        return sampleUrl;
                    }
                }
                break;
        }

        return null;
    }

    /**
     * XOR with 0xffffff flips RGB and keeps alpha: opaque white 0xFFFFFFFF becomes 0xFF000000, and
     * transparent 0x00000000 stays transparent. The bitmap must be mutable, as createBlankBitmap's
     * is.
     */
    private void invertBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int c = bitmap.getPixel(x, y);
                int i = c ^ 0xffffff;
                bitmap.setPixel(x, y,i);
            }
        }
    }

    /**
     * Unlike readCachedTile, this check does not touch the file's modified time.
     */
    private boolean isFreshCached(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File cache = new File(cacheFolder, fileName);
        return cache.exists() && !isExpired(cache.lastModified());
    }

    /**
     * Checks existence only; callers check expiry themselves.
     */
    private boolean isCached(String url) {
        final String fileName = toCacheFileName(url);
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        return new File(cacheFolder, fileName).exists();
    }

    /**
     * A week is 604,800,000 ms, which fits in an int; a file last modified eight days ago counts
     * as expired.
     */
    private static boolean isExpired(long lastModified) {
        final long week = 1000 * 60 * 60 * 24 * 7;
        return lastModified + week < System.currentTimeMillis();
    }

    /**
     * Accepts any HTTP 200, without requiring a positive Content-Length.
     */
    private Boolean isUrlReachable(String url) {
        return probeUrl(url, false);
    }

    /**
     * Enables auto-switch exactly when the source is unreachable and passes the result through
     * unchanged.
     */
    private static Boolean applyInvertSetting(Boolean isReachable) {
        MapSettings.getInstance().setAutoSwitchEnabled(!isReachable);
        return isReachable;
    }

    /**
     * For a custom source, nothing runs until subscription; then tile (1,1,1) is probed. If
     * clamping excludes zoom 1, the URL is null, the probe fails and auto-switch is enabled. Other
     * sources disable auto-switch at once.
     */
    public Completable verifyCustomSource() {
        if (mapSource.equals("custom")) {
            final String url = buildTileUrl(1, 1, 1);
            return Single.fromCallable(() -> CacheableTileProvider.this.isUrlReachable(url))
                .map((isReachable) -> CacheableTileProvider.applyInvertSetting(isReachable))
                .ignoreElement();
        } else {
            MapSettings.getInstance().setAutoSwitchEnabled(false);
            return Completable.complete();
        }
    }

    /**
     * True only for OSM, 2GIS or custom providers while the dark theme is on and the offline map
     * is off.
     */
    private boolean needsInversion() {
        final MapSettings.MapProvider mapProvider = MapSettings.getInstance().getMapProvider();
        final boolean isOfflineMapEnabled = MapSettings.getInstance().isOfflineMapEnabled();
        return (
            mapProvider == MapSettings.MapProvider.OSM ||
            mapProvider == MapSettings.MapProvider.DOUBLE_GIS ||
            mapProvider == MapSettings.MapProvider.CUSTOM
        ) && SystemUtils.isDarkThemeActive() && !isOfflineMapEnabled;
    }

    /**
     * Returns false for an empty URL or any IOException, with a 2-second connect timeout.
     */
    private boolean probeUrl(String urlString, boolean fetchTile) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        try {
            // This static setting applies to every HttpURLConnection in the process, so a 3xx
            // response counts as unreachable here.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            urlConnection.setRequestProperty("User-Agent", CacheableTileProvider.userAgent);
            urlConnection.setRequestProperty("Accept", CacheableTileProvider.acceptHeader);
            urlConnection.setRequestProperty("Accept-Encoding", CacheableTileProvider.encodingHeader);
            urlConnection.setRequestProperty("Accept-Language", CacheableTileProvider.acceptLanguageHeader);
            urlConnection.setRequestProperty("Cache-Control", CacheableTileProvider.cacheControlHeader);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(false);
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(2000);
            if (fetchTile) {
                // getContentLength returns -1 when the length is unknown, so such responses fail
                // this check.
                return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK &&
                    urlConnection.getContentLength() > 0;
            } else {
                return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Builds tile (x,y,zoom) from the four tiles of zoom+1. For example, (3,5,10) uses (6..7,
     * 10..11) at zoom 11, each drawn at a 256px offset. It returns false only when all four are
     * null or NO_TILE.
     */
    private boolean drawSubTiles(Canvas canvas, int zoom, int x, int y) {
        int subZoom = zoom + 1;
        int subX = x * 2;
        int subY = y * 2;
        // Each fetch can probe and download over the network, and the four run one after another
        // on the calling thread.
        Tile topLeftSubTile = fetchTile(subX, subY, subZoom);
        Tile bottomLeftSubTile = fetchTile(subX, subY + 1, subZoom);
        Tile topRightSubTile = fetchTile(subX + 1, subY,subZoom);
        Tile bottomRightSubTile = fetchTile(subX + 1, subY + 1, subZoom);

        if ((topLeftSubTile == null || topLeftSubTile == NO_TILE) && (bottomLeftSubTile == null || bottomLeftSubTile == NO_TILE) && (topRightSubTile == null || topRightSubTile == NO_TILE) && (bottomRightSubTile == null || bottomRightSubTile == NO_TILE)) {
            return false;
        }

        Paint paint = new Paint();

        if (topLeftSubTile != null && topLeftSubTile.data != null && topLeftSubTile != NO_TILE) {
            Bitmap topLeftBitmap = BitmapFactory.decodeByteArray(topLeftSubTile.data, 0, topLeftSubTile.data.length);
            if (topLeftBitmap != null) {
                canvas.drawBitmap(topLeftBitmap, 0f, 0f, paint);
                // The pixels are already copied onto the canvas bitmap, so the decoded sub-tile
                // can be freed at once.
                topLeftBitmap.recycle();
            }
        }
        if (bottomLeftSubTile != null && bottomLeftSubTile.data != null && bottomLeftSubTile != NO_TILE) {
            Bitmap bottomLeftBitmap = BitmapFactory.decodeByteArray(bottomLeftSubTile.data, 0, bottomLeftSubTile.data.length);
            if (bottomLeftBitmap != null) {
                canvas.drawBitmap(bottomLeftBitmap, 0f, 256f, paint);
                bottomLeftBitmap.recycle();
            }
        }
        if (topRightSubTile != null && topRightSubTile.data != null && topRightSubTile != NO_TILE) {
            Bitmap topRightBitmap = BitmapFactory.decodeByteArray(topRightSubTile.data, 0, topRightSubTile.data.length);
            if (topRightBitmap != null) {
                canvas.drawBitmap(topRightBitmap, 256f, 0f, paint);
                topRightBitmap.recycle();
            }
        }
        if (bottomRightSubTile != null && bottomRightSubTile.data != null && bottomRightSubTile != NO_TILE) {
            Bitmap bottomRightBitmap = BitmapFactory.decodeByteArray(bottomRightSubTile.data, 0, bottomRightSubTile.data.length);
            if (bottomRightBitmap != null) {
                canvas.drawBitmap(bottomRightBitmap, 256f, 256f, paint);
                bottomRightBitmap.recycle();
            }
        }
        return true;
    }

    /**
     * Prefers a non-empty cached copy and downloads only when none exists; it returns null when no
     * URL can be built.
     */
    private Tile fetchTile(int x, int y, int zoom) {
        String tileUrl = buildTileUrl(x, y, zoom);
        if (TextUtils.isEmpty(tileUrl)) {
            return null;
        }
        byte[] tileData = readCachedTile(tileUrl);
        if (tileData != null && tileData.length > 0) {
            return new Tile(tileWidth, tileHeight, tileData);
        }
        return downloadTile(tileUrl);
    }

    public CacheableTileProvider(String mapSource, int width, int height) {
        this.mapSource = mapSource;
        // Each source gets its own folder, for example cacheDir/gis.
        this.cacheFolder = new File(cacheDir, this.mapSource);
        this.tileWidth = width;
        this.tileHeight = height;
        ensureCacheDir();
        // Must run after the fields above are set, because later tile calls depend on this flag.
        this.invertTiles = needsInversion();
    }

    /**
     * For example, a request for (3,5) at zoom 10 is built from zoom 11 tiles; if none exists, the
     * plain zoom 10 tile is returned, neither inverted nor resized.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        final Bitmap bitmap = createBlankBitmap();
        Canvas canvas = new Canvas(bitmap);
        boolean isFound = drawSubTiles(canvas, zoom, x, y);
        if (invertTiles) {
            invertBitmap(bitmap);
        }
        // The bitmap is encoded before isFound is checked, so it can be recycled on both paths.
        final byte[] bitmapBytes = encodePng(bitmap);
        bitmap.recycle();
        if (isFound) {
            return new Tile(512, 512, bitmapBytes);
        }
        return fetchTile(x, y, zoom);
    }

    /**
     * A 2GIS URL ending "x=6&y=10&z=11&v=V.png" gives "6_10_11_V.cache", where V is the version
     * digits. Other sources use the last three numeric path segments, so ".../11/6/10.png" gives
     * "11_6_10.cache"; other URL shapes give null and are not cached.
     */
    String toCacheFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String re;
        if (mapSource.equals("gis")) {
            re = "^.*x=(\\d+)&y=(\\d+)&z=(\\d+)&v=([\\d.]+).png$";
        } else {
            re = "^.*/(\\d+)/(\\d+)/(\\d+).png$";
        }
        if (TextUtils.isEmpty(re)) {
            return null;
        }
        Matcher matcher = Pattern.compile(re, Pattern.CASE_INSENSITIVE).matcher(url);
        if (matcher.find()) {
            String tileZ = matcher.group(1);
            String tileX = matcher.group(2);
            String tileY = matcher.group(3);
            if (
                mapSource.equals("gis") &&
                !TextUtils.isEmpty(tileZ) && !TextUtils.isEmpty(tileX) && !TextUtils.isEmpty(tileY)
            ) {
                String gisVersion = matcher.group(4);
                if (!TextUtils.isEmpty(gisVersion)) {
                    return String.format("%1$s_%2$s_%3$s_%4$s.cache", tileZ, tileX, tileY, gisVersion);
                }
            }
            // Used for non-2GIS sources, or when a 2GIS match has no version group.
            if (
                !TextUtils.isEmpty(tileZ) && !TextUtils.isEmpty(tileX) && !TextUtils.isEmpty(tileY)
            ) {
                return String.format("%1$s_%2$s_%3$s.cache", tileZ, tileX, tileY);
            }
        }
        return null;
    }

}
