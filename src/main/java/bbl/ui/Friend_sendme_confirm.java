/*
 * Shows the details of one entry a friend sent and lets the user confirm it. onCreate takes
 * FRIEND_ID, FRIEND_PID and state from the intent and hides the OK button for an entry already in
 * the "已确定" state. A worker thread then loads the details from getsendme_detail.php into the m_
 * fields. runnableUi copies those fields into the form, or hintopt reports failure. OK POSTs fid
 * and pid to rev_gift_confirm.php; the number in the reply sets isSucces, and hintopt then shows
 * the outcome and finishes on success. Worker threads write shared fields, and the main thread
 * reads them only through runnables posted to handler.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Friend_sendme_confirm extends Activity {
	private EditText ed_xq_id;
	private EditText ed_xq_pm;
	private EditText ed_xq_rs;
	private EditText ed_xq_time;
	private EditText ed_xq_pos;
	private Button OK_button;
	private Button close_button;
	Cursor cursor;
	private int m_id;
	private int m_pid;
	private String m_name;
	private String m_pm;
	private String m_rs;
	private String m_pos;
	private String m_time;
	private ProgressDialog proDialog;
	private Handler handler = null;
	/**
	 * Written by the OK worker thread and read by hintopt on the main thread; it is still false
	 * when hintopt runs after a failed detail load.
	 */
	private boolean isSucces = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 窗口属性须在setContentView()之前设置
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_sendme_detail);
		handler = new Handler();
		findView();
		setListener();

		Bundle bundle = this.getIntent().getExtras();
		String id = bundle.getString("FRIEND_ID");
		String pid = bundle.getString("FRIEND_PID");
		String state = bundle.getString("state");
		// state must be non-null. Only an exact match hides OK, leaving the entry viewable but not
		// confirmable again.
		if (state.equals("已确定")) {
			OK_button.setVisibility(View.GONE);
		}
		// Both ids must be decimal strings: "12" becomes 12, while anything else throws
		// NumberFormatException here in onCreate.
		m_id = Integer.parseInt(id);
		m_pid = Integer.parseInt(pid);
		// The dialog is indeterminate and cancelable; runnableUi or hintopt closes it when the
		// load ends.
		proDialog = ProgressDialog.show(this, "连接中..", "请稍侯....", true, true);
		new Thread(new Runnable() {
			public void run() {
				// On failure hintopt, with isSucces still false, closes the progress dialog and
				// shows the error.
				if (GetFriendXQ(m_id, m_pid))
					handler.post(runnableUi);
				else
					handler.post(hintopt);
			}
		}).start();
	}

	/**
	 * Runs on the worker thread and returns true only when a 200 reply parses and its first object
	 * has all six keys read below. Any exception is caught and gives false, leaving the m_ fields
	 * unchanged.
	 */
	private boolean GetFriendXQ(int id, int pid) {
		String strid = String.valueOf(id);
		String strpid = String.valueOf(pid);
		String connectUrl = Login.GetHost() + "getsendme_detail.php";
		HttpPost httpRequest = new HttpPost(connectUrl);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", strid));
		params.add(new BasicNameValuePair("pid", strpid));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (!line.isEmpty())
						sb.append(line + "\n");
				}
				is.close();
				String result = sb.toString();
				JSONArray jArray = new JSONArray(result);
				// Only the first object is used; an empty array makes getJSONObject(0) throw, so
				// the method returns false.
				JSONObject json_data = jArray.getJSONObject(0);
				m_name = json_data.getString("name");
				m_pid = pid;
				// m_id is replaced by the reply's fid, and that value is what the OK button sends
				// to rev_gift_confirm.php.
				m_id = json_data.getInt("fid");
				m_pm = json_data.getString("pm");
				m_rs = json_data.getString("rs");
				m_time = json_data.getString("time");
				m_pos = json_data.getString("pos");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	Runnable runnableUi = new Runnable() {
		public void run() {

			proDialog.dismiss();

			// The first field shows the friend's name, not an id.
			ed_xq_id.setText(m_name);
			ed_xq_pm.setText(m_pm);
			ed_xq_rs.setText(m_rs);
			ed_xq_time.setText(m_time);

			ed_xq_pos.setText(m_pos);
		}
	};

	private Button.OnClickListener OK_button_click = new Button.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// This new dialog replaces the one from onCreate, and hintopt closes it when the
			// confirm request finishes.
			proDialog = ProgressDialog.show(Friend_sendme_confirm.this,
					"连接中..", "请稍侯....", true, true);
			Integer.parseInt(String.valueOf(m_pid));
			new Thread(new Runnable() {
				public void run() {
					// Any count above zero counts as success; 0, a negative number or a failed
					// request sets isSucces to false.
					if (SetFriendXQ(m_id, m_pid) > 0)
						isSucces = true;
					else
						isSucces = false;
					handler.post(hintopt);
				}
			}).start();
		}
	};

	/**
	 * Shared by the detail load and the confirm request, so it reports whichever finished last,
	 * based on isSucces.
	 */
	Runnable hintopt = new Runnable() {
		public void run() {

			if (isSucces) {
				Toast.makeText(Friend_sendme_confirm.this, "完成！",
						Toast.LENGTH_SHORT).show();
				proDialog.dismiss();
				// Finishing returns to the list screen, whose onStart loads the rows again.
				finish();// 结束当前activity生命周期
			} else {
				Toast.makeText(Friend_sendme_confirm.this, "失败，网络错误！",
						Toast.LENGTH_SHORT).show();

				proDialog.dismiss();

			}
		}
	};

	@Override
	protected void onDestroy() {
		// proDialog is always set in onCreate, so it exists here.
		proDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Runs on a worker thread and returns the number in the reply body, or 0 if the status is not
	 * 200 or any step throws.
	 */
	private int SetFriendXQ(int fid, int pid) {
		String connectUrl = Login.GetHost() + "rev_gift_confirm.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String sid = String.valueOf(fid);

		params.add(new BasicNameValuePair("fid", sid));
		params.add(new BasicNameValuePair("pid", String.valueOf(pid)));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				// The first character of the body is dropped before parsing: a reply "#3" becomes
				// "3" and returns 3.
				strResult = strResult.substring(1);
				System.out.println("result= " + strResult);
				// A body that is not a whole number after that cut throws NumberFormatException,
				// which the catch turns into a return of 0.
				return Integer.parseInt(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private Button.OnClickListener close_btn_click = new Button.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			finish();// 结束当前activity生命周期

		}
	};

	private void setListener() {
		OK_button.setOnClickListener(OK_button_click);
		close_button.setOnClickListener(close_btn_click);

	}

	private void findView() {
		OK_button = (Button) findViewById(R.id.ok_btn);
		close_button = (Button) findViewById(R.id.close_btn);
		ed_xq_id = (EditText) findViewById(R.id.user_xq_id);
		ed_xq_pm = (EditText) findViewById(R.id.user_xq_pm);
		ed_xq_rs = (EditText) findViewById(R.id.user_xq_rs);
		ed_xq_time = (EditText) findViewById(R.id.user_xq_time);
		ed_xq_pos = (EditText) findViewById(R.id.user_xq_pos);
	}

}
