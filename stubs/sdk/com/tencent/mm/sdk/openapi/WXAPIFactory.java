// Stand-in for the WeChat SDK (not Tencent's code). No WeChat client is reached: as WeChat does,
// sendReq answers by starting the app's <package>.wxapi.WXEntryActivity with the answer in the
// intent. A sign-in succeeds as the user of the system property wx.openid; a share prints what it
// shares and succeeds.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	private static final String EXTRA_COMMAND = "_wxapi_command";
	private static final String EXTRA_TRANSACTION = "_wxapi_transaction";
	private static final String EXTRA_OPENID = "_wxapi_openid";
	private static final String EXTRA_STATE = "_wxapi_state";

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// The id is ignored and success is always reported; the real SDK registers that
				// app id with the installed WeChat client.
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_TRANSACTION, req.transaction);
				if (req instanceof SendAuth.Req) {
					intent.putExtra(EXTRA_COMMAND, "auth");
					intent.putExtra(EXTRA_OPENID, System.getProperty("wx.openid", "wx-user"));
					intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
				} else if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req share = (SendMessageToWX.Req) req;
					System.out.println("[WeChat stand-in " + appId + "] share to scene " + share.scene + ": "
							+ share.message.title + " | " + share.message.description + " | "
							+ share.message.mediaObject.webpageUrl);
					intent.putExtra(EXTRA_COMMAND, "share");
				} else {
					return false;
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				String command = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);
				BaseResp resp;
				if ("auth".equals(command)) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.openId = intent.getStringExtra(EXTRA_OPENID);
					auth.state = intent.getStringExtra(EXTRA_STATE);
					resp = auth;
				} else if ("share".equals(command)) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				// Every answer carries ERR_OK here; the real SDK passes WeChat's own code, such as
				// a nonzero one when the user cancels.
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
