/*
 * Shows one of my wish lists: the title, date and answer count come from the launching intent, and
 * the items are fetched from getxbuserneed_item_list.php on a worker thread. The worker replaces
 * listItem, then posts RefreshList through the main-thread handler, which closes the progress
 * dialog and binds a fresh ModifygiftAdapter. The buttons close the screen, open editmywishlist
 * with the same pid, title and date, or open GiftsChattingAvtivity with the pid.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bbl.adapter.ModifygiftAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One of my wish lists, opened from myneed_gifts with the string extras pid, pm, time and num.
 * The items are reloaded in onStart, so coming back from editmywishlist shows the edits.
 */
public class Modify_gifts extends Activity {
	private TextView text_modify_info, text_modify_time, text_local_num;
	private Button modify_gift_close_btn, modify_btn_gift_update, btn_chatting;
	private ImageView image_wish_head;
	private ListView listview_modify_state;
	/**
	 * These stay "" when the intent carries no extras, and nonull turns a missing extra into "",
	 * so later parsing and setText never see null.
	 */
	private String modify_pid = "", modify_pm = "", modify_time = "",
			modify_num = "";
	private ArrayList<HashMap<String, String>> listItem;
	private ProgressDialog proDialog;
	/**
	 * Created in onCreate on the main thread, so the runnables the worker posts run on the UI
	 * thread.
	 */
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去除标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_gifts);

		// The views and the handler must exist before initdate fills them and before onStart posts
		// to the handler.
		findviewbyid();// 初始化所有控件
		setListener();
		initdate();
	}

	private void findviewbyid() {
		modify_gift_close_btn = (Button) findViewById(R.id.modify_gift_close_btn);
		modify_btn_gift_update = (Button) findViewById(R.id.modify_btn_gift_update);
		btn_chatting = (Button) findViewById(R.id.btn_chatting);
		text_modify_info = (TextView) findViewById(R.id.text_modify_info);
		text_modify_time = (TextView) findViewById(R.id.text_modify_time);
		text_local_num = (TextView) findViewById(R.id.text_local_num);
		image_wish_head = (ImageView) findViewById(R.id.image_wish_head);
		listview_modify_state = (ListView) findViewById(R.id.listview_modify_state);
		listItem = new ArrayList<HashMap<String, String>>();
		handler = new Handler();
	}

	private void setListener() {
		modify_gift_close_btn.setOnClickListener(clickListener);
		modify_btn_gift_update.setOnClickListener(clickListener);
		btn_chatting.setOnClickListener(clickListener);
	}

	private void initdate() {
		Bundle bundle = this.getIntent().getExtras();// 获取上一个界面传过来的参数
		if (bundle != null) {
			modify_pid = nonull(bundle.getString("pid"));
			modify_pm = nonull(bundle.getString("pm"));
			modify_time = nonull(bundle.getString("time"));
			modify_num = nonull(bundle.getString("num"));
		}
		text_modify_info.setText(modify_pm);
		text_modify_time.setText(modify_time);

		// The count of friends' answers is only shown when it is a positive number.
		int num = 0;
		try {
			// The value is trimmed first, so " 3 " counts as 3 and is shown; "0", "" or text that
			// is not a number all end at 0 and hide the view.
			num = Integer.parseInt(modify_num.trim());
		} catch (NumberFormatException e) {
			num = 0;
		}
		if (num > 0) {
			text_local_num.setText(modify_num);
			text_local_num.setVisibility(View.VISIBLE);
		} else {
			text_local_num.setVisibility(View.GONE);
		}

		// 自己头像找缓存, 找不到用默认头像
		Bitmap bm = null;
		// The avatar cache lives on IndexPage and is keyed by my login id as a string, e.g. "42";
		// when IndexPage has no instance, the default head is used.
		if (IndexPage.getinstance() != null) {
			bm = IndexPage.getinstance().getImgCache(
					String.valueOf(Login.Getloginid()));
		}
		if (bm != null) {
			image_wish_head.setImageBitmap(bm);
		} else {
			image_wish_head.setImageResource(R.drawable.friendlist_head1_bj);
		}
	}

	private static String nonull(String s) {
		return s == null ? "" : s;
	}

	// 获取指定商品的状态历史
	/**
	 * Runs on a worker thread. Fills a new list so the adapter on screen never sees it change; on
	 * any failure listItem keeps the previous rows.
	 */
	private void getxbuserneed_item_list() {
		String connectUrl = Login.GetHost() + "getxbuserneed_item_list.php";
		// The list is chosen by the pid form field, sent UTF-8 encoded.
		HttpPost request = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pid", modify_pid));

		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = new DefaultHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HTTP请求成功 判断返回值
				String result = EntityUtils.toString(response.getEntity());
				// Rows go into a new list that is assigned to listItem only after the whole array
				// parses; for example, one object without "state" makes getString throw out of the
				// loop before the assignment.
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				JSONArray jArray = new JSONArray(result);

				// 解析json数组对象 将解析结果一次读入listItem
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);

					HashMap<String, String> map = new HashMap<String, String>();
					// The server's "pid" is stored under "id", beside "wid", "pm", "num", "state"
					// and "imgurl", all kept as strings.
					map.put("id", json_data.getString("pid"));
					map.put("wid", json_data.getString("wid"));
					map.put("pm", json_data.getString("pm"));
					map.put("num", json_data.getString("num"));
					map.put("state", json_data.getString("state"));
					map.put("imgurl", json_data.getString("imgurl"));
					items.add(map);
				}
				listItem = items;

				System.out.println("qqqq =xb==" + result);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Shown before the worker starts; it is indeterminate and cancelable, and RefreshList
		// closes it once the load ends, whether or not it succeeded.
		proDialog = ProgressDialog.show(Modify_gifts.this, "连接中..", "请稍侯....",
				true, true);
		// RefreshList is posted even when the fetch failed, so the dialog still closes and the old
		// rows are bound again.
		new Thread(new Runnable() {
			public void run() {
				getxbuserneed_item_list();
				// 更新界面
				handler.post(RefreshList);
			}
		}).start();
	}

	// A load still running posts RefreshList, whose dismiss then finds the dialog already closed.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		proDialog.dismiss();
	}

	Runnable RefreshList = new Runnable() {
		public void run() {
			proDialog.dismiss();
			// 在新列表界面内添加数据
			ModifygiftAdapter modifygiftAdapter = new ModifygiftAdapter(
					Modify_gifts.this, listItem);
			listview_modify_state.setAdapter(modifygiftAdapter);
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.modify_gift_close_btn:
				finish();
				break;
			case R.id.modify_btn_gift_update: {
				// editmywishlist reads pid with getInt, and pm and time as strings.
				int pid = 0;
				try {
					pid = Integer.parseInt(modify_pid);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.setClass(Modify_gifts.this, editmywishlist.class);
				Bundle bdl = new Bundle();
				bdl.putInt("pid", pid);
				bdl.putString("pm", modify_pm);
				bdl.putString("time", modify_time);
				intent.putExtras(bdl);
				startActivity(intent);
				break;
			}
			case R.id.btn_chatting: {
				Intent intent = new Intent();
				intent.setClass(Modify_gifts.this, GiftsChattingAvtivity.class);
				Bundle bdl = new Bundle();
				// GiftsChattingAvtivity gets the pid as the string it arrived as, not the parsed
				// int.
				bdl.putString("pid", modify_pid);
				intent.putExtras(bdl);
				startActivity(intent);
				break;
			}
			default:
				break;
			}
		}
	};

}
