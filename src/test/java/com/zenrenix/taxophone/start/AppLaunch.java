/*
 * Boots the app under Robolectric as a launcher would and follows every activity the screens
 * start, one after another, until one stays. It then prints that screen's visible texts and those
 * of any dialog showing, and saves a PNG of its decor view. The launcher is found with a package
 * manager query for MAIN/LAUNCHER. awaitNext alternates looper idles with real sleeps to catch the
 * next started intent or a dialog. printTexts walks the view tree depth first. Native graphics
 * mode is what makes drawing into the bitmap produce real pixels.
 */
package com.zenrenix.taxophone.start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity, with the
 * manifest's Application. Prints the activity that is resumed once the main looper is idle, the
 * texts its screen shows, and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // Passing null when the query is empty turns an empty result into a failure carrying the
        // message. Only the first match is used after that.
        assertNotNull("The manifest names no launcher activity yet (the launcher does not compile yet)",
                launchers.isEmpty() ? null : launchers);
        String name = launchers.get(0).activityInfo.name;
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Launcher: " + name);
        Class<? extends Activity> launcher;
        try {
            // asSubclass throws ClassCastException for a class that is not an Activity. A missing
            // class becomes an AssertionError, so StartApp prints only its message, without a
            // stack trace.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("The launcher " + name + " does not compile yet (build/excluded-sources.txt)");
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, main.setClassName(context, name)).setup();
        Activity shown = controller.get();
        Intent next = awaitNext(shown);
        // The chain ends when awaitNext returns null, meaning nothing was started within its time
        // or a dialog is showing, or when the started intent has no component.
        while (next != null && next.getComponent() != null) {
            System.out.println("Started next: " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Each next screen is built from the very intent the previous one sent, so its extras
            // arrive as the app set them.
            shown = Robolectric.buildActivity(nextClass, next).setup().get();
            next = awaitNext(shown);
        }
        System.out.println("Resumed: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog shown:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Math.max(1, ...) guards against a decor view that was never laid out: createBitmap
        // rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * Lets the main looper run while the screen's background work (its loads on the IO threads)
     * settles, for up to ten seconds, and returns the screen it started, if any.
     */
    private static Intent awaitNext(Activity shown) throws InterruptedException {
        // 50 rounds with a 200 ms sleep give the ten-second limit. The sleep lets background
        // threads post their results to the main looper before the next idle.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each started screen is seen
            // once.
            Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // A showing dialog also ends the wait, and null is returned then, so the caller stays
            // on the current screen and prints the dialog.
            if (next != null || (dialog != null && dialog.isShowing())) {
                return next;
            }
            Thread.sleep(200);
        }
        return null;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE cuts off its whole subtree, so the texts of hidden containers
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, leaving only labels that actually show something.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
