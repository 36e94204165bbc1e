package bbl.ui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import bbl.ui.Login;
import bbl.ui.PreViewwishlist;
import bbl.ui.StartoverActivity;
import bbl.ui.WishaspirationActivity;
import bbl.ui.addmygift;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Takes WeChat's answers. A sign-in goes on in StartoverActivity with login type 2; a finished
 * share closes the screen that shared, which set WX_STATE before: 1 PreViewwishlist, 2 addmygift,
 * 3 WishaspirationActivity (4 IndexPage and 5 friend_list stay open).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static int WX_STATE = 0;
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Login.WEIXIN_APP_ID);
		api.handleIntent(getIntent(), this);
		// The screen only relays WeChat's answer, so it closes at once.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the answer being handled now.
		setIntent(intent);
		api.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Answers that are not ERR_OK, such as a cancelled or refused request, do nothing.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK)
			return;
		if (resp instanceof SendAuth.Resp) {
			StartoverActivity.getinstance().dologin(resp.openId, "", "", 2);
			return;
		}
		// Any other WX_STATE value, including 4 and 5, closes nothing.
		switch (WX_STATE) {
		case 1:
			PreViewwishlist.getinstance().CloseforWXshare();
			break;
		case 2:
			addmygift.getinstance().CloseforWXshare();
			break;
		case 3:
			WishaspirationActivity.getinstance().CloseforWXshare();
			break;
		}
	}
}
