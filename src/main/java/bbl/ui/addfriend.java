/*
 * Looks up a user name typed into the form on the server and, when the server reports a match,
 * opens Friends_Info with that user's name, fid and image url. The click handler runs the lookup
 * on a new thread, and see_name posts to the host's see_name.php, drops the first character of the
 * reply, parses it as JSON and stores the fields in friend_name, friend_fid and friend_imgurl.
 * Results reach the main thread through handler, which runs Runnables that read the m_rt and m_ret
 * flags set just before each post. committodb and insert form a second path: they post an id pair
 * to addfriend.php and report the outcome the same way.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bbl.db.friend_node;

import java.util.ArrayList;
import java.util.HashMap;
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
import org.json.JSONObject;
import org.json.JSONTokener;

public class addfriend extends Activity {
	private ArrayList<HashMap<String, String>> listItem;
	private EditText ed_user, ed_authmemo;
	private Button OK_button, close_button;
	private ProgressDialog proDialog;
	private ProgressDialog waittingDialog;
	private Handler handler = null;
	private int m_id, shareType = 1;
	private String name;
	private Button request_frind;
	/**
	 * Outcome flags written by the worker thread before it posts to handler: m_rt for the lookup,
	 * read by runnableUI, and m_ret for the add request, read by runnableUi.
	 */
	private boolean m_rt = false, m_ret = false;
	friend_node m_node;
	/**
	 * Filled by see_name from the JSON reply and copied into the Friends_Info extras; they keep
	 * their previous values when a lookup fails before the JSON is read.
	 */
	private String friend_name = "", friend_fid = "", friend_imgurl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addfriend);
		findView();
		setListener();
		// Created on the main thread in onCreate, so Runnables posted to it from worker threads
		// run on the UI thread, where Toast and finish are called.
		handler = new Handler();
	}

	/**
	 * 添加好友区域!!
	 */
	private View.OnClickListener OK_button_click = new View.OnClickListener() {
		public void onClick(View v) {

			Login.Getloginid();
			// The text is read here on the UI thread and handed to the worker through the name
			// field, because the network call runs off the main thread.
			name = ed_user.getText().toString();
			new Thread(new Runnable() {
				public void run() {
					// Any value above zero counts as found; see_name returns 0 for a non-200 reply
					// or any exception, so network errors show the same "no such user" toast.
					if (see_name(name) > 0) {
						Intent intent = new Intent();
						intent.setClass(addfriend.this, Friends_Info.class);
						Bundle bundle = new Bundle();
						bundle.putString("uname", friend_name);
						bundle.putString("fid", friend_fid);
						bundle.putString("imgurl", friend_imgurl);
						intent.putExtras(bundle);
						startActivity(intent);
						m_rt = true;
						handler.post(runnableUI);
					} else {
						m_rt = false;
						handler.post(runnableUI);
					}

				}
			}).start();

		}
	};

	Runnable runnableUI = new Runnable() {

		@Override
		public void run() {
			
			// Only the failure case shows a message; on success the Friends_Info screen has
			// already been started.
			if (!m_rt) {
				Toast.makeText(addfriend.this, "没有该用户！！", Toast.LENGTH_SHORT)
						.show();

			}

		}

	};

	Runnable runnableUi = new Runnable() {

		@Override
		public void run() {
			if (m_ret) {
				Toast.makeText(addfriend.this, "完成！", Toast.LENGTH_SHORT).show();
				addfriend.this.finish();
			}
			else{
				Toast.makeText(addfriend.this, "失败！网络错误。",
						Toast.LENGTH_SHORT).show();
			}

		}

	};

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(addfriend.this, "用户不存在！！！", Toast.LENGTH_SHORT)
					.show();

		}

	};
	private View.OnClickListener close_btn_click = new View.OnClickListener() {

		public void onClick(View v) {
			// Only the close button's id finishes the activity; any other view routed here does
			// nothing.
			switch (v.getId()) {
			case R.id.add_friend_close_btn:
				addfriend.this.finish();

				break;

			default:
			}
		}
	};

	// 发送请求
	private int see_name(String username) {
		// Sends uname as a UTF-8 form field and returns the integer under the reply's result key;
		// e.g. a reply that, after its first character is dropped, reads {"result":"1",...}
		// returns 1 and fills the three friend fields.
		String ConnectUrl = Login.GetHost() + "see_name.php";// 连接地址
		HttpPost httpRequest = new HttpPost(ConnectUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();// 参数列表
		params.add(new BasicNameValuePair("uname", username));// 添加用户名

		try {
			// 添加请求参数
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// 获取HttpClient对象
			HttpClient httpclient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 检查响应状态码是否为200
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出回应字符串
				String result = EntityUtils
						.toString(httpResponse.getEntity());

				// Removes the first character whatever it is; an empty body makes substring(1, 0)
				// throw, and the catch turns that into a return of 0.
				result = result.substring(1, result.length());// 抛弃bom符号
				// 建立JSON---------------------------------------------------------
				JSONTokener jsonParser = new JSONTokener(result);
				// The cast assumes the reply is a JSON object; an array or bare value throws
				// ClassCastException, which is also caught.
				JSONObject person = (JSONObject) jsonParser.nextValue();
				friend_name = person.getString("uname");
				friend_fid = person.getString("fid");
				friend_imgurl = person.getString("imgurl");
				// result is read as a string and then parsed, so a missing key or non-numeric text
				// ends in the catch and a return of 0.
				return Integer.parseInt(person.getString("result"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reuses one friend_node across calls and overwrites its id, fid and memo, then reports
	 * insert's outcome through m_ret and runnableUi; it has to run off the UI thread because
	 * insert makes a blocking HTTP call.
	 */
	private void committodb(int rid, String memo, int fid) {
		if (m_node == null) {
			m_node = new friend_node();
		}
		m_node.setid(rid);
		m_node.setfid(fid);
		m_node.setmemo(memo);
		if (insert(m_node) > 0) {
			m_ret = true;
		} else {
			m_ret = false;
		}
		handler.post(runnableUi);

	}

	// 发送添加好友请求
	private long insert(friend_node v) {
		// Posts the node's id and fid to addfriend.php and returns the reply body, minus its first
		// character, parsed as an integer, e.g. a leading character then 5 gives 5; it returns 0
		// on a non-200 status or any failure.
		String ConnectUrl = Login.GetHost() + "addfriend.php";// 连接地址
		HttpPost httpRequest = new HttpPost(ConnectUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();// 参数列表
		int id = v.getid();
		int fid = v.getfid();
		String sid = String.valueOf(id);
		String sfid = String.valueOf(fid);
		String memo = v.getmemo();
		System.out.println("sid" + sid + "sfid" + sfid + "memo" + memo);
		params.add(new BasicNameValuePair("id", sid));
		params.add(new BasicNameValuePair("fid", sfid));

		try {
			// 添加请求参数
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// 获取HttpClient对象
			HttpClient httpclient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 检查响应状态码是否为200
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出回应字符串
				String result = EntityUtils
						.toString(httpResponse.getEntity());

				result = result.substring(1, result.length());
				System.out.println("result= " + result);
				System.out.println("添加成功！！");
				return Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * findView must run first, since these calls dereference the buttons it looks up.
	 */
	private void setListener() {
		OK_button.setOnClickListener(OK_button_click);
		close_button.setOnClickListener(close_btn_click);
	}

	private void findView() {
		OK_button = (Button) findViewById(R.id.add_friend_ok_btn);
		close_button = (Button) findViewById(R.id.add_friend_close_btn);
		ed_user = (EditText) findViewById(R.id.srhuser);
		listItem = new ArrayList<HashMap<String, String>>();
	}
}
