/*
 * Shows an incoming friend request, with the sender's name and auth text taken from the launching
 * Intent, and lets the signed-in user accept or refuse it. Accept shows a progress dialog and
 * posts the login id and the sender's fid to addfriend_confirm.php on a worker thread. The worker
 * sets m_ret and posts runnableUi through handler, which reports the result, dismisses the dialog
 * and closes the screen on success. Refuse posts the same pair to addfriend_refuse.php and then
 * finishes the activity whatever the reply.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class addfriend_confirm extends Activity {
	private Button accept_button, refuse_button;
	private ProgressDialog proDialog;
	private Handler handler = null;
	private int fid;
	private TextView tv_user, tv_auth;
	private String m_Name, m_Rs;

	private boolean m_ret = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addfriend_confirm);
		findView();
		//传值！！
		Bundle bundle = getIntent().getExtras();
		// The launching Intent must carry extras, or getExtras returns null and this line throws;
		// a missing FRIEND_ID gives getInt's default of 0.
		fid = bundle.getInt("FRIEND_ID");
		m_Name = bundle.getString("FRIEND_USERNAME");
		m_Rs = bundle.getString("FRIEND_AUTH");
		tv_user.setText(m_Name);
		tv_auth.setText("他的认证信息："+m_Rs);

		setListener();
		handler = new Handler();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still on screen, for example when the activity is destroyed while a
		// request is running, so it does not outlive the window.
		if (proDialog != null)
			proDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * 接受！！
	 */
	private View.OnClickListener accept_button_click = new View.OnClickListener() {

		public void onClick(View v) {
			// Indeterminate and cancelable; runnableUi dismisses it on both outcomes, and
			// onDestroy dismisses it otherwise.
			proDialog = ProgressDialog.show(addfriend_confirm.this, "连接中..",
					"请稍侯....", true, true);
			new Thread(new Runnable() {

				public void run() {
					// Any positive server value counts as accepted; insert returns 0 on a non-200
					// status or any exception.
					if (insert() > 0) {
						m_ret = true;

					} else {
						m_ret = false;
					}

					// m_ret is written before the post so that runnableUi, which runs later on the
					// UI thread, reads this attempt's result.
					handler.post(runnableUi);
				}
			}).start();
		}
	};

	Runnable runnableUi = new Runnable() {

		@Override
		public void run() {
			if (m_ret) {

				Toast.makeText(addfriend_confirm.this, "完成！", Toast.LENGTH_SHORT)
						.show();
				proDialog.dismiss();
				addfriend_confirm.this.finish();
			} else {
				Toast.makeText(addfriend_confirm.this, "失败！网络错误。",
						Toast.LENGTH_SHORT).show();
				// On failure the screen stays open, so the user can press accept again.
				proDialog.dismiss();

			}
		}
	};

	/**
	 * 拒绝
	 */
	private View.OnClickListener refuse_button_click = new View.OnClickListener() {

		public void onClick(View v) {

			// No dialog is shown for refuse; finish follows dorefuse whatever it got back, once
			// the request returns or throws.
			new Thread(new Runnable() {

				public void run() {
					dorefuse();
					addfriend_confirm.this.finish();
				}
			}).start();
		}
	};

	// 接受好友请求
	private int insert() {
		// Returns the reply body, minus its first character, parsed as an integer, e.g. a leading
		// character then 1 gives 1; an empty or non-numeric body throws inside the try and gives
		// 0.
		String ConnectUrl = Login.GetHost() + "addfriend_confirm.php";// 连接地址
		HttpPost httpRequest = new HttpPost(ConnectUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();// 参数列表
		// id is the signed-in user's id from Login, and fid is the requester's, as read in
		// onCreate.
		int id = Login.Getloginid();
		String sid = String.valueOf(id);
		String sfid = String.valueOf(fid);
		params.add(new BasicNameValuePair("id", sid));
		params.add(new BasicNameValuePair("fid", sfid));

		try {
			// 添加请求参数
			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			// 获取HttpClient对象
			HttpClient httpclient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 检查响应状态码是否为200
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出回应字符串
				String result = EntityUtils.toString(httpResponse.getEntity());

				result = result.substring(1, result.length());
				System.out.println("result= " + result);
				return Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 拒绝！
	 */
	private void dorefuse() {
		String ConnectUrl = Login.GetHost() + "addfriend_refuse.php";// 连接地址
		HttpPost httpRequest = new HttpPost(ConnectUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();// 参数列表
		int id = Login.Getloginid();
		String sid = String.valueOf(id);
		String sfid = String.valueOf(fid);
		params.add(new BasicNameValuePair("id", sid));
		params.add(new BasicNameValuePair("fid", sfid));

		try {
			// 添加请求参数
			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			// 获取HttpClient对象
			HttpClient httpclient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 检查响应状态码是否为200
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出回应字符串
				String result = EntityUtils.toString(httpResponse.getEntity());

				// The trimmed body is only printed; the method reports nothing back to its caller.
				result = result.substring(1, result.length());
				System.out.println("result= " + result);
				return ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after findView, whose button lookups these calls need.
	 */
	private void setListener() {
		accept_button.setOnClickListener(accept_button_click);
		refuse_button.setOnClickListener(refuse_button_click);
	}

	private void findView() {
		accept_button = (Button) findViewById(R.id.accp_button);
		refuse_button = (Button) findViewById(R.id.refuse_button);
		tv_user = (TextView) findViewById(R.id.user_info);
		tv_auth = (TextView) findViewById(R.id.auth_info);
	}

}
