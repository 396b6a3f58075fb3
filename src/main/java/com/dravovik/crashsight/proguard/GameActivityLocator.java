/*
 * Finds the game engine's current Activity by reflection and caches it. The caller picks the
 * engine with setGameType; getActivity then runs the matching finder. If no type is set, it probes
 * all four engines once. Each finder returns null when the engine class is absent or gives back
 * something that is not an Activity, so a failed lookup never throws to the caller. A found
 * Activity is held only weakly and is looked up again once it has been collected.
 */
package com.dravovik.crashsight.proguard;

import android.app.Activity;
import android.util.Log;

import com.dravovik.crashsight.CrashSightStrategy;

import java.lang.ref.WeakReference;

public final class GameActivityLocator {
    /**
     * Weak so the cache does not keep a finished Activity alive; once it is cleared, the next
     * getActivity call repeats the lookup.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * 1 Cocos, 2 Unity, 3 the ue4 Unreal package, 4 the unreal package; any other value, including
     * the default 0, takes the probing path.
     */
    private static int gameType;
    /**
     * Set by the first unset-type lookup and never reset, so the probing in getActivity happens at
     * most once per process.
     */
    private static boolean fallbackTried = false;

    /**
     * Only lookups that miss the cache see the new type; an Activity already cached is still
     * returned until it is collected.
     */
    public static void setGameType(int type) {
        gameType = type;
    }

    /**
     * Unity exposes the Activity as a static field, so this reads a field where the other finders
     * call a static method; any exception is logged and becomes null.
     */
    private static Activity findUnityActivity() {
        try {
            Object o = CrashSightStrategy.ReflectionUtil.getStaticField("com.unity3d.player.UnityPlayer", "currentActivity", null);
            if (o != null && (o instanceof Activity)) {
                return (Activity) o;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Unity.");
            return null;
        }

    }

    private static Activity findCocosActivity() {
        try {
            Object o = CrashSightStrategy.ReflectionUtil.invokeStaticMethod("org.cocos2dx.lib.Cocos2dxActivity", "getContext", null);
            if (o != null && (o instanceof Activity)) {
                return (Activity) o;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Cocos.");
            return null;
        }
    }

    /**
     * Same as findUnrealActivity but for the older ue4 package name, since the two package names
     * cannot be found under one class name.
     */
    private static Activity findUe4Activity() {
        try {
            Object o = CrashSightStrategy.ReflectionUtil.invokeStaticMethod("com.epicgames.ue4.GameActivity", "Get", null);
            if (o != null && (o instanceof Activity)) {
                return (Activity) o;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Unreal.");
            return null;
        }

    }

    private static Activity findUnrealActivity() {
        try {
            Object o = CrashSightStrategy.ReflectionUtil.invokeStaticMethod("com.epicgames.unreal.GameActivity", "Get", null);
            if (o != null && (o instanceof Activity)) {
                return (Activity) o;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Unreal.");
            return null;
        }

    }

    /**
     * Returns the cached Activity if it is still alive; otherwise it runs the finder for gameType
     * and caches a non-null result. Types 1 to 4 retry on every miss. The unset type probes once
     * and then returns null on later misses, even after an Activity it found has been collected.
     */
    public static Activity getActivity() {
        if (activityRef == null || activityRef.get() == null) {
            Activity activity = null;
            switch (gameType) {
                case 1:
                    activity = findCocosActivity();
                    break;
                case 2:
                    activity = findUnityActivity();
                    break;
                case 3:
                    Log.w("[CrashSight]", "trying :com.epicgames.ue4.GameActivity");
                    activity = findUe4Activity();
                    break;
                case 4:
                    Log.w("[CrashSight]", "trying :com.epicgames.unreal.GameActivity");
                    activity = findUnrealActivity();
                    break;
                default:
                    Log.w("[CrashSight]", "Game type has not been set.");
                    // the engine probing runs only once
                    if (fallbackTried) {
                        return null;
                    }

                    // Set before probing, so a probe that finds nothing still counts as the single
                    // attempt.
                    fallbackTried = true;
                    Log.w("[CrashSight]", "Trying :com.epicgames.ue4.GameActivity");
                    // Probe order is ue4, unreal, Unity, Cocos; the first non-null result wins and
                    // the rest are skipped.
                    activity = findUe4Activity();
                    if (activity == null) {
                        Log.w("[CrashSight]", "Trying :com.epicgames.unreal.GameActivity");
                        activity = findUnrealActivity();
                        if (activity == null) {
                            Log.w("[CrashSight]", "Trying :com.unity3d.player.UnityPlayer");
                            activity = findUnityActivity();
                            if (activity == null) {
                                Log.w("[CrashSight]", "Trying :org.cocos2dx.lib.Cocos2dxActivity");
                                activity = findCocosActivity();
                            }
                        }
                    }
                    break;
            }
            // Failures are not cached, so a lookup made before the engine has created its Activity
            // can succeed on a later call.
            if (activity != null) {
                activityRef = new WeakReference<Activity>(activity);
            }
            return activity;
        } else {
            return activityRef.get();
        }
    }
}
