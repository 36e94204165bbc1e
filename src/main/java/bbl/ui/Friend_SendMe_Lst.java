/*
 * Lists the entries that friends have sent to the logged-in user and opens one for confirmation
 * when tapped. Each onStart shows a progress dialog and starts a worker thread. The worker POSTs
 * the login id to getfriendsend_list.php and parses the JSON array reply into label-keyed maps in
 * newItems, setting m_ret when at least one row arrives. runnableUi, posted to the main thread,
 * closes the dialog and on success swaps the rows into listItem under a fresh adapter. A tapped
 * row's fid, id and state are passed to Friend_sendme_confirm.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import bbl.adapter.FriendSendMeAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Friend_SendMe_Lst extends Activity implements
		FriendSendMeAdapter.ListItemClickHelp {
	private int m_id;
	private int m_pid;
	private ProgressDialog proDialog;
	private Cursor cursor;
	private ListView listview;
	private Button back_btn;
	/**
	 * Rows behind the item click listener. runnableUi replaces this list on each successful load,
	 * so a click position indexes the same list the adapter shows.
	 */
	private ArrayList<HashMap<String, String>> listItem;
	/** The rows of the last load that parsed, handed from the worker thread to runnableUi. */
	private ArrayList<HashMap<String, String>> newItems;
	private Handler handler = null;
	private boolean m_ret = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 窗口属性须在setContentView()之前设置
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_sendme_lst);
		handler = new Handler();

		findView();
		setListener();
		// 处理列表项的点击
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (arg2 < 0)
					return;

				HashMap<String, String> map = listItem
						.get(arg2);
				// The keys are those getList writes: 序号 holds the row's _id and 状态 its state. All
				// three values are passed on as strings, and the confirm screen parses the two ids
				// as integers.
				String pid = map.get("序号").toString();
				String fid = map.get("fid").toString();
				String state = map.get("状态").toString();
				Intent intent = new Intent();
				intent.setClass(Friend_SendMe_Lst.this,
						Friend_sendme_confirm.class);
				Bundle bdl = new Bundle();
				bdl.putString("FRIEND_ID", fid);
				bdl.putString("FRIEND_PID", pid);
				bdl.putString("state", state);
				intent.putExtras(bdl);
				startActivity(intent);
			}
		});
	}
	/**
	 * Loading here rather than in onCreate means the list is fetched again each time the screen
	 * becomes visible, for example after returning from the confirm screen.
	 */
	protected void onStart() {

		super.onStart();
		proDialog = ProgressDialog.show(this, "连接中..", "请稍侯....", true,
				true);
		new Thread(new Runnable() {
			public void run() {
				// getList returns the row count, so a reply with zero rows is treated like a
				// failure here and m_ret is not set.
				if (getList() > 0)
					m_ret = true;
				// The result is posted through the Handler made in onCreate, so runnableUi runs on
				// the main thread, where views may be touched.
				handler.post(runnableUi);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// proDialog is made in onStart, which comes before onDestroy in the lifecycle.
		proDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Runs on a worker thread and returns the number of rows loaded. The rows go to newItems only
	 * once the whole reply has parsed; on a non-200 reply or any exception it returns 0 and the
	 * rows shown stay.
	 */
	private int getList() {

		String strid = String.valueOf(Login.Getloginid());
		String connectUrl = Login.GetHost() + "getfriendsend_list.php";
		HttpPost httpRequest = new HttpPost(connectUrl);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	    params.add(new BasicNameValuePair("id", strid));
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
					// Blank lines are dropped; every kept line gets its newline back, which JSON
					// parsing ignores.
					if (!line.isEmpty())
						sb.append(line + "\n");
				}
				is.close();
				String result = sb.toString();
				// Any JSON error throws out before newItems is set, including a row missing one of
				// the five keys read below. A reply holding two complete objects yields two rows
				// and a return of 2.
				JSONArray jArray = new JSONArray(result);
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("序号", json_data.getString("_id"));
					map.put("品名", json_data.getString("pm"));
					map.put("好友", json_data.getString("name"));
					map.put("fid", json_data.getString("fid"));
					map.put("状态", json_data.getString("state"));
					items.add(map);
				}
				newItems = items;
				return items.size();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	Runnable runnableUi = new Runnable() {
		public void run() {

			// The dialog is closed first, so it goes away whether or not the load succeeded.
			proDialog.dismiss();
			if (m_ret) {
				listItem = newItems;
				// A new adapter is built over the new list on each load instead of refreshing the
				// old one.
				FriendSendMeAdapter friendsAdapter = new FriendSendMeAdapter(
						Friend_SendMe_Lst.this, listItem, Friend_SendMe_Lst.this);
				listview.setAdapter(friendsAdapter);
			}
		}
	};

	private Button.OnClickListener back_btn_click = new Button.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();// 结束当前的activity的生命周期
		}
	};

	private void findView() {
		listview = (ListView) findViewById(R.id.listview);
		back_btn = (Button) findViewById(R.id.back_btn);
		listItem = new ArrayList<HashMap<String, String>>();
	}

	private void setListener() {

		back_btn.setOnClickListener(back_btn_click);

	}

	@Override
	public void onClick(View item, View widget, int position, int which) {

	}

}
