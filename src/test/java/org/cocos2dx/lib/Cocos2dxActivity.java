package org.cocos2dx.lib;

import android.app.Activity;

/** Test stand-in for a Cocos game's activity class: getContext gives the engine's activity. */
public class Cocos2dxActivity {
    public static Activity context;

    /**
     * Gives whatever was last assigned to context, null before any assignment.
     */
    public static Activity getContext() {
        return context;
    }
}
