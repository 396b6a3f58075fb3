package com.qualelio.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether any activity of the app is started, to report foreground and background changes.
 */
public class AppFBHepler {
    private OnAppStatusListener mOnAppStatusListener;

    /**
     * 注册监听
     *
     * @param application application
     */
    public void register(Application application, OnAppStatusListener onAppStatusListener) {
        mOnAppStatusListener = onAppStatusListener;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * 关闭监听
     *
     * @param application application
     */
    public void unRegister(Application application) {
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Counts started minus stopped activities; moving between two activities keeps it at 1 or
        // more, so no switch is reported. It never drops below zero: an activity that started
        // before the registration is not counted, and its stop still means the app went back.
        private int activityStartCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            // 数值从0变到1说明是从后台切到前台
            if (activityStartCount == 1) {
                // 从后台切到前台
                if (mOnAppStatusListener != null) {
                    mOnAppStatusListener.onFront();
                }
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStartCount = Math.max(0, activityStartCount - 1);
            // 数值从1到0说明是从前台切到后台
            if (activityStartCount == 0) {
                // 从前台切到后台
                if (mOnAppStatusListener != null) {
                    mOnAppStatusListener.onBack();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * app状态回调接口
     */
    public interface OnAppStatusListener {
        /**
         * 切到前台
         */
        void onFront();

        /**
         * 切到后台
         */
        void onBack();
    }
}
