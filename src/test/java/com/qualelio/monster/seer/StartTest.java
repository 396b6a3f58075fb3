/*
 * Drives MainActivity through Robolectric's full setup and checks the privacy consent that gates
 * the game page. The first test accepts the consent, then starts a second activity that must skip
 * the dialog, so it depends on whatever the click stored and its two starts must run in this
 * order. The second test declines the consent. Both read the dialog's views by resource id, print
 * what they find so a lone run shows the app's start, and ask loadedUrl which page the WebView was
 * last told to load.
 */
package com.qualelio.monster.seer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.qualelio.taomeesdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start as Android does it: MainActivity with the plugins of config.xml. Run alone, it
 * prints what the app shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartAsksForConsentThenLoadsTheGame() throws Exception {
        // setup() runs the activity through create, start, resume and visible, so the privacy
        // dialog is already showing when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The fixed font scale leaves the app's own configuration as the system gave it.
        Configuration given = activity.getApplicationContext().getResources().getConfiguration();
        // Only locales and densityDpi are compared; a difference in either would mean the
        // activity's configuration changed more than the font scale.
        assertEquals(activity.getResources().getConfiguration().getLocales(), given.getLocales());
        assertEquals(activity.getResources().getConfiguration().densityDpi, given.densityDpi);
        // The most recently shown dialog is the one setup just opened.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        TextView text = privacy.findViewById(R.id.privacy_content_p3);
        // Spans are collected over the whole text, from 0 to its length; each ClickableSpan counts
        // as one policy link.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        TableLayout items = privacy.findViewById(R.id.authTable);
        System.out.println("[start] privacy dialog: " + text.getText());
        System.out.println("[start] policy links: " + links.length);
        StringBuilder titles = new StringBuilder();
        // Each authTable row holds an authTitle view; titles are joined with single spaces and the
        // trailing space is trimmed, so three rows give the three words compared below.
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.append(((TextView) items.getChildAt(i).findViewById(R.id.authTitle)).getText()).append(' ');
        }
        System.out.println("[start] permission items: " + titles.toString().trim());
        assertEquals(4, links.length);
        assertEquals("存储权限 设备信息 相册权限", titles.toString().trim());
        // Null here means no page was loaded while the dialog waits for consent.
        assertNull(loadedUrl(activity));

        privacy.findViewById(R.id.okAuthorizationButton).performClick();
        // The click's follow-up work is posted, so the looper must run it before the dismissal and
        // the page load can be seen.
        ShadowLooper.idleMainLooper();
        assertFalse(privacy.isShowing());
        System.out.println("[start] consent given; game page: " + loadedUrl(activity));
        assertEquals("https://localhost/index.html", loadedUrl(activity));
        // Marks this first page as loaded so it leaves no pending load timeout when the next
        // activity starts.
        TestApp.pageLoaded(activity);

        // A later start goes straight to the game's page.
        ShadowDialog.reset();
        MainActivity again = TestApp.pageLoaded(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNull(ShadowDialog.getLatestDialog());
        System.out.println("[start] second start loads: " + loadedUrl(again));
        assertEquals("https://localhost/index.html", loadedUrl(again));
    }

    @Test
    public void decliningTheConsentClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The exit button must finish the activity without ever loading the game page.
        ShadowDialog.getLatestDialog().findViewById(R.id.exitAuthorizationButton).performClick();
        System.out.println("[start] consent declined; activity finishing: " + activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertNull(loadedUrl(activity));
    }

    /**
     * Searches the views under android.R.id.content; returns null when no WebView has been added
     * yet.
     */
    static String loadedUrl(MainActivity activity) {
        WebView webView = TestApp.findWebView(activity.findViewById(android.R.id.content));
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }
}
