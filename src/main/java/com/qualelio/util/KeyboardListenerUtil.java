/*
 * Keeps a dialog usable while the soft keyboard is open by watching the visible display frame of
 * the activity's content view. assistWindow creates an instance whose global layout listener, on
 * each layout where the visible height changed, shrinks the dialog to that height and pins it to
 * the top, or restores the original height and centers it. The listener holds the only reference
 * to the instance.
 */
package com.qualelio.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class KeyboardListenerUtil {

    /**
     * The initial dialog height doubles as the first previous visible height, so the first layout
     * with any other visible height runs a resize.
     */
    private KeyboardListenerUtil(Activity activity, Dialog dialog, int initDialogHeight) {
        _dialog = dialog;
        _preVisibleHeight = initDialogHeight;
        _dialogHeight = initDialogHeight;
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the view whose visible frame is measured.
        _mChildOfContent = content.getChildAt(0);
        _mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
        _frameLayoutParams = (FrameLayout.LayoutParams) _mChildOfContent.getLayoutParams();
    }

    private Dialog _dialog;
    private View _mChildOfContent;
    private int _preVisibleHeight;
    private int _dialogHeight;
    private FrameLayout.LayoutParams _frameLayoutParams;

    public static void assistWindow(Activity activity, Dialog dialog, int dialogDefaultHeight) {
        new KeyboardListenerUtil(activity, dialog, dialogDefaultHeight);
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Unchanged heights are skipped, so repeated layouts don't reapply window attributes.
        if (usableHeightNow != _preVisibleHeight) {
            int heightRoot = _mChildOfContent.getRootView().getHeight();
            int heightDiff = heightRoot - usableHeightNow;

            LogUtil.d("KEYBOARD LISTENER diff:" + heightDiff + ", keyboard:" + heightRoot + ",visible:" + usableHeightNow + ",previous:" + _preVisibleHeight);

            Window window = _dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // More than a quarter of the root hidden is taken as an open keyboard: root 2000 and
            // visible 1200 give a diff of 800, over 500, so the dialog gets height 1200 at the
            // top; visible 1900 gives 100 and restores the original height, centered.
            if (heightDiff > (heightRoot / 4)) {
                LogUtil.d("keyboard state is probably visible");
                attributes.height = usableHeightNow;
                window.setAttributes(attributes);
                window.setGravity(Gravity.TOP);
            } else {
                LogUtil.d("keyboard state is probably hidden");
                attributes.height = _dialogHeight;
                window.setAttributes(attributes);
                window.setGravity(Gravity.CENTER);
            }
            _preVisibleHeight = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        _mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Height of the window's visible region, which shrinks while the keyboard covers part of
        // the screen.
        return r.bottom - r.top;
    }
}
