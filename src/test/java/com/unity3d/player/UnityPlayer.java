package com.unity3d.player;

/** Test stand-in for a Unity game's player class: it keeps the engine's current activity. */
public class UnityPlayer {
    /**
     * Stays null until a test assigns it; nothing here sets it.
     */
    public static Object currentActivity;
}
