/*
 * Popup window that lists the share buttons, one per platform. Construction inflates the layout,
 * sets the window options and calls init. init finds each button, creates the single Weibo manager
 * and wires the buttons through initShareBtn. A button is hidden when its platform's app id is
 * null or its key is missing from types; otherwise a click builds a manager for that platform and
 * calls share. Showing the window dims the activity window to alpha 0.66, and dismissing it
 * restores 1.0.
 */
package com.qualelio.share;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.qualelio.taomeesdk.R;
import com.qualelio.taomeesdk.QualelioSDK;

import java.util.ArrayList;
import java.util.List;

public class QualelioSharePopupWindow extends PopupWindow {
    private final Activity gActivity;
    private final SharePack sharePack;
    private View popupView;
    private View wxFriendShareBtn;
    private View wxMomentsShareBtn;
    private View qqShareBtn;
    private View qzoneShareBtn;
    private View wbShareBtn;
    private WeiboShareMgr weiboShare;
    private View xhsShareBtn;
    /**
     * The default keys enable all six buttons; initShareBtn matches them exactly against these
     * strings.
     */
    private List<String> types = new ArrayList<String>() {{
        add("weixin");
        add("wmoment");
        add("qq");
        add("qzone");
        add("weibo");
        add("xiaohongshu");
    }};

    public QualelioSharePopupWindow(Activity activity, SharePack sharePack){
        this.gActivity = activity;
        this.sharePack = sharePack;
        initBasePopupWindow();
    }

    /**
     * initShareBtn runs again with the new list. It only ever sets listeners or hides buttons, so
     * a button hidden earlier is not shown again and a listener set earlier stays.
     */
    public void setTypes(List<String> types) {
        this.types = types;
        initShareBtn();
    }

    private void initBasePopupWindow(){
        LayoutInflater layoutInflater = LayoutInflater.from(gActivity);
        // The layout is inflated with a null root, so its size comes from the setWidth and
        // setHeight calls below.
        popupView = layoutInflater.inflate(R.layout.sharepopup_layout,null);
        setContentView(popupView);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // With clipping disabled, PopupWindow lets the window extend past the screen bounds.
        setClippingEnabled(false);
        setAnimationStyle(android.R.style.Animation_Dialog);
        setFocusable(true);
        // Restores full opacity however the window closes: through the cancel button, the back key
        // or QualelioSDKShare.closeShareWindow.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setParentWindowBackgroundAlpha(gActivity,1.0f);
            }
        });
        init();
    }

    private void init(){
        View cancelBtn = popupView.findViewById(R.id.cancelShare);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        wxFriendShareBtn = popupView.findViewById(R.id.wxShareToFriends);
        wxMomentsShareBtn = popupView.findViewById(R.id.wxShareToMoments);
        qqShareBtn = popupView.findViewById(R.id.qqShareToFriends);
        qzoneShareBtn = popupView.findViewById(R.id.qqShareToQZone);

        wbShareBtn = popupView.findViewById(R.id.shareToWeibo);
        // The Weibo manager is created and initialised once per window, unlike the others, which
        // are created on each click. With no Weibo app id it is not initialised, so opening the
        // window reports nothing.
        weiboShare = new WeiboShareMgr(gActivity,sharePack);
        if (!TextUtils.isEmpty(QualelioSDK.getInstance().getWbAppId())) {
            weiboShare.initSdk();
        }

        xhsShareBtn = popupView.findViewById(R.id.shareToXhs);
        initShareBtn();
    }

    private void initShareBtn() {
        {
            // Only null is checked here, so an empty app id still shows the button; the manager's
            // hasAppId then reports APPID_REQUIRED when the button is clicked.
            if (QualelioSDK.getInstance().getWxAppId() != null) {
                if(types.contains("weixin")) {
                    wxFriendShareBtn.setOnClickListener(v -> {
                        // A new manager is built on each click; its constructor initialises the
                        // SDK, and the base constructor stores this pack in the static sharePack.
                        WechatShareMgr mgr = new WechatShareMgr(gActivity, sharePack, WechatShareMgr.SHARE_TARGET_CONVERSATION);
                        mgr.share();
                    });
                }else {
                    wxFriendShareBtn.setVisibility(View.GONE);
                }
                if(types.contains("wmoment")) {
                    wxMomentsShareBtn.setOnClickListener(v -> {
                        WechatShareMgr mgr = new WechatShareMgr(gActivity, sharePack, WechatShareMgr.SHARE_TARGET_MOMENTS);
                        mgr.share();
                    });
                }else {
                    wxMomentsShareBtn.setVisibility(View.GONE);
                }
            }else{
                wxFriendShareBtn.setVisibility(View.GONE);
                wxMomentsShareBtn.setVisibility(View.GONE);
            }
            if (QualelioSDK.getInstance().getQQAppId() != null) {
                if(types.contains("qq")) {
                    qqShareBtn.setOnClickListener(v -> {
                        QQShareMgr mgr = new QQShareMgr(gActivity, sharePack, QQShareMgr.SHARE_TARGET_CONVERSATION);
                        mgr.share();
                    });
                }else {
                    qqShareBtn.setVisibility(View.GONE);
                }
                if(types.contains("qzone")) {
                    qzoneShareBtn.setOnClickListener(v -> {
                        QQShareMgr mgr = new QQShareMgr(gActivity, sharePack, QQShareMgr.SHARE_TARGET_QZONE);
                        mgr.share();
                    });
                }else {
                    qzoneShareBtn.setVisibility(View.GONE);
                }
            }else{
                qqShareBtn.setVisibility(View.GONE);
                qzoneShareBtn.setVisibility(View.GONE);
            }
            // Reuses the manager made in init. With an empty but non-null app id the button shows,
            // initSdk was never called, and share() reports APPID_REQUIRED.
            if (QualelioSDK.getInstance().getWbAppId() != null && types.contains("weibo")) {
                wbShareBtn.setOnClickListener(v -> weiboShare.share());
            }else {
                wbShareBtn.setVisibility(View.GONE);
            }
            if (QualelioSDK.getInstance().getXhsAppId() != null && types.contains("xiaohongshu")) {
                xhsShareBtn.setOnClickListener(v -> {
                    XiaohongshuShareMgr mgr = new XiaohongshuShareMgr(gActivity, sharePack);
                    mgr.share();
                });
            }else {
                xhsShareBtn.setVisibility(View.GONE);
            }
        }
    }

    //设置窗口的背景透明度
    public void setParentWindowBackgroundAlpha(Activity activity, float bgAlpha){
        // The alpha is set on the activity window's own attributes, so the whole activity dims
        // behind the popup.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    @Override
    public void showAtLocation(final View parent, final int gravity, final int x, final int y) {
        // Dimming is applied before the window is shown; the dismiss listener undoes it.
        setParentWindowBackgroundAlpha(gActivity,0.66f);
        super.showAtLocation(parent, gravity, x, y);
    }
}
