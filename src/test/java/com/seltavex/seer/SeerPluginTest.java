/*
 * Robolectric tests of CordovaSeerPlugin's actions: switching the launcher icon between activity
 * aliases, the screen's safe area, saving images to the photo album, and the permission prompt
 * that saving needs below Android 10. Each test calls actions through TestApp.execute and reads
 * the first result's message. restart destroys and rebuilds the activity, and that is when a
 * pending icon switch is applied. The DecodeFileAsStream shadow lets a file's MIME type be read
 * from its bytes.
 */
package com.seltavex.seer;

import static com.qualelio.monster.seer.TestApp.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import com.qualelio.monster.seer.MainActivity;
import com.qualelio.monster.seer.TestApp;
import com.qualelio.monster.seer.TestApp.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeerPluginTest.DecodeFileAsStream.class)
public class SeerPluginTest {
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.startApp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = TestApp.pageLoaded(controller.get());
    }

    @After
    public void tearDown() {
        // Puts SDK_INT back to 35, the Android 15 level the tests run at, after a test lowers it
        // to 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Waits until the callback holds a result and returns the first one's message, the value's
     * JSON text such as a quoted string; later results are ignored.
     */
    private String message(String action, Object... args) throws Exception {
        Callback callback = execute(activity, "CordovaSeerPlugin", action, args);
        TestApp.waitUntil(() -> !callback.results.isEmpty());
        return callback.results.get(0).getMessage();
    }

    /**
     * The destroy is what makes the plugin apply any pending icon switch.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = TestApp.pageLoaded(controller.get());
    }

    @Test
    public void appIconsSwitchWhenThePluginIsDestroyed() throws Exception {
        assertEquals("\"\"", message("getCurrentAppIconName"));
        assertEquals("1", message("isPrimaryAppIcon"));
        // A name that no alias has, and a change that the active icon asked for again drops,
        // leave the launcher as it is.
        assertEquals("1", message("setAppIcon", "Missing"));
        restart();
        assertEquals("\"\"", message("getCurrentAppIconName"));
        assertEquals("1", message("setAppIcon", "Classic"));
        // Asking for the still-active primary icon answers 0 and drops the pending Classic switch,
        // so the next restart still reports no name.
        assertEquals("0", message("setAppIcon", ""));
        restart();
        assertEquals("\"\"", message("getCurrentAppIconName"));
        assertEquals("0", message("setAppIcon", ""));
        assertEquals("1", message("setAppIcon", "Classic"));
        // Destroying applies the Classic switch: its alias is enabled and the default Launcher
        // alias disabled.
        controller.pause().stop().destroy();
        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new android.content.ComponentName(activity, "com.qualelio.monster.seer.LauncherClassic")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new android.content.ComponentName(activity, "com.qualelio.monster.seer.Launcher")));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = TestApp.pageLoaded(controller.get());
        assertEquals("\"Classic\"", message("getCurrentAppIconName"));
        assertEquals("0", message("isPrimaryAppIcon"));
        // Going back to the primary icon answers 1 and re-enables the Launcher alias on destroy.
        assertEquals("1", message("setAppIcon", ""));
        controller.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new android.content.ComponentName(activity, "com.qualelio.monster.seer.Launcher")));
    }

    @Test
    public void safeAreaFallsWithinTheScreen() throws Exception {
        // A navigation bar: the app's part of the display is shorter than the display.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        shadowOf(display).setHeight(real.heightPixels - 48);
        JSONObject area = new JSONObject(message("getSafeAreaXywh"));
        // screenHeight is the full display from the real metrics, not the app's shortened part.
        assertEquals(real.heightPixels, area.getInt("screenHeight"));
        JSONObject insets = area.getJSONObject("insets");
        // The area is the screen less each side's inset, so top 24 and bottom 48 on a
        // 2000-pixel-high screen would give h 1928, and x is the left inset.
        assertEquals(area.getInt("screenWidth") - insets.getInt("left") - insets.getInt("right"), area.getInt("w"));
        assertEquals(area.getInt("screenHeight") - insets.getInt("top") - insets.getInt("bottom"), area.getInt("h"));
        assertEquals(insets.getInt("left"), area.getInt("x"));
        assertEquals("insets", area.getString("source"));
    }

    @Test
    public void imagesAreSavedToTheAlbumOrRefused() throws Exception {
        // From SDK 29 an app adds to MediaStore without a storage permission, so at 35 the status
        // is notRequired.
        assertEquals("notRequired", new JSONObject(message("getPhotoAlbumPermissionStatus")).getString("status"));
        // The asked-for name keeps its stem but takes the extension of the image's real type:
        // shot.JPG holding PNG data is saved as shot.png.
        JSONObject saved = new JSONObject(message("saveImageToAlbum", PNG, "shot.JPG"));
        assertTrue(saved.getString("uri").startsWith("content://media/external/images/media/"));
        assertEquals("shot.png", saved.getString("fileName"));
        assertEquals("image/png", saved.getString("mimeType"));

        File jpeg = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A JPEG file path with an empty name is typed from the file's bytes through decodeFile,
        // which relies on the DecodeFileAsStream shadow.
        assertEquals("image/jpeg", new JSONObject(message("saveImageToAlbum", jpeg.getAbsolutePath(), "")).getString("mimeType"));

        // A name with a parent-directory segment is refused, even after newlines.
        assertEquals("INVALID_ARGUMENT", new JSONObject(message("saveImageToAlbum", PNG, "../up")).getString("code"));
        assertEquals("INVALID_ARGUMENT", new JSONObject(message("saveImageToAlbum", PNG, "a\n\n/../up")).getString("code"));
        // Other bad sources each have their own code: data that is not an image, an http URL, and
        // a path with no file.
        assertEquals("INVALID_IMAGE", new JSONObject(message("saveImageToAlbum", "data:image/png;base64,aGVsbG8=", "a")).getString("code"));
        assertEquals("INVALID_SOURCE", new JSONObject(message("saveImageToAlbum", "https://cdn.example/a.png", "a")).getString("code"));
        assertEquals("FILE_NOT_FOUND", new JSONObject(message("saveImageToAlbum", "/data/none.png", "a")).getString("code"));

        execute(activity, "CordovaSeerPlugin", "openAppSettings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.qualelio.monster.seer", settings.getDataString());
    }

    @Test
    public void belowAndroid10TheLegacyPermissionsAreAskedFor() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // This device runs Android 15, so the manifest's permissions up to SDK 28 are not in force.
        assertEquals("unavailable", new JSONObject(message("getPhotoAlbumPermissionStatus")).getString("status"));
        // With no legacy permission declared, a save fails at once without a prompt.
        assertEquals("MISSING_PERMISSION", new JSONObject(message("saveImageToAlbum", PNG, "a")).getString("code"));
        // Declares LEGACY_PERMISSIONS in the package info so the plugin may ask for them.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
                SeerImageAlbum.LEGACY_PERMISSIONS;
        assertEquals("unknown", new JSONObject(message("getPhotoAlbumPermissionStatus")).getString("status"));
        Callback reloaded = execute(activity, "CordovaSeerPlugin", "saveImageToAlbum", PNG, "a");
        TestApp.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // WRITE_EXTERNAL_STORAGE is the second name in the request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // While that prompt is open, a second save is refused as BUSY.
        assertEquals("BUSY", new JSONObject(message("saveImageToAlbum", PNG, "b")).getString("code"));
        // onReset ends the waiting save with SAVE_FAILED, but the prompt stays open until
        // answered.
        TestApp.plugin(activity, "CordovaSeerPlugin").onReset();
        assertEquals("SAVE_FAILED", new JSONObject(reloaded.results.get(0).getMessage()).getString("code"));
        Object first = shadowOf(activity).getLastRequestedPermission();
        // Empty results, which Android sends for an interrupted request, close the first prompt.
        answerPrompt(new int[0]);

        Callback waiting = execute(activity, "CordovaSeerPlugin", "saveImageToAlbum", PNG, "c");
        // Waits for a new request, so the denial goes to the second prompt.
        TestApp.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != first);
        answerPrompt(new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", new JSONObject(waiting.results.get(0).getMessage()).getString("code"));
        assertEquals("denied", new JSONObject(message("getPhotoAlbumPermissionStatus")).getString("status"));
    }

    /** The user answers the permission prompt, as the system hands the answer to the activity. */
    private void answerPrompt(int[] results) {
        // While this flag is set, Activity.requestPermissions answers a new request at once with
        // empty results; calling onRequestPermissionsResult directly skips the reset the system
        // does, so it is cleared here.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                results.length == 0 ? new String[0] : SeerImageAlbum.LEGACY_PERMISSIONS, results);
    }

    /** Robolectric's decodeFile leaves outMimeType unset; Android reads it from the file as from a stream. */
    @Implements(BitmapFactory.class)
    public static class DecodeFileAsStream extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            // A path that cannot be opened gives null, as BitmapFactory.decodeFile does when it
            // cannot decode.
            try (InputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
