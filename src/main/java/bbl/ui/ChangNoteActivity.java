/*
 * Shows a screen for one friend: the name and avatar taken from the launching intent, a list of
 * rows fetched from the server for that friend, and an edit box that sends a new name. Network
 * work runs on plain background threads. Each thread writes a shared field (mbitmap, newItems or
 * m_rt) and then posts a Runnable through handler, so views are only touched on the UI thread.
 * onStart reloads the list each time the activity becomes visible. Tapping a row opens
 * WishaspirationActivity with that row's fields, and the edit button posts the new name and shows
 * a toast with the outcome.
 */
package bbl.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bbl.adapter.FriendGiftAdapter;
import bbl.adapter.GifAdapter;
import bbl.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChangNoteActivity extends Activity implements
		GifAdapter.ListItemClickHelp {
	private TextView tv_note_name;
	private Button note_back_btn, btn_edit;
	private EditText editText_name;
	private ListView listView_gife;
	private ArrayList<HashMap<String, String>> listItem;
	// The rows of the last successful load; RefreshList puts them in listItem on the UI thread.
	private ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
	private ImageView imageView_head;

	private String friend_name = "";
	private String friend_fid = "";
	private String imgurl = "";

	/**
	 * Outcome of the last rename: 1 on success, 0 otherwise. It is written on the worker thread
	 * just before runnableUI is posted, and runnableUI reads it.
	 */
	private int m_rt = 0;

	/**
	 * Created with the activity on the main thread, so Runnables posted to it from worker threads
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	private Bitmap mbitmap = null;

	Runnable runnableLogo = new Runnable() {
		public void run() {
			imageView_head.setBackgroundResource(R.drawable.friendlist_head1_bj);
			imageView_head.setImageBitmap(mbitmap);
		}
	};

	View.OnClickListener close_clickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			finish();
		}
	};

	String edit_name = "";

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View arg0) {

			// Read on the UI thread before the worker starts, so the worker never touches the
			// EditText.
			edit_name = editText_name.getText().toString();

			new Thread(new Runnable() {
				public void run() {
					String xbid = String.valueOf(Login.Getloginid());
					int rt = modify_xbname(xbid, friend_fid, edit_name);
					// Any positive result counts as success. modify_xbname returns 0 on a non-200
					// status or any exception, so those cases show the failure toast.
					if (rt > 0) {
						m_rt = 1;
						handler.post(runnableUI);
					} else {
						m_rt = 0;
						handler.post(runnableUI);
					}

				}
			}).start();

		}
	};

	/**
	 * Rebinds listItem with a new adapter, then shows a toast for m_rt. A value other than 0 or 1
	 * shows no toast.
	 */
	Runnable runnableUI = new Runnable() {
		public void run() {
			FriendGiftAdapter fAdapter = new FriendGiftAdapter(
					ChangNoteActivity.this, listItem);
			listView_gife.setAdapter(fAdapter);

			if (m_rt == 0) {
				Toast.makeText(ChangNoteActivity.this, "修改失败！！",
						Toast.LENGTH_SHORT).show();
			}

			if (m_rt == 1) {
				Toast.makeText(ChangNoteActivity.this, "修改成功！！",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	Runnable RefreshList = new Runnable() {
		public void run() {
			// Takes the rows of the last successful load. After a failed request, newItems still
			// holds the previous rows, which start out empty.
			listItem = newItems;
			FriendGiftAdapter fAdapter = new FriendGiftAdapter(
					ChangNoteActivity.this, listItem);
			listView_gife.setAdapter(fAdapter);
		}
	};

	private String str_pid = "";
	private String str_time = "";
	private String str_pm = "";
	private String str_fid = "";
	private int num = 0;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the tapped position and is used as an index into listItem, so listItem must
			// be the list the current adapter shows.
			str_pid = listItem.get(arg2)
					.get("pid");
			str_time = listItem.get(arg2)
					.get("time");
			str_pm = listItem.get(arg2)
					.get("pm");
			str_fid = listItem.get(arg2)
					.get("id");
			// The loader stores "0" in place of a "null" num, so that case parses. Any other
			// non-numeric text would make parseInt throw here.
			num = Integer.parseInt(listItem.get(arg2)
					.get("num"));

			Intent intent = new Intent();
			intent.setClass(ChangNoteActivity.this, WishaspirationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("pid", str_pid);
			bundle.putString("pm", str_pm);
			bundle.putString("fid", str_fid);
			bundle.putString("time", str_time);
			bundle.putString("imgurl", imgurl);
			bundle.putInt("num", num);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_note);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Views are looked up first, because intentdate writes to tv_note_name and setListhener
		// attaches listeners to these views.
		findviewbyid();
		intentdate();
		setListhener();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every onStart, so coming back from WishaspirationActivity reloads the list.
		new Thread(new Runnable() {
			public void run() {

				String xbid = String.valueOf(Login.Getloginid());

				getxbuserneed_title_list(xbid);

				handler.post(RefreshList);
			}
		}).start();
	}

	private void intentdate() {
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, the three fields keep their empty defaults.
		if (bundle != null) {
			friend_name = bundle.getString("friend_name");
			friend_fid = bundle.getString("friend_fid");
			imgurl = bundle.getString("imgurl");
		}

		// The avatar is fetched off the UI thread, and mbitmap is handed to runnableLogo through
		// the field.
		new Thread(new Runnable() {
			public void run() {
				mbitmap = Util.getbitmap(imgurl);

				handler.post(runnableLogo);
			}
		}).start();

		tv_note_name.setText(friend_name);
	}

	private void findviewbyid() {
		imageView_head = (ImageView) findViewById(R.id.imageView_head);

		tv_note_name = (TextView) findViewById(R.id.tv_local_name);

		editText_name = (EditText) findViewById(R.id.edit_note_edit);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		note_back_btn = (Button) findViewById(R.id.note_back_btn);
		listView_gife = (ListView) findViewById(R.id.listView_gife);
		listItem = new ArrayList<HashMap<String, String>>();
	}

	private void setListhener() {
		note_back_btn.setOnClickListener(close_clickListener);
		btn_edit.setOnClickListener(clickListener);
		listView_gife.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	public void onClick(View item, View widget, int position, int which) {

	}


	/**
	 * Posts fid and the login id to the server and fills newItems with one map per returned
	 * object. The sid argument is not sent.
	 */
	private void getxbuserneed_title_list(String sid) {

		// 访问的URL
		String connectUrl = Login.GetHost() + "getfriendneed_title_list.php";
		// 创建HttpPost对象。
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		int id = Login.Getloginid();
		String strid = String.valueOf(id);
		params.add(new BasicNameValuePair("fid", friend_fid));
		params.add(new BasicNameValuePair("id", strid));

		// The rows go into a new list, so a failed request leaves the shown rows in place.
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				String result = EntityUtils.toString(httpResponse.getEntity());

				// The first character of the body is dropped before parsing, so the array must
				// start at the second character. For example, "x[{...}]" becomes "[{...}]".
				result = result.substring(1);

				JSONArray jArray = new JSONArray(result);

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", json_data.getString("id"));
					map.put("pid", json_data.getString("pid"));
					map.put("pm", json_data.getString("pm"));
					map.put("time", json_data.getString("time"));
					map.put("state", json_data.getString("state"));
					String s = json_data.getString("num");
					// A JSON null reads back from getString as the text "null". It is stored as
					// "0" so that the row click can parse it.
					if (s.equals("null")) {
						s = "0";
						map.put("num", s);
					} else {
						map.put("num", s);
					}

					items.add(map);

				}
				// newItems is replaced only after every row has parsed. An exception partway
				// through leaves the old list in place.
				newItems = items;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts id, fid and the new name, and returns the integer in the response's "result" field. A
	 * non-200 status, a body that is not a JSON object, or a non-numeric result all end in 0.
	 */
	private int modify_xbname(String xbid, String fid, String bzname) {

		String connectUrl = Login.GetHost() + "modify_xbname.php";
		// 创建HttpPost对象。
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("id", xbid));
		params.add(new BasicNameValuePair("fid", fid));
		params.add(new BasicNameValuePair("bname", bzname));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				String result = EntityUtils.toString(httpResponse.getEntity());

				JSONTokener jsonParser = new JSONTokener(result);
				// If the top-level value is not an object, the cast throws; the catch below then
				// makes the method return 0.
				JSONObject person = (JSONObject) jsonParser.nextValue();
				person.getString("result");

				System.out.println("qqqq ===" + person.getString("result"));

				return Integer.parseInt(person.getString("result"));

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return 0;
	}

}
