/*
 * Starts a QQ or WeChat sign-in, then turns the account's openid into a server user id. The id
 * comes from login.php on a worker thread. Back on the UI thread, dologin fills the static Login
 * session and opens IndexPage. The running instance is kept in a static field so WXEntryActivity
 * can call dologin, and a main-thread handler carries each result back from the worker.
 */
package bbl.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The launcher: signs in with QQ or WeChat, asks login.php for the user's id and opens IndexPage.
 * WeChat's answer arrives in WXEntryActivity, which hands it back to dologin with login type 2.
 */
public class StartoverActivity extends Activity {

	/**
	 * Set in onCreate and returned by getinstance; it holds the instance created most recently.
	 */
	private static StartoverActivity m_inst;
	private Tencent mTencent;
	private IWXAPI wxApi;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.startover);
		m_inst = this;
		handler = new Handler();
		mTencent = Tencent.createInstance(Login.QQ_APPID, this);

		((Button) findViewById(R.id.QQLogin)).setOnClickListener(qqlogin_click);
		((Button) findViewById(R.id.WXLogin)).setOnClickListener(wxlogin_click);
		((Button) findViewById(R.id.loginRegister)).setOnClickListener(register_click);
	}

	public static StartoverActivity getinstance() {
		return m_inst;
	}

	private View.OnClickListener qqlogin_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// QQ's answer is read as a JSON object, and optString gives "" for any absent field,
			// so dologin never gets null strings from here.
			mTencent.login(StartoverActivity.this, "all", new IUiListener() {
				@Override
				public void onComplete(Object response) {
					JSONObject json = (JSONObject) response;
					dologin(json.optString("openid"), json.optString("nickname"), json.optString("figureurl"), 1);
				}

				@Override
				public void onError(UiError e) {
					Toast.makeText(StartoverActivity.this, "QQ登录失败！", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel() {
				}
			});
		}
	};

	private View.OnClickListener wxlogin_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The WeChat API is created and registered on every tap; its answer never comes back
			// here but goes to WXEntryActivity.
			wxApi = WXAPIFactory.createWXAPI(StartoverActivity.this, Login.WEIXIN_APP_ID);
			wxApi.registerApp(Login.WEIXIN_APP_ID);
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "xb_login";
			wxApi.sendReq(req);
		}
	};

	private View.OnClickListener register_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(StartoverActivity.this, Register.class);
			startActivity(intent);
		}
	};

	/**
	 * Asks the server for the user's id on a worker thread, fills Login and opens IndexPage.
	 * type is 1 for QQ and 2 for WeChat.
	 */
	public void dologin(final String openid, final String nickname, final String imgurl, final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// login returns 0 on any failure, so the id <= 0 check covers network errors, bad
				// replies and any non-positive id the server sends.
				final int id = login(openid, imgurl);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (id <= 0) {
							Toast.makeText(StartoverActivity.this, "登录失败，网络错误！", Toast.LENGTH_SHORT).show();
							return;
						}
						// Clear runs first so that flags left by an earlier session, such as the
						// entered-list markers and the help name, are reset before the new user is
						// set.
						Login.Clear();
						Login.SetLogin(id, type, nickname, imgurl);
						Intent intent = new Intent();
						intent.setClass(StartoverActivity.this, IndexPage.class);
						Bundle bundle = new Bundle();
						// IndexPage also receives the name, avatar url and openid as string
						// extras.
						bundle.putString("USERNAME", nickname);
						bundle.putString("USERLOGO", imgurl);
						bundle.putString("OPENID", openid);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			}
		}).start();
	}

	private int login(String openid, String imgurl) {
		HttpPost httpRequest = new HttpPost(Login.GetHost() + "login.php");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("openid", openid));
		params.add(new BasicNameValuePair("imgurl", imgurl));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			// Any status other than 200 falls through to 0.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// The first character of the body is dropped before parsing, so a body of one
				// character followed by {"result":"12"} gives 12. The result is read as a string
				// and parsed, so a non-numeric value throws and ends at 0.
				String result = EntityUtils.toString(httpResponse.getEntity()).substring(1);
				JSONObject json_data = (JSONObject) new JSONTokener(result).nextValue();
				return Integer.parseInt(json_data.getString("result"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Signs out of QQ. The session is emptied at the next sign-in: IndexPage's onPause still sends its id to updateLogout. */
	public void Logout() {
		mTencent.logout(this);
	}
}
