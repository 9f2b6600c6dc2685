/*
 * Tracks network reachability in two layers. Connection errors and HTTP responses turn the
 * ApiClient setting flag on when a request fails, and then clear the router's alternative-server
 * flag. Separately, an enabled flag is switched off by disable and back on by scheduleEnable two
 * seconds later. Each real change of that flag is pushed to the state observable, and at most one
 * pending retry is held in retryTask.
 */
package app.session2;

import app.log.AppLogger;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import retrofit2.Response;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import network.RouterClient;

public class NetworkStatusHandler {
    private final PublishSubject<Boolean> stateSubject;
    private static NetworkStatusHandler instance;
    private boolean enabled;
    private Disposable retryTask;

    public NetworkStatusHandler() {
        stateSubject = PublishSubject.create();
        enabled = true;
    }

    /**
     * Метод вызываем при всех ошибках подключения.
     */
    public void onConnectionError(Throwable exception) {
        // Nothing happens once the setting flag is already on or while this handler is disabled;
        // only timeouts, unknown hosts and refused connections count as failures, and any other
        // exception leaves the flag off.
        if (!ApiClient.getInstance().isSettingEnabled() && enabled) {
            boolean disabled = exception instanceof SocketTimeoutException || exception instanceof UnknownHostException ||
                    exception instanceof ConnectException;

            ApiClient.getInstance().setSettingEnabled(disabled);
            if (disabled) {
                boolean hasAlternativeServerAddress = RouterClient.getInstance().isAlternativeServer();
                if (hasAlternativeServerAddress) {
                    RouterClient.getInstance().setAlternativeServer(false);
                }
            }
        }
    }

    public void onResponse(Response response){
        if (response!=null) {
            if (!ApiClient.getInstance().isSettingEnabled() && enabled) {
                // Any code outside 200-299 counts as failure, e.g. 302 or 500 turn the setting on,
                // while 204 leaves it off.
                boolean disabled = !((response.code()>=HttpURLConnection.HTTP_OK) && (response.code()<HttpURLConnection.HTTP_MULT_CHOICE));
                ApiClient.getInstance().setSettingEnabled(disabled);
                if (disabled) {
                    boolean hasAlternativeServerAddress = RouterClient.getInstance().isAlternativeServer();
                    if (hasAlternativeServerAddress) {
                        RouterClient.getInstance().setAlternativeServer(false);
                    }
                }
            }
        }
    }

    /**
     * Lazily created singleton; the second check inside the lock keeps concurrent first calls from
     * building two instances.
     */
    public static NetworkStatusHandler getInstance() {
        if (instance == null) {
            synchronized (NetworkStatusHandler.class) {
                if (instance == null) {
                    instance = new NetworkStatusHandler();
                }
            }
        }
        return instance;
    }

    /**
     * A PublishSubject replays nothing, so a listener sees only changes made after it subscribes.
     */
    public Observable<Boolean> getStateObservable() {
        return stateSubject;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void scheduleEnable() {
        if (!enabled) {
            scheduleRetry(this::enable);
        }
    }

    /**
     * Emits false only on a real transition, and cancels any pending re-enable so an earlier
     * scheduleEnable cannot undo this call.
     */
    public void disable() {
        if (enabled) {
            enabled = false;
            stateSubject.onNext(false);
        }
        if (retryTask != null) {
            retryTask.dispose();
            retryTask = null;
        }
    }

    private void enable() {
        if (!enabled) {
            enabled = true;
            stateSubject.onNext(true);
        }
    }

    /**
     * Cancels the previous timer first, so repeated scheduleEnable calls keep only the latest
     * two-second wait.
     */
    private void scheduleRetry(BaseActivity.VoidCallback retryCallback) {
        if (retryTask != null) {
            retryTask.dispose();
            retryTask = null;
        }
        retryTask = Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> runRetry(retryCallback), this::onRetryError);
    }

    /**
     * Runs on an io thread after the timer fires; the task reference is then cleared so a later
     * disable finds nothing to cancel.
     */
    private void runRetry(BaseActivity.VoidCallback retryCallback) {
        if (retryCallback != null) {
            retryCallback.call();
        }
        if (retryTask != null) {
            retryTask.dispose();
            retryTask = null;
        }
    }

    /**
     * Logs a timer failure and clears the task so the next scheduleEnable starts fresh.
     */
    private void onRetryError(Throwable t) {
        AppLogger.getInstance().logException(t);
        if (retryTask != null) {
            retryTask.dispose();
            retryTask = null;
        }
    }
}
