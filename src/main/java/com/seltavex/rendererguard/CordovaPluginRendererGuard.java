/*
 * Recovers from a crashed or killed WebView renderer by relaunching the current activity. When the
 * renderer is reported gone, it pauses and stops the Cordova web view, detaches the dead WebView
 * from its parent, then starts a fresh copy of the activity in a new task and finishes the old
 * one. Returning true reports the loss as handled.
 */
package com.seltavex.rendererguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;

public class CordovaPluginRendererGuard extends CordovaPlugin {
  private static final String TAG = "RendererGuard";

    @Override
    protected void pluginInitialize() {
    }


    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // RenderProcessGoneDetail.didCrash exists only from API 26, so older devices always log
        // false.
        Log.e(TAG, "Renderer process gone. didCrash=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? detail.didCrash() : false));
        final Activity activity = cordova.getActivity();
        try {
            if (webView != null) {
                try {
                    webView.handlePause(true);
                    webView.handleStop();
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // 停止并移除已失效的 WebView
        try {
            view.stopLoading();
            view.onPause();
            // Hiding the view and then detaching it keeps the dead renderer's surface from being
            // drawn while the activity restarts.
            view.setVisibility(View.GONE);
            ViewParent p = view.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(view);
        } catch (Throwable ignored) {}

        // 重启当前 Activity
        Intent it = new Intent(activity, activity.getClass());
        // NEW_TASK with CLEAR_TASK makes the new instance the root of a fresh task, which drops
        // the old activity stack.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(it);
        // Together with NO_ANIMATION, this removes the transition, so the restart happens without
        // a visible animation.
        activity.overridePendingTransition(0, 0);
        activity.finish();
        return true;
    }

}
