/*
 * Base activity for a double-back exit: the first back press shows a toast, and a second press
 * within 2000 ms closes every activity of the task. Each press restarts a timer whose firing
 * resets the press count. When the count is 2, onDestroy runs the optional exitAction and then
 * ends the process.
 */
package com.zenrenix.taxophone.view.activities;

import app.log.AppLogger;

import io.reactivex.Completable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.util.concurrent.TimeUnit;

import app.rx.schedulers.IoScheduler;

import io.reactivex.disposables.Disposable;

public class AppFinishActivity extends BaseActivity {

    protected Runnable exitAction;

    private Disposable exitTimer;

    /**
     * Presses since the last timer reset: 1 means the toast was shown, 2 means the exit was
     * triggered.
     */
    private int backPressCount;

    private void resetBackPressCount() {
        backPressCount = 0;
    }

    private void showExitToast() {
        showMessageById(R.string.exit_toast_msg);
    }

    /**
     * Each press starts a new timer, and when it fires the count goes back to 0. Any earlier
     * timer is disposed first, so only the timer of the latest press can reset the count.
     */
    private void startExitTimer() {
        if ((exitTimer != null) && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }
        exitTimer = Completable.timer(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.io())
                .subscribe(
                        this::resetBackPressCount,
                        t -> AppLogger.getInstance().logException(t)
                );
    }

    @Override
    public void onBackPressed() {
        startExitTimer();

        // Example: a press at 0 ms gives count 1 and a toast, and a press at 1500 ms gives count 2
        // and finishAffinity. If the second press comes at 2500 ms, the timer has already reset
        // the count, so it becomes 1 and the toast shows again. Presses past 2 match neither
        // branch.
        backPressCount++;

        if (backPressCount == 2) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            finishAffinity();
        } else if (backPressCount < 2) {
            showExitToast();
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is disposed first so it cannot reset the count between the two checks below.
        if ((exitTimer != null) && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }

        if (backPressCount == 2) {
            if (exitAction != null) {
                exitAction.run();
            }
        }

        exitAction = null;

        super.onDestroy();

        if (backPressCount == 2) {
            // The process exit comes after super.onDestroy, so the base class's teardown finishes
            // before the process ends.
            Runtime.getRuntime().exit(0);
        }
    }
}
