/*
 * Shows a list of rows fetched from return_user_news.php for the pid passed in the intent.
 * onCreate binds the views and reads that pid, then each onStart runs the fetch on a background
 * thread, which posts the login id and pid and stores the parsed rows in newItems before posting
 * runnableUi. runnableUi, on the UI thread, moves them into listItem and rebuilds the adapter.
 * Tapping a row opens ChattingActivity with that row's pid and fid. newItems is written by the
 * background thread and read by runnableUi.
 */
package bbl.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import bbl.adapter.FriendNumAdapter;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class GiftsChattingAvtivity extends Activity {
	private Button gifts_chat_close_btn;
	private ListView list_frind_info;
	private ArrayList<HashMap<String, String>> listItem;
	private ArrayList<HashMap<String, String>> newItems = null;
	private String giftschat_pid = "";
	/**
	 * Stays null until findviewbyid creates it in onCreate; onStart runs after onCreate, so the
	 * background thread always finds it set.
	 */
	private Handler handler = null;
	/**
	 * Builds a new adapter from listItem each time, after taking the rows of a fetch that
	 * succeeded. It is posted to the UI thread after the background fetch completes.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			if (newItems != null)
				listItem = newItems;
			FriendNumAdapter friendNumAdapter = new FriendNumAdapter(
					GiftsChattingAvtivity.this, listItem);
			list_frind_info.setAdapter(friendNumAdapter);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.giftschatting);
		findviewbyid();
		setListener();
		// Runs before onStart, so the fetch sees the pid. With no extras, giftschat_pid stays ""
		// and that empty value is what gets posted.
		initdate();
	}

	private void findviewbyid() {
		gifts_chat_close_btn = (Button) this
				.findViewById(R.id.gifts_chat_close_btn);
		list_frind_info = (ListView) this.findViewById(R.id.list_frind_info);
		// Starts empty, and after this is only ever replaced by a non-null newItems, so runnableUi
		// and the click listener never read a null list.
		listItem = new ArrayList<HashMap<String, String>>();
		handler = new Handler();
		list_frind_info.setOnItemClickListener(itemClickListener);
	}

	private void initdate() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) 
		{
			giftschat_pid = bundle.getString("pid");
		}
	}

	private void setListener() {
		gifts_chat_close_btn.setOnClickListener(close_clickListener);
	}

	OnClickListener close_clickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			GiftsChattingAvtivity.this.finish();
		}
	};

	/**
	 * The argument is sent as the "pid" form field, together with the current login id as "id".
	 */
	private void return_user_news(String wishid) {
		String connectUrl = Login.GetHost() + "return_user_news.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String xbid = String.valueOf(Login.Getloginid());
		params.add(new BasicNameValuePair("pid", wishid));
		params.add(new BasicNameValuePair("id", xbid));
		// The rows are read into a new list; runnableUi puts it in listItem on the UI thread.
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				// the response carries one leading character before the JSON
				strResult = strResult.substring(1);
				JSONArray jArray = new JSONArray(strResult);
				// Each element must have all six keys. A missing key throws and stops the loop, so
				// the rows shown before stay.
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("num", json_data.getString("num"));
					map.put("uname", json_data.getString("uname"));
					map.put("imgurl", json_data.getString("imgurl"));
					map.put("fid", json_data.getString("fid"));
					map.put("pid", json_data.getString("pid"));
					map.put("ans", json_data.getString("ans"));
					items.add(map);
				}
				// This is set only after every element has parsed. newItems is never cleared, so a
				// later failed fetch leaves it holding the last good list, and runnableUi applies
				// that list again.
				newItems = items;
				System.out.println("qqqq =xb==" + strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * These hold the values of the most recently tapped row and are used only to fill the extras
	 * for ChattingActivity.
	 */
	private String giftschat_fpid = "";
	private String giftschat_fid = "";
	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The adapter and listItem are replaced together in runnableUi, so the tapped position
			// indexes the same list the adapter shows.
			giftschat_fpid = listItem.get(arg2).get("pid");
			giftschat_fid = listItem.get(arg2).get("fid");
			Intent intent = new Intent();
			intent.setClass(GiftsChattingAvtivity.this, ChattingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("pid", giftschat_fpid);
			bundle.putString("fid", giftschat_fid);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// The network call runs off the UI thread. runnableUi is posted even when the fetch fails,
		// so the adapter is rebuilt on every onStart, including each return to this screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				return_user_news(giftschat_pid);
				handler.post(runnableUi);
			}
		}).start();
	}

}
