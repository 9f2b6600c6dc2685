/*
 * Static setters, one per dependency, that write the analytics, selected-photos and logging fields
 * of a presenter that is already built. Because the presenter is in another package, those fields
 * must be public.
 */
package mediaviewer;

import analytics.AnalyticsTracker;
import app.log.AppLogger;
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter;
import app.photos.SelectedPhotosHolder;

/**
 * Sets the injected fields of MediaViewerPresenter; the app graph calls one setter a field.
 */
public abstract class MediaViewerPresenterInjector {

    public static void injectAnalyticsProvider(MediaViewerPresenter instance, AnalyticsTracker value) {
        instance.analyticsProvider = value;
    }

    public static void injectContentProvider(MediaViewerPresenter instance, SelectedPhotosHolder value) {
        instance.contentProvider = value;
    }

    public static void injectLoggingProvider(MediaViewerPresenter instance, AppLogger value) {
        instance.loggingProvider = value;
    }
}
