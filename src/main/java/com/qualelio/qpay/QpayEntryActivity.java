/*
 * Receives the QQ wallet payment result when the wallet returns to the app, turns it into one call
 * on QpaySdk.qpayListener, then closes itself. Both onCreate and onNewIntent hand the delivering
 * Intent to the shared QpaySdk.openApi, which calls back onOpenResponse. QpaySdk.setQqAppId and
 * setQpayListener must already have run, since the app id and the listener are read from QpaySdk's
 * static fields.
 */
package com.qualelio.qpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class QpayEntryActivity extends Activity implements IOpenApiListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置支付api
		QpaySdk.openApi = OpenApiFactory.getInstance(this, QpaySdk.getQqAppId());
		QpaySdk.openApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest result when this activity instance
		// is reused.
		setIntent(intent);
		QpaySdk.openApi.handleIntent(intent, this);
	}

	@Override
	public void onOpenResponse(BaseResponse response) {
		if (response != null) {
			if (response instanceof PayResponse) {
				PayResponse payResp 	= (PayResponse) response;
				Log.d("QQ-PAY", " apiName:"+payResp.apiName+" serialnumber:"+payResp.serialNumber+" "
				 + "isSucess:"+payResp.isSuccess()+" retCode:"+payResp.retCode+" retMsg:"+payResp
				 .retMsg);
				if(payResp.isSuccess()){
					QpaySdk.qpayListener.onSuccess();
				} else {
					// A failed response with retCode -1 is reported as a cancel, and any other
					// code goes to onFail with the wallet's message.
					if(payResp.retCode == -1 ){
						QpaySdk.qpayListener.onCancel();
					} else {
						QpaySdk.qpayListener.onFail(payResp.retMsg);
					}
				}
			}else{
				QpaySdk.qpayListener.onFail("QQ钱包响应出错");
			}
		} else {
			QpaySdk.qpayListener.onFail("系统错误");
		}
		// This runs after every branch, so the activity closes once a single listener callback has
		// been made.
		finish();
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		super.onPointerCaptureChanged(hasCapture);
	}
}
