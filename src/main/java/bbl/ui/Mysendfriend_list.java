/*
 * Shows the logged-in user's records as a list that reloads on every onStart. A worker thread
 * calls getList, which posts the login id, parses the returned JSON array into maps with seven
 * string keys and stores them in newItems. It then posts runnableUi, which swaps those rows into
 * listItem only if m_ret is true. In both cases runnableUi binds a new ChatMsgViewAdapter over
 * listItem. Item clicks reach the ListItemClickHelp callback, whose body is empty.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import bbl.adapter.ChatMsgViewAdapter;
import bbl.adapter.MySendFriendAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Mysendfriend_list extends Activity implements MySendFriendAdapter.ListItemClickHelp {

	private ListView listview;
	private Button back_btn;
	/**
	 * Starts as an empty list in findView and is replaced only after a load succeeds.
	 */
	private ArrayList<HashMap<String, String>> listItem;
	/** The rows of the last load that parsed, handed from the worker thread to runnableUi. */
	private ArrayList<HashMap<String, String>> newItems;

	private ProgressDialog proDialog;
	private Handler handler = null;
	/**
	 * Written by the worker before it posts runnableUi; true whenever getList returns 0 or more.
	 */
	private boolean m_ret = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.friend_needgift_lst);

		handler = new Handler();

		findView();
		setListener();

		Login.SetEnter_historylist(1);
	}

	@Override
	protected void onStart() {
		// Runs each time the activity becomes visible again, so returning from another screen
		// fetches the list anew.
		super.onStart();

		proDialog = ProgressDialog.show(Mysendfriend_list.this, "连接中..", "请稍侯....",
				true, true);
		new Thread(new Runnable() {

			@Override
			public void run() {

				// An empty array returns 0 and still counts as success, which clears the shown
				// rows.
				m_ret = getList() >= 0;

				handler.post(runnableUi);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		proDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Returns the number of rows parsed, or -1 on a non-200 status or any exception. newItems is
	 * assigned only after every object parses. For example, with three objects where the second
	 * lacks "pm", the call returns -1 and newItems keeps the previous load's rows.
	 */
	private int getList() {
		String strid = String.valueOf(Login.Getloginid());
		String result = "";

		String connectUrl = Login.GetHost() + "friend_help.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", strid));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Empty lines are skipped and a newline is appended to each kept line before JSON
				// parsing.
				while ((line = reader.readLine()) != null) {
					if (line.isEmpty())
						continue;

					sb.append(line + "\n");

				}
				is.close();

				result = sb.toString();
				System.out.println("result =时光机=" + result);
				JSONArray jArray = new JSONArray(result);

				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);

					HashMap<String, String> map = new HashMap<String, String>();

					map.put("id", json_data.getString("id"));
					map.put("name", json_data.getString("name"));
					map.put("uname", json_data.getString("uname"));
					map.put("bname", json_data.getString("bname"));
					map.put("time", json_data.getString("time"));
					map.put("state", json_data.getString("state"));
					map.put("pm", json_data.getString("pm"));

					items.add(map);
				}
				newItems = items;

				System.out.println("ssss ===" + items.size());
				return items.size();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Runs on the main thread through the handler and closes the dialog opened in onStart.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			// 更新界面
			proDialog.dismiss();
			// A failed load keeps the rows shown.
			if (m_ret)
				listItem = newItems;
			else
				Toast.makeText(Mysendfriend_list.this, "失败，网络错误！", Toast.LENGTH_SHORT).show();

			// A new adapter is built on every load, whether it succeeded or failed.
			ChatMsgViewAdapter chatMsgViewAdapter = new ChatMsgViewAdapter(
					Mysendfriend_list.this, listItem);

			listview.setAdapter(chatMsgViewAdapter);
		}
	};

	private OnClickListener back_btn_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * The callback from MySendFriendAdapter.ListItemClickHelp takes no action for any item or
	 * widget.
	 */
	@Override
	public void onClick(View item, View widget, int position, int which) {

	}

	private void setListener() {
		 
		// 取消按钮
		back_btn.setOnClickListener(back_btn_click);
	}

	private void findView() {
		listview = (ListView) findViewById(R.id.listview_time_machine);

		 
		back_btn = (Button) findViewById(R.id.btn_time_machine_cancle);
 
		// Giving listItem a value here means the adapter gets a non-null list even when the first
		// load fails.
		listItem = new ArrayList<HashMap<String, String>>();
	}

}
