/*
 * Wraps the Tencent QQ SDK for login and sharing behind a singleton whose state lives entirely in
 * static fields. initSdk must run first to create mTencent, which every login and share call uses.
 * Login and share results come back through IUiListener adapters, which forward them to the
 * replaceable plain listeners loginListener and shareListener; both do nothing by default. The
 * host activity must pass its onActivityResult arguments to QQResultListener, so the SDK can route
 * each result by request code to the login adapter or the share adapter.
 */
package com.qualelio.qqsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QQSdk {

  public static String QQ_APP_ID;
  private static Tencent mTencent;
  public static QQLoginListener mListener;
  /**
   * This default no-op instance means a callback arriving before setLoginListener still has a
   * target.
   */
  private static LoginListener loginListener = new LoginListener();
  private static ShareListener shareListener = new ShareListener();

  /**
   * In shareHandler, QZONE goes to shareToQzone, CONVERSATION to shareToQQ and PUBLISH to
   * publishToQzone, and any other value sends nothing.
   */
  private static final int SHARE_TYPE_QZONE = 1;
  private static final int SHARE_TYPE_CONVERSATION = 2;
  private static final int SHARE_TYPE_PUBLISH = 3;


  private QQSdk() {
  }

  private static final QQSdk instance = new QQSdk();

  public static QQSdk getInstance() {
    return instance;
  }

  public void initSdk(Context context, String qqAppId) {
    QQ_APP_ID = qqAppId;
    mTencent = Tencent.createInstance(QQ_APP_ID, context);
  }

  /**
   * Works like the two-argument form but also passes a source name on to Tencent.createInstance.
   */
  public void initSdk(Context context, String qqAppId , String utmSourceName) {
    QQ_APP_ID = qqAppId;
    mTencent = Tencent.createInstance(QQ_APP_ID, context ,utmSourceName);
  }
  /**
   * Shows a dialog the user cannot cancel. No listener is called, so callers return without any
   * result callback.
   */
  private void _handleNotInstalled(Context activity){
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog
        .setTitle("QQ呼起失败")
        .setMessage("请先安装QQ！")
        .setPositiveButton("确定", null);
    dialog.setCancelable(false);
    dialog.create().show();

  }
  public void QQLogin(Activity activity) {

    if(!mTencent.isQQInstalled(activity)){
      _handleNotInstalled(activity);
      return;
    }

    Log.d("QUALELIO-LOGIN", "准备拉起QQ");
    mListener = new QQLoginListener();
    // The outcome is delivered through the listener passed here, and also through QQResultListener
    // when the host activity forwards its activity result.
    mTencent.login(activity, "all", mListener);
  }

  public void QQResultListener(int requestCode, int resultCode, Intent data) {
    Log.d("QUALELIO-LOGIN", "QQSDK RESULT: " + requestCode + "," + resultCode);
    // 10103 / 10104: share request codes
    if (requestCode == 10103 || requestCode == 10104) {
      Tencent.onActivityResultData(requestCode, resultCode, data, new QQShareListener());
    } else {
      mListener = new QQLoginListener();
      Tencent.onActivityResultData(requestCode, resultCode, data, new QQLoginListener());
    }
  }

  public static class QQLoginListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
      Log.d("QUALELIO-LOGIN", "LOGIN COMPLETE");
      // The response is read as a JSONObject holding access_token, expires_in and openid. A
      // missing key raises JSONException, which is reported to loginListener as an error.
      try {
        JSONObject res = (JSONObject) response;
        String accessToken = res.getString("access_token");
        String expiresIn = res.getString("expires_in");
        String openid = res.getString("openid");
        Log.d("QUALELIO-LOGIN", "QQ LOGIN SUCCESSSSSSSSSSSSSSSSSSSSSS");
        // Storing the token and openid on mTencent gives later SDK calls the logged-in session,
        // while only the access token string is passed to loginListener.
        mTencent.setAccessToken(accessToken, expiresIn);
        mTencent.setOpenId(openid);
        loginListener.onComplete(accessToken);
      } catch (JSONException e) {
        loginListener.onError(e.getMessage());
      }
    }

    @Override
    public void onError(UiError uiError) {
      loginListener.onError(uiError.errorMessage);
    }

    @Override
    public void onCancel() {
      loginListener.onCancel();
    }

    @Override
    public void onWarning(int i) {
      Log.d("QUALELIO-LOGIN", "QQ LOGIN WARNING: " + i );
      // Warning -19 only adds a log line asking the user to let QQ read the shared file, and no
      // listener is called.
      if(i == -19){
        Log.w("QUALELIO-SHARE","请授权手Q访问分享的文件的读取权限!");
      }
    }
  }

  public void setLoginListener(LoginListener listener) {
    loginListener = listener;
  }

  public static class LoginListener {

    public void onComplete(String response) {
    }

    public void onError(String msg) {
    }

    public void onCancel() {
    }
  }

  public void setShareListener(ShareListener listener) {
    shareListener = listener;
  }

  public static class ShareListener {
    public void onComplete(String response) {
    }

    public void onError(String msg) {
    }

    public void onCancel() {
    }
  }

  public static class QQShareListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
      // The completion string forwarded to shareListener is the raw response's toString().
      Log.d("QUALELIO-SHARE", "QQ SHARE COMPLETE:" + response.toString());
      shareListener.onComplete(response.toString());
    }

    @Override
    public void onError(UiError uiError) {
      shareListener.onError(uiError.errorMessage);
    }

    @Override
    public void onCancel() {
      Log.d("QUALELIO-SHARE", "QQ SHARE CANCELLLLLLLLLLLLLLLLED");
      shareListener.onComplete("");
    }

    @Override
    public void onWarning(int type) {
      Log.d("QUALELIO-SHARE", "QQ SHARE WARNING: " + type);
      if(type == -19){
        Log.w("QUALELIO-SHARE","请授权手Q访问分享的文件的读取权限!");
      }
    }
  }

  public void shareWebpage(
      Activity activity,
      int shareType,
      String webUrl,
      String title,
      String summary,
      String imageUrl) {

    if (!mTencent.isQQInstalled(activity)) {
      _handleNotInstalled(activity);
      return;
    }

    Bundle param = new Bundle();

    param.putString("title", title);
    param.putString("summary", summary);
    param.putString("targetUrl", webUrl);

    // A conversation share sends imageUrl as a single string, while QZone and any other target get
    // it wrapped in a one-item list under the same key.
    if (shareType == SHARE_TYPE_CONVERSATION) {
      param.putInt("req_type", 1);
      param.putString("imageUrl", imageUrl);
    } else {
      param.putInt("req_type", 1);
      ArrayList<String> arrayList = new ArrayList<String>();
      arrayList.add(imageUrl);
      param.putStringArrayList("imageUrl", arrayList);
    }

    shareHandler(activity, shareType, param);
  }

  public void shareImg(Activity activity, int shareType, String imgPath, String summary) {

    if (!mTencent.isQQInstalled(activity)) {
      _handleNotInstalled(activity);
      return;
    }

    Bundle param = new Bundle();

    if (shareType == SHARE_TYPE_CONVERSATION) {
      param.putInt("req_type", 5);
      param.putString("imageLocalUrl", imgPath);
    } else {
      // non-conversation image shares always go through publishToQzone
      shareType = SHARE_TYPE_PUBLISH;
      // The summary is sent only on this publish path, and conversation image shares carry just
      // req_type and the local path.
      param.putInt("req_type", 3);
      param.putString("summary", summary);
      ArrayList<String> arrayList = new ArrayList<String>();
      arrayList.add(imgPath);
      param.putStringArrayList("imageUrl", arrayList);
    }

    shareHandler(activity, shareType, param);

  }

  private void shareHandler(Activity activity, int shareType, Bundle param) {
    // An unknown share type falls through to default, so nothing is shared and no listener
    // callback is made.
    switch (shareType) {
      case SHARE_TYPE_QZONE:
        mTencent.shareToQzone(activity, param, new QQShareListener());
        break;
      case SHARE_TYPE_CONVERSATION:
        mTencent.shareToQQ(activity, param, new QQShareListener());
        break;

      case SHARE_TYPE_PUBLISH:
        mTencent.publishToQzone(activity, param, new QQShareListener());
        break;
      default:
        break;
    }
  }
}
