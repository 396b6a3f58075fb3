/*
 * Robolectric tests of the activity's guard against WebView render-process crashes. A scan posted
 * on the activity's Handler wraps a dialog WebView's client in a RenderProcessSafeWebViewClient
 * and leaves the Cordova WebView's client alone. An unhandled render crash can arrive through that
 * wrapper or through the activity's default uncaught-exception handler; either way it restarts
 * through the Launcher alias and exits with status 10, which exitStatusOf catches with a
 * SecurityManager. Destroying the activity ends the scan and restores the earlier handler.
 */
package com.seltavex.rendererguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualelio.monster.seer.MainActivity;
import com.qualelio.monster.seer.TestApp;
import com.qualelio.taomeesdk.QualelioSDK;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RendererGuardTest {

    /**
     * Reports a crash of the renderer (didCrash true), not a kill by the system.
     */
    private static RenderProcessGoneDetail crashed() {
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }

    /** Runs what would end the process with System.exit, and gives the exit status it asked for. */
    private static int exitStatusOf(Runnable crash) {
        SecurityManager previous = System.getSecurityManager();
        // -1 comes back when crash ends without calling System.exit.
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                // System.exit calls checkExit before halting, so this throw records the code and
                // unwinds out of crash.run instead of ending the test JVM.
                throw new SecurityException("exit " + code);
            }

            // Granting all other permissions keeps the code under test and the restore in finally
            // from being refused.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            crash.run();
        } catch (SecurityException expected) {
            // the exit that the test stopped
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    public void theActivityGuardsDialogWebViewsAndRestartsOnAnUnhandledCrash() throws Exception {
        MainActivity activity = TestApp.startApp();
        WebView cordovaView = (WebView) TestApp.appView(activity).getView();
        WebViewClient cordovaClient = shadowOf(cordovaView).getWebViewClient();
        QualelioSDK.getInstance().openUrl("https://game.example/help", activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView dialogView = TestApp.webView(dialog);
        // Lets the activity's periodic scan run and wrap the new dialog's client.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        WebViewClient guarded = shadowOf(dialogView).getWebViewClient();
        assertEquals("RenderProcessSafeWebViewClient", guarded.getClass().getSimpleName());
        assertEquals(cordovaClient, shadowOf(cordovaView).getWebViewClient());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Another scan leaves the same wrapper in place, so a wrapped client is not wrapped twice.
        assertEquals(guarded, shadowOf(dialogView).getWebViewClient());
        // The wrapped client still handles the page's commands.
        assertTrue(TestApp.navigate(dialog, "qualelio://close"));
        assertFalse(dialog.isShowing());

        // Because the stopped exit unwinds the call, the restart and finish checked below were
        // done before System.exit.
        assertEquals(10, exitStatusOf(() -> guarded.onRenderProcessGone(dialogView, crashed())));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.qualelio.monster.seer.Launcher", restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUncaughtRenderCrashRestartsAndOtherCrashesPassOn() throws Exception {
        MainActivity activity = TestApp.startApp();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception without the render-process cause starts no restart.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The marker message sits on the cause, one level below the thrown exception, and is still
        // found.
        RuntimeException renderCrash = new RuntimeException("wrapped",
                new IllegalStateException("WebView did not handle render process gone"));
        assertEquals(10, exitStatusOf(() -> handler.uncaughtException(Thread.currentThread(), renderCrash)));
        assertEquals("com.qualelio.monster.seer.Launcher", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDestroyedActivityEndsItsScanLoopAndHandsTheCrashHandlerBack() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity activity = TestApp.startApp();
        // The scan's Handler and Runnable, read from private fields.
        Handler scans = ReflectionHelpers.getField(activity, "webViewGuardHandler");
        Runnable scan = ReflectionHelpers.getField(activity, "webViewGuardTask");
        assertTrue(scans.hasCallbacks(scan));
        assertNotEquals(before, Thread.getDefaultUncaughtExceptionHandler());
        // Destroying drops the pending scan and puts back the handler that was in place before
        // start.
        TestApp.controller.pause().stop().destroy();
        assertFalse(scans.hasCallbacks(scan));
        assertEquals(before, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void thePluginTakesTheDeadWebViewDownAndRestartsTheActivity() throws Exception {
        MainActivity activity = TestApp.startApp();
        WebView cordovaView = (WebView) TestApp.appView(activity).getView();
        // Returning true reports the crash as handled, so no exit is asked for; the plugin instead
        // detaches the dead view and restarts MainActivity, not the Launcher alias.
        assertTrue(shadowOf(cordovaView).getWebViewClient().onRenderProcessGone(cordovaView, crashed()));
        assertNull(cordovaView.getParent());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
