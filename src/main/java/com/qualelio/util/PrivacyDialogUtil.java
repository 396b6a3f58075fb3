/*
 * Builds a full-screen privacy consent dialog: a linked text block, one card per permission item
 * laid out in a table, and confirm and cancel buttons whose taps go to a ClickInterface. The item
 * array must be set before the dialog is first created, since initView reads it in onCreate. Cards
 * go one per row on displays up to 1080 px wide and two per row above that, with _lastTblRow and
 * _authCount tracking the row being filled across calls.
 */
package com.qualelio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.qualelio.taomeesdk.R;

import java.lang.reflect.Field;

public class PrivacyDialogUtil extends QualelioBaseDialog {
    private final int _defaultAuthBgColor = Color.rgb(248, 248, 248);
    private final int _activatedAuthBgColor = Color.rgb(252, 117, 77);

    private final int _defaultTitleColor = Color.rgb(51, 51, 51);
    private final int _activatedTitleColor = Color.WHITE;

    /**
     * Row that receives the second card in the two-column layout; replaced each time a new row is
     * started.
     */
    private TableRow _lastTblRow;
    /**
     * Counts only cards placed in the two-column layout; its parity picks a new row or the open
     * one.
     */
    private int _authCount;

    private PrivacyUtil.PrivacyItem[] _privacyList;
    private ClickInterface clickInterface;
    /**
     * Spans in this text can be tappable, which the LinkMovementMethod set in initView makes work.
     */
    protected SpannableStringBuilder content;

    public PrivacyDialogUtil(Context context, SpannableStringBuilder content) {
        super(context);
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void show() {
        // The flag is set before the window is shown and cleared again by hideSystemUI right after
        // the immersive system UI flags are applied.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        super.show();
        hideSystemUI();
    }

    /**
     * 类初始化后必须调用设置组件内容
     * @param privacyList
     */
    public void setPrivacyList(PrivacyUtil.PrivacyItem[] privacyList) {
        _privacyList = privacyList;
    }

    private void initView() {
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.pricvacy_dialog, null);

        setContentView(layout);

        TextView p2Content = layout.findViewById(R.id.privacy_content_p3);
        Button okButton = layout.findViewById(R.id.okAuthorizationButton);
        Button cancelButton = layout.findViewById(R.id.exitAuthorizationButton);

        p2Content.setMovementMethod(LinkMovementMethod.getInstance());
        p2Content.setText(content);

        // 设置权限组件
        if (_privacyList != null) {
            // With a null list the table stays empty.
            for (PrivacyUtil.PrivacyItem item : _privacyList) {
                _setAuthLayout(item);
            }
        }

        // 处理按钮事件
        okButton.setOnClickListener(new ClickListener());
        cancelButton.setOnClickListener(new ClickListener());

        // 窗体全屏状态
        setFullScreenView();
    }

    private void _setAuthLayout(PrivacyUtil.PrivacyItem item) {
        String authTitle = item.title;
        String authDescription = item.description;
        LinearLayout authItem = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.auth_item, null);
        LinearLayout layout = authItem.findViewById(R.id.authLayout);
        layout.setBackgroundColor(_defaultAuthBgColor);
        ((TextView) authItem.findViewById(R.id.authTitle)).setText(authTitle);
        ((TextView) authItem.findViewById(R.id.authDescription)).setText(authDescription);
        int windowWidth = getDialogWidth();
        // 25 dp, converted to pixels, is taken off the display width before cards are sized.
        int adjWidth = DensityUtil.dp2px(context, 25);
        // Example: a 1080 px display gives one card per row, 1080 px minus 25 dp wide; a 2340 px
        // display where 25 dp is 75 px gives two cards of (2340 - 75) / 2 = 1132 px each.
        if (windowWidth <= 1080) {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(windowWidth - adjWidth, TableRow.LayoutParams.MATCH_PARENT);
            TableRow tblRow = new TableRow(context);
            tblRow.addView(layout);
            ((TableLayout) findViewById(R.id.authTable)).addView(tblRow);
            _lastTblRow = tblRow;

            layoutParams.bottomMargin = 30;
            layout.setLayoutParams(layoutParams);
        } else {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams((windowWidth - adjWidth) / 2, TableRow.LayoutParams.MATCH_PARENT);
            // An even count starts a new row: with three items, the first (0) opens row one, the
            // second (1) joins it with a 30 px left margin, and the third (2) opens row two.
            if (_authCount % 2 == 0) {
                TableRow tblRow = new TableRow(context);
                tblRow.addView(layout);
                ((TableLayout) findViewById(R.id.authTable)).addView(tblRow);
                _lastTblRow = tblRow;
            } else {
                _lastTblRow.addView(layout);
                layoutParams.leftMargin = 30;
            }

            layoutParams.bottomMargin = 30;
            layout.setLayoutParams(layoutParams);
            _authCount++;
        }
        _setPrivacyIcon(authItem, item);
    }

    // 设置权限图标
    private void _setPrivacyIcon(LinearLayout authItem, PrivacyUtil.PrivacyItem item) {
        ImageView privacyIcon = authItem.findViewById(R.id.authIcon);

        // 使用Bitmap图片
        if (item.iconImg != null) {
            // Icon sources are tried as bitmap, then non-zero resource id, then drawable name; the
            // first one set wins.
            privacyIcon.setImageBitmap(item.iconImg);
            return;
        }

        // 使用资源id
        if (item.iconResId != 0) {
            privacyIcon.setImageResource(item.iconResId);
            return;
        }

        // 按名称查找drawable资源
        if (item.iconResName != null) {
            try {
                Field field = R.drawable.class.getField(item.iconResName);
                // R.drawable fields are static, so the object passed to getInt is ignored.
                int resId = field.getInt(field);
                privacyIcon.setImageResource(resId);
            } catch (Exception e) {
                // An unknown name is printed and the icon keeps whatever the layout gives it.
                e.printStackTrace();
            }
        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.exitAuthorizationButton) {
                // With no ClickInterface set, taps do nothing, and this class never dismisses the
                // dialog itself.
                if (clickInterface != null) clickInterface.doCancel();
            } else if (id == R.id.okAuthorizationButton) {
                if (clickInterface != null) clickInterface.doConfirm();
            }
        }
    }

    public interface ClickInterface {
        void doCancel();

        void doConfirm();
    }

    public void setClickListener(ClickInterface clickListener) {
        clickInterface = clickListener;
    }
}
