// Stand-in for the QQ SDK (not Tencent's code). No QQ client or server is reached: a sign-in
// completes at once as the user named by the system properties qq.openid, qq.nickname and
// qq.figureurl, and a share prints what it shares and completes.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private final String appId;
	private String openId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Completes with a JSONObject holding openid, nickname and figureurl (the avatar url). */
	public void login(Activity activity, String scope, IUiListener listener) {
		JSONObject response = new JSONObject();
		try {
			response.put("openid", System.getProperty("qq.openid", "qq-user"));
			response.put("nickname", System.getProperty("qq.nickname", "QQ用户"));
			response.put("figureurl", System.getProperty("qq.figureurl", ""));
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return;
		}
		openId = response.optString("openid");
		listener.onComplete(response);
	}

	public void logout(Context context) {
		openId = null;
	}

	/**
	 * Only checks that login ran; the real SDK also checks the access token and its expiry.
	 */
	public boolean isSessionValid() {
		return openId != null;
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("Qzone", params, listener);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share("QQ", params, listener);
	}

	private void share(String target, Bundle params, IUiListener listener) {
		System.out.println("[QQ stand-in " + appId + "] share to " + target + ": "
				+ params.getString("title") + " | " + params.getString("summary") + " | "
				+ params.getString("targetUrl"));
		listener.onComplete(new JSONObject());
	}
}
