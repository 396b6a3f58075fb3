/*
 * Wraps the WeChat OpenSDK for login, payment, and sharing text, images and links. initSdk must
 * run first: every public action calls the static iwxapi, which stays null until then. Each public
 * action checks that WeChat is installed and shows a blocking dialog if it is not. Otherwise it
 * builds a request and hands it to iwxapi.sendReq. Share requests pass through shared helpers for
 * thumbnail encoding, transaction ids and scene mapping.
 */
package com.qualelio.wechatsdk;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WechatSdk {

	/**
	 * Static and shared by all callers; initSdk replaces it on each call.
	 */
	public static IWXAPI iwxapi; // 微信api
	private static String WX_APP_ID;

	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static final WechatSdk instance = new WechatSdk();

	public static WechatSdk getInstance() {
		return instance;
	}

	private WechatSdk() {
	}

	// 初始化微信sdk
	public void initSdk(Context ctx, String appid) {

		// Stored before the receiver is registered because the receiver re-registers with this
		// value.
		WX_APP_ID = appid;
		iwxapi = WXAPIFactory.createWXAPI(ctx, WX_APP_ID, true); // 初始化微信api
		iwxapi.registerApp(WX_APP_ID); // 将应用的APPID注册到微信
		// 注册广播，收到微信刷新通知时重新注册APPID
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the static fields when the broadcast arrives, so a later initSdk call
				// changes which app id is re-registered. Each initSdk call adds one more receiver.
				iwxapi.registerApp(WX_APP_ID);
			}
		}, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

	}

	/**
	 * 唤起微信登录
	 *
	 * @param ctx
	 */
	public void wechatLogin(Context ctx) {

		if (!iwxapi.isWXAppInstalled()) {
			this.handleNotInstalled(ctx);
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// A fixed state string is sent with every login request.
		req.state = "qualelio_wx_login";
		iwxapi.sendReq(req);
	}

	/**
	 * 唤起微信支付
	 * @param ctx
	 * @param params
	 */
	public void wechatPay(Context ctx, WechatPayParams params) {

		if (!iwxapi.isWXAppInstalled()) {
			this.handleNotInstalled(ctx);
			return;
		}
		final PayReq req = new PayReq();
		Log.d("WXPAY appId: ", WX_APP_ID);
		Log.d("WXPAY partnerId: ", params.partnerId);
		Log.d("WXPAY prepayId: ", params.prepayId);
		Log.d("WXPAY nonceStr: ", params.nonceStr);
		Log.d("WXPAY timeStamp: ", params.timeStamp);
		Log.d("WXPAY SIGN: ", params.sign);
		// appId comes from initSdk, not from params; the other fields are copied unchanged, and
		// packageValue is always the literal "Sign=WXPay".
		req.appId = WX_APP_ID;
		req.partnerId = params.partnerId;
		req.prepayId = params.prepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = params.nonceStr;
		req.timeStamp = params.timeStamp;
		req.sign = params.sign;
		iwxapi.sendReq(req);
	}

	// 没安装微信的弹框提示
	private void handleNotInstalled(Context ctx) {
		// Non-cancelable, so only the single button closes it; that button's listener is null, and
		// AlertDialog buttons dismiss the dialog by default.
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle("微信唤起失败").setMessage("请先安装微信！").setPositiveButton("确定", null);
		b.setCancelable(false);
		b.create().show();
	}

	/**
	 * 微信分享文本
	 *
	 * @param ctx
	 * @param text
	 * @param flag
	 */
	public void wechatShareText(Context ctx, String text, int flag) {

		if (!iwxapi.isWXAppInstalled()) {
			this.handleNotInstalled(ctx);
			return;
		}
		this.shareText(text, flag);
	}

	private void shareText(String text, int flag) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage(textObj);
		// The text also serves as the message description.
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = this.buildTransaction("text");
		req.message = msg;
		req.scene = this.handleTargetScene(flag);
		iwxapi.sendReq(req);
	}

	/**
	 * 微信分享图片
	 *
	 * @param ctx
	 * @param bmp
	 * @param flag
	 */
	public void wechatShareImg(Context ctx, Bitmap bmp, int flag) {

		if (!iwxapi.isWXAppInstalled()) {
			this.handleNotInstalled(ctx);
			return;
		}
		this.shareImg(bmp, flag);
	}

	private void shareImg(Bitmap bmp, int flag) {
		try {
			WXImageObject imgObj = new WXImageObject(bmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			// Scaled to a fixed 150 by 150 square whatever the source aspect ratio, so non-square
			// images are distorted.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			// createScaledBitmap may return the source bitmap itself
			if (thumbBmp != bmp) {
				bmp.recycle();
			}
			// needRecycle is true, so the thumbnail is recycled after encoding.
			msg.thumbData = this.bmpToByteArray(thumbBmp, true);
			Log.d("QUALELIO-SHARE", "wechat设置缩略图，压缩后大小：" + msg.thumbData.length);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = this.buildTransaction("img");
			req.message = msg;
			req.scene = this.handleTargetScene(flag);
			iwxapi.sendReq(req);
		} catch (Exception e) {
			Log.d("QUALELIO-SHARE", "微信分享sdk出错：" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 微信分享链接
	 *
	 * @param ctx
	 * @param url
	 * @param title
	 * @param desc
	 * @param thumbBmp 缩略图
	 * @param flag
	 */
	public void wechatShareUrl(Context ctx, String url, String title, String desc, Bitmap thumbBmp, int flag) {

		if (!iwxapi.isWXAppInstalled()) {
			this.handleNotInstalled(ctx);
			return;
		}
		this.shareUrl(url, title, desc, thumbBmp, flag);
	}

	private void shareUrl(String url, String title, String desc, Bitmap thumbBmp, int flag) {
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = title;
		msg.description = desc;

		// Unlike shareImg, this has no try block, so exceptions from scaling or sending reach the
		// caller.
		Bitmap thumb = Bitmap.createScaledBitmap(thumbBmp, THUMB_SIZE, THUMB_SIZE, true);
		// createScaledBitmap may return the source bitmap itself
		if (thumb != thumbBmp) {
			thumbBmp.recycle();
		}
		msg.thumbData = this.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = this.buildTransaction("webpage");
		req.message = msg;
		req.scene = this.handleTargetScene(flag);
		iwxapi.sendReq(req);
	}

	// 图片转为缩略图的byte[]格式
	private static final int THUMB_SIZE = 150;
	private static final int THUMB_LIMIT = 32000;
	/**
	 * PNG is lossless, so the quality argument of 100 has no effect. Recycling after compress is
	 * fine because the bytes are already in the stream.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp,final boolean needRecycle){
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle)
			bmp.recycle();
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, so "text" at millisecond 12345
		// gives "text12345"; a null type gives just "12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * 3 maps to the chat session and 2 to favorites; any other value, for example 1 or 0, falls
	 * back to the timeline.
	 */
	private int handleTargetScene(int flag) {
		int result = SendMessageToWX.Req.WXSceneTimeline;
		if(flag == 3) result = SendMessageToWX.Req.WXSceneSession;
		else if(flag == 2) result = SendMessageToWX.Req.WXSceneFavorite;
		return result;
	}
}
