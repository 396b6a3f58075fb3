/*
 * Plants two Robolectric activities in the static fields of UnityPlayer and Cocos2dxActivity. It
 * then checks which one GameActivityLocator.getActivity returns for each game type, resetting the
 * locator's statics by reflection between steps.
 */
package com.dravovik.crashsight.proguard;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.qualelio.monster.seer.TestApp;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityLocatorTest {

    @Test
    public void findsTheEngineActivityByTypeAndProbesOnceWithoutOne() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).get();
        Activity cocos = Robolectric.buildActivity(Activity.class).get();
        TestApp.setStatic(GameActivityLocator.class, "fallbackTried", false);
        TestApp.setStatic(GameActivityLocator.class, "activityRef", null);
        GameActivityLocator.setGameType(0);
        UnityPlayer.currentActivity = unity;
        Cocos2dxActivity.context = cocos;
        // No type: the engines are probed in turn; Unreal's classes are absent here, Unity answers.
        assertSame(unity, GameActivityLocator.getActivity());
        // A second lookup, with no reset in between, gives the same activity.
        assertSame(unity, GameActivityLocator.getActivity());

        TestApp.setStatic(GameActivityLocator.class, "activityRef", null);
        // Clearing activityRef alone gives null although Unity's field is still set: with no type
        // the engines are probed only once.
        assertNull(GameActivityLocator.getActivity());

        GameActivityLocator.setGameType(1);
        // Type 1 gives the Cocos activity.
        assertSame(cocos, GameActivityLocator.getActivity());
        TestApp.setStatic(GameActivityLocator.class, "activityRef", null);
        GameActivityLocator.setGameType(3);
        // Type 3 gives null although both planted activities are still set.
        assertNull(GameActivityLocator.getActivity());
    }
}
