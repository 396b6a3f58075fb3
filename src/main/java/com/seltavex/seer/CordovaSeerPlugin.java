/*
 * Backs several JavaScript actions: choosing the launcher icon by enabling one activity alias,
 * reporting the current icon, measuring the screen's safe area, and saving images to the photo
 * album. Icon changes are deferred: setAppIcon stores the wanted name in shared preferences, and
 * onDestroy applies it by enabling the matching Launcher alias and disabling the others. Album
 * saves run on the thread pool through SeerImageAlbum. On API 28 and below, when the legacy
 * storage permissions are missing, a single task waits in pendingAlbumSave until
 * onRequestPermissionResult, onReset or onDestroy takes it, and every access to that slot holds
 * the plugin's monitor.
 */
package com.seltavex.seer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaSeerPlugin extends CordovaPlugin {
    public static final String LOG_TAG = "plugin.CordovaSeer";

    /**
     * Holds the icon name still to be applied, which is the part after ".Launcher" in the alias
     * name. onDestroy consumes this key and removes it.
     */
    private static final String KEY_PENDING_ALIAS = "pending_alias";
    private static final String PREF_NAME = "icon_pref";
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionResult, so
     * that permission results for other codes are ignored.
     */
    private static final int SAVE_IMAGE_PERMISSION = 8204;
    /**
     * At most one save waits here for a permission answer. It is read and written only inside
     * synchronized (this).
     */
    private SeerImageAlbum pendingAlbumSave;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        Log.i(LOG_TAG, "CordovaSeer pluginInitialize");
    }

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext context) throws JSONException {
        Log.i(LOG_TAG, "CordovaSeer Action " + action);
        if ("isPrimaryAppIcon".equals(action)) {
            return this.isPrimaryAppIcon(args, context);
        } else if ("setAppIcon".equals(action)) {
            return this.setAppIcon(args, context);
        } else if ("getCurrentAppIconName".equals(action)) {
            return this.getCurrentAppIconName(args, context);
        } else if ("getSafeAreaXywh".equals(action)) {
            return this.getSafeAreaXywh(args, context);
        } else if ("getPhotoAlbumPermissionStatus".equals(action)) {
            this.cordova.getActivity().runOnUiThread(() -> {
                try {
                    context.success(SeerImageAlbum.permissionStatus(this.cordova));
                } catch (Exception e) {
                    this.albumError(context, "SAVE_FAILED", "查询相册权限失败：" + e.getMessage());
                }
            });
            return true;
        } else if ("openAppSettings".equals(action)) {
            this.cordova.getActivity().runOnUiThread(() -> {
                try {
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + this.cordova.getContext().getPackageName()));
                    this.cordova.getActivity().startActivity(settingsIntent);
                    context.success();
                } catch (Exception e) {
                    this.albumError(context, "OPEN_SETTINGS_FAILED", "无法打开应用设置：" + e.getMessage());
                }
            });
            return true;
        } else if ("saveImageToAlbum".equals(action)) {
            // The image source and the requested name are read before the work moves to the pool
            // thread. If prepare returns false, the task ends with no further call.
            final String imageSrc = args.optString(0);
            final String requestedName = args.optString(1);
            this.cordova.getThreadPool().execute(() -> {
                SeerImageAlbum task = new SeerImageAlbum(this.cordova.getContext(), this.webView.getResourceApi(), context);
                if (!task.prepare(imageSrc, requestedName)) {
                    return;
                }
                // Above API 28, or when the legacy permissions are already granted, the image is
                // written straight away on this pool thread.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || SeerImageAlbum.hasLegacyPermissions(this.cordova)) {
                    task.write();
                    return;
                }
                // Only one save may wait for a permission. A second request made while one waits
                // fails at once with BUSY.
                synchronized (this) {
                    if (this.pendingAlbumSave != null) {
                        task.fail("BUSY", "另一个保存请求正在等待相册权限");
                        return;
                    }
                    this.pendingAlbumSave = task;
                }
                this.cordova.getActivity().runOnUiThread(() -> {
                    // onReset or onDestroy may have cancelled the task before this UI-thread step
                    // runs. In that case the permission is not requested.
                    synchronized (this) {
                        if (this.pendingAlbumSave != task) {
                            return;
                        }
                    }
                    try {
                        // An "unavailable" status means the permissions cannot be requested at
                        // all. The IllegalStateException maps to MISSING_PERMISSION, and any other
                        // exception maps to SAVE_FAILED.
                        if ("unavailable".equals(SeerImageAlbum.permissionStatus(this.cordova).getString("status"))) {
                            throw new IllegalStateException("安装包缺少旧版存储读写权限声明");
                        }
                        this.cordova.requestPermissions(this, SAVE_IMAGE_PERMISSION, SeerImageAlbum.LEGACY_PERMISSIONS);
                    } catch (Exception e) {
                        synchronized (this) {
                            // The slot is cleared only if it still holds this task, so that a task
                            // stored later is not dropped.
                            if (this.pendingAlbumSave == task) {
                                this.pendingAlbumSave = null;
                            }
                        }
                        task.fail(e instanceof IllegalStateException ? "MISSING_PERMISSION" : "SAVE_FAILED", e.getMessage());
                    }
                });
            });
            return true;
        }
        return false;
    }

    /**
     * Sends a {code, message} object to the error callback. If building the JSON fails, it falls
     * back to the bare code string.
     */
    private void albumError(CallbackContext context, String code, String message) {
        try {
            context.error(new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            context.error(code);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode != SAVE_IMAGE_PERMISSION) {
            return;
        }
        SeerImageAlbum task;
        // The task is taken and the slot is cleared in one locked step, so only one path can
        // complete a given task.
        synchronized (this) {
            task = this.pendingAlbumSave;
            this.pendingAlbumSave = null;
        }
        // Any non-empty result is recorded as a permission prompt, even when no task is waiting.
        if (grantResults.length > 0) {
            SeerImageAlbum.markPermissionRequested(this.cordova.getContext());
        }
        if (task == null) {
            return;
        }
        // Granted only when there is one result per requested permission and all of them are
        // granted. For example, [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length == SeerImageAlbum.LEGACY_PERMISSIONS.length;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            // The write goes back to the thread pool instead of running on the thread that
            // delivered the result.
            this.cordova.getThreadPool().execute(task::write);
        } else {
            task.fail("PERMISSION_DENIED", "未获得相册写入权限，请在系统设置中允许后重试");
        }
    }

    @Override
    public void onReset() {
        // After a page reload the old callback cannot reach a waiting page, so the waiting save is
        // failed first.
        this.cancelPendingAlbumSave();
        super.onReset();
    }

    private void cancelPendingAlbumSave() {
        synchronized (this) {
            if (this.pendingAlbumSave != null) {
                this.pendingAlbumSave.fail("SAVE_FAILED", "页面已重载，请重新保存");
                this.pendingAlbumSave = null;
            }
        }
    }

    /**
     * Compares the name of the currently enabled launcher alias with the default alias declared in
     * the manifest, and answers 1 when they match and 0 otherwise. If neither alias resolves, both
     * sides become "Unknown", which gives 1.
     */
    private boolean isPrimaryAppIcon(CordovaArgs args, CallbackContext context) {
        Context appContext = this.cordova.getContext();
        String iconName = getEnabledAppIconName(appContext);
        String defaultAlias = getManifestDefaultAlias(appContext);
        String defaultName = getIconNameFromAlias(defaultAlias);
        if (defaultName.equals(iconName)) {
            context.success(1);
        } else {
            context.success(0);
        }
        return true;
    }

    private boolean setAppIcon(CordovaArgs args, CallbackContext context) throws JSONException {
        String iconName = args.getString(0);
        Context appContext = this.cordova.getContext();
        // Returns 0 when the requested icon is already active, and 1 when a change has been
        // queued. Asking for the active icon drops any change queued before, so it stays.
        if (iconName != null && iconName.equals(getEnabledAppIconName(appContext))) {
            appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_PENDING_ALIAS).apply();
            context.success(0);
            return true;
        }
        // An empty name falls back to the manifest default. For example, a default alias
        // "com.x.LauncherBlue" stores "Blue". If no default alias is found, "Unknown" is stored;
        // onDestroy finds no declared alias for it, so nothing changes.
        if (iconName == null || iconName.isEmpty()) {
            String defaultAlias = getManifestDefaultAlias(appContext);
            iconName = getIconNameFromAlias(defaultAlias);
        }
        appContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_ALIAS, iconName)
                .apply();
        context.success(1);

        return true;
    }

    private boolean getCurrentAppIconName(CordovaArgs args, CallbackContext context) throws JSONException {
        // Answers "Unknown" when no launcher entry resolves for this package.
        String iconName = getEnabledAppIconName(this.cordova.getContext());
        context.success(iconName);
        return true;
    }

    /**
     * 获取安全区域 xywh 信息
     */
    private boolean getSafeAreaXywh(CordovaArgs args, CallbackContext context) throws JSONException {
        Activity act = this.cordova.getActivity();
        if (act == null) {
            context.error("Activity is null");
            return true;
        }

        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(dm); // px，未扣系统栏
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        // 方向/旋转/decorview flags
        int rotation = act.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = act.getResources().getConfiguration().orientation;
        // Without a decor view, the system UI flags read as 0 and no insets can be read.
        View decor = act.getWindow() != null ? act.getWindow().getDecorView() : null;
        int sysUiVis = decor != null ? decor.getSystemUiVisibility() : 0;
        boolean isFullscreen = false;
        try {
            if (act.getWindow() != null) {
                isFullscreen = (act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            }
        } catch (Exception ignore) {}

        // 默认值
        int L = 0, T = 0, R = 0, B = 0; // 四边 inset
        boolean usedInsets = false;
        boolean usedCutout = false;
        boolean hasCutout = false;

        // 刘海安全区
        int cutL = 0, cutT = 0, cutR = 0, cutB = 0;

        // Root insets are null when the decor view is not attached. In that case every inset stays
        // 0 and the source is "fallback-none".
        WindowInsets rootInsets = decor != null ? decor.getRootWindowInsets() : null;

        if (rootInsets != null) {
            usedInsets = true;

            // 1) 常规 insets（状态栏/导航栏等）
            L = Math.max(0, rootInsets.getSystemWindowInsetLeft());
            T = Math.max(0, rootInsets.getSystemWindowInsetTop());
            R = Math.max(0, rootInsets.getSystemWindowInsetRight());
            B = Math.max(0, rootInsets.getSystemWindowInsetBottom());

            // 2) 刘海（API 28+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = rootInsets.getDisplayCutout();
                if (cutout != null) {
                    usedCutout = true;
                    hasCutout = true;

                    cutL = cutout.getSafeInsetLeft();
                    cutT = cutout.getSafeInsetTop();
                    cutR = cutout.getSafeInsetRight();
                    cutB = cutout.getSafeInsetBottom();

                    // 安全区 = 取更大者（常规 inset 与刘海 inset）
                    L = Math.max(L, cutL);
                    T = Math.max(T, cutT);
                    R = Math.max(R, cutR);
                    B = Math.max(B, cutB);
                }
            }
        }

        String source =
            usedCutout ? "cutout+insets" : usedInsets ? "insets" : "fallback-none";

        // 计算可用内容区（xywh）
        int x = L;
        int y = T;
        // Example: a 1080x2400 screen with T = 100, B = 60 and L = R = 0 gives x = 0, y = 100, w =
        // 1080, h = 2240.
        int w = Math.max(0, screenW - L - R);
        int h = Math.max(0, screenH - T - B);

        // 兜底：若异常为 0，退回整屏
        if (w <= 0 || h <= 0) {
            x = 0;
            y = 0;
            w = screenW;
            h = screenH;
            source = "fallback-fullscreen";
        }

        // 组装返回 JSON
        JSONObject res = new JSONObject();
        res.put("x", x);
        res.put("y", y);
        res.put("w", w);
        res.put("h", h);

        // 设备/系统信息
        res.put("model", Build.MODEL);
        res.put("brand", Build.BRAND);
        res.put("manufacturer", Build.MANUFACTURER);
        res.put("sdkInt", Build.VERSION.SDK_INT);

        // 窗口信息
        res.put("source", source);
        res.put("screenWidth", screenW);
        res.put("screenHeight", screenH);
        res.put("rotation", rotation);          // Surface.ROTATION_*
        res.put("orientation", orientation);    // Configuration.ORIENTATION_*
        res.put("systemUiVisibility", sysUiVis);
        res.put("isFullscreen", isFullscreen);

        // 测量/刘海标志
        res.put("usedInsets", usedInsets);
        res.put("usedCutout", usedCutout);
        res.put("hasCutout", hasCutout);

        // 简易状态标记
        res.put("statusBarLikelyHidden", T <= 0);
        res.put("navigationBarLikelyHidden", B <= 0);

        // 刘海安全区（若有）
        if (hasCutout) {
            JSONObject cutout = new JSONObject();
            cutout.put("safeLeft", cutL);
            cutout.put("safeTop", cutT);
            cutout.put("safeRight", cutR);
            cutout.put("safeBottom", cutB);
            res.put("cutoutSafeInsets", cutout);
        } else {
            // JSONObject.NULL keeps the key present, with the value null, when there is no cutout.
            res.put("cutoutSafeInsets", JSONObject.NULL);
        }

        // 四边 insets
        JSONObject insets = new JSONObject();
        insets.put("left", L);
        insets.put("top", T);
        insets.put("right", R);
        insets.put("bottom", B);
        res.put("insets", insets);

        Log.i(LOG_TAG, "safeAreaXywh: " + res);
        context.success(res);
        return true;
    }

    private String getIconNameFromAlias(String launcherAlias) {
        if (launcherAlias == null || launcherAlias.isEmpty()) return "Unknown";
        // The greedy match strips everything up to the last ".Launcher". For example,
        // "com.x.LauncherRed" becomes "Red". A name without ".Launcher" is returned unchanged.
        return launcherAlias.replaceFirst("^.*\\.Launcher", "");
    }

    private String getEnabledAppIconName(Context ctx) {
        String launcherAlias = getEnabledLauncherAlias(this.cordova.getContext());
        return getIconNameFromAlias(launcherAlias);
    }

    /**
     * 确认当前的 enabled 的 activity
     */
    private String getEnabledLauncherAlias(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(ctx.getPackageName());
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty()) {
            for (ResolveInfo ri : list) {
                return ri.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * 通过 AndroidManifest.xml 文件确认当前默认 icon
     */
    private String getManifestDefaultAlias(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageArchiveInfo(
                ctx.getApplicationInfo().sourceDir,
                PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS
            );
            if (pkgInfo == null) return null;

            ActivityInfo[] activities = pkgInfo.activities;
            for (ActivityInfo info : activities) {
                if (info.targetActivity != null && info.enabled) {
                    // 找到默认启用的alias名称
                    return info.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onDestroy() {
        this.cancelPendingAlbumSave();
        super.onDestroy();
        // The pending alias is applied only after the plugin has been torn down, so the icon
        // switch happens while the activity is going away.
        applyPendingAliasChange();
    }

    private void applyPendingAliasChange() {
        Context ctx = this.cordova.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String pendingName = prefs.getString(KEY_PENDING_ALIAS, null);
        if (pendingName == null) return;

        String pkg = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        // For example, package "com.x" with the pending name "Red" targets "com.x.LauncherRed".
        String targetAliasFull = pkg + ".Launcher" + pendingName;

        try {
            // 获取当前包所有组件（含已禁用的）
            PackageInfo pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
            // A name that matches no declared alias changes nothing, so one launcher entry stays.
            boolean declared = false;
            for (ActivityInfo ai : pkgInfo.activities) {
                declared |= ai.name.equals(targetAliasFull);
            }
            if (!declared) {
                throw new IllegalArgumentException("No launcher alias " + targetAliasFull);
            }
            for (ActivityInfo ai : pkgInfo.activities) {
                // 只处理 Launcher alias
                if (ai.name.contains("Launcher")) {
                    boolean enable = ai.name.equals(targetAliasFull);
                    pm.setComponentEnabledSetting(
                        new ComponentName(pkg, ai.name),
                        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    );
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        // The pending name is removed even when applying it threw, so a name that cannot be
        // applied is tried only once.
        prefs.edit().remove(KEY_PENDING_ALIAS).apply();
    }
}
