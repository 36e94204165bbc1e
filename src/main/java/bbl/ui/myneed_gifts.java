/*
 * Lists the signed-in user's wish-list items, fetched by POST to getmyneed_title_list.php, and
 * opens Modify_gifts for a tapped row. Each onStart shows a progress dialog and runs getList on a
 * worker thread. getList fills newItems and returns its size, and m_ret is set when that size is
 * positive. runnableUi, posted through handler, then dismisses the dialog and rebuilds GifAdapter
 * from newItems on the UI thread. The add button opens addmygift and the back button finishes the
 * activity.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import bbl.adapter.GifAdapter;
import bbl.popmenu.PopMenu;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As the adapter's ListItemClickHelp, the activity receives widget clicks in onClick(View, View,
 * int, int), whose body is empty.
 */
public class myneed_gifts extends Activity implements GifAdapter.ListItemClickHelp {

	private Button addmygift_button;// 添加按钮

	private Button back_btn;// 返回按钮

	private ProgressDialog proDialog;// 等待框

	private ListView listview;

	/**
	 * Each row holds "序号", "品名", "时间", "pid", "state" and "num". Positions match the list view's
	 * rows.
	 */
	private ArrayList<HashMap<String, String>> listItem;// 列表数据集合

	// The rows of the last successful load; runnableUi puts them in listItem on the UI thread.
	private ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();

	private Handler handler = null;

	/**
	 * This flag is only ever set to true, never reset. After one successful load, later failed
	 * loads still take the success branch and rebuild the adapter from the last loaded rows.
	 */
	private boolean m_ret = false; // 获取列表成功标志

	private Price_parity pparity;

	private PopMenu popMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myneed_gifts);
		handler = new Handler();
		// findView must run before setListener and the item listener below, because both use the
		// views it assigns.
		findView();

		Login.SetEnter_wishlist(1);

		setListener();
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// The tapped row's pid, 品名, 时间 and num go to Modify_gifts as "pid", "pm", "time"
				// and "num". getList always puts a "num" value, mapping the text "null" to "0".
				HashMap<String, String> map = listItem.get(arg2);
				String pid = map.get("pid").toString();
				String pm = map.get("品名").toString();
				String time = map.get("时间").toString();
				String num = map.get("num").toString();
				
				Intent intent = new Intent();
				intent.setClass(myneed_gifts.this, Modify_gifts.class);
				Bundle bdl = new Bundle();
				bdl.putString("pid", pid);
				bdl.putString("pm", pm);
				bdl.putString("time", time);
				bdl.putString("num", num);
				intent.putExtras(bdl);
				startActivity(intent);
				
			}
		});
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		proDialog = ProgressDialog.show(myneed_gifts.this, "连接中..", "请稍侯....",
				true, true);
		new Thread(new Runnable() {// 创建线程，连接数据库获取数据
			public void run() {
				// A size of 0 leaves m_ret as it was.
				if (getList() > 0) {
					m_ret = true;
				}
				handler.post(runnableUi);

			}
		}).start();

	}

	// A load still running posts runnableUi, whose dismiss then finds the dialog already closed.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		proDialog.dismiss();
	}

	// 响应获取货单列表的UI线程_______________________________
	Runnable runnableUi = new Runnable() {// UI线程
		public void run() {
			// Dismissing comes before the check, so the dialog closes whether or not a load has
			// ever succeeded.
			proDialog.dismiss();
			if (m_ret) {// 获取成功
					listItem = newItems;
					GifAdapter adapter = new GifAdapter(myneed_gifts.this, listItem,myneed_gifts.this);
					listview.setAdapter(adapter);
				
			}
		}
	};

	// 获取货单列表信息____________________________________________________________
	private int getList() {
		String strid = String.valueOf(Login.Getloginid());
		String connectUrl = Login.GetHost() + "getmyneed_title_list.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		System.out.println("id" + strid);
		params.add(new BasicNameValuePair("id", strid));// id参数

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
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
					if (!line.isEmpty()) {
						sb.append(line + "\n");
					}

				}
				is.close();
				String result = sb.toString();

				System.out.println("result  =qqqq= " + result);
				JSONArray jArray = new JSONArray(result);
				// The rows go into a new list, so a failed request leaves the previous rows in place.
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < jArray.length(); i++) {

					JSONObject json_data = jArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// A missing key makes getString throw, so newItems keeps the last good rows.
					// For example, a first load of 3 rows followed by a failed load returns 3, and
					// the same 3 rows are shown again.
					map.put("序号", json_data.getString("id"));// ID

					map.put("品名", json_data.getString("pm"));// 申请订单商品名称

					map.put("时间", json_data.getString("time"));// 申请订单提交时间

					map.put("pid", json_data.getString("pid"));
					map.put("state", json_data.getString("state"));
					
					String s = json_data.getString("num");
					
					// The server's literal text "null" for num is stored as "0".
					if(s.equals("null")){
						map.put("num", "0");
					}else{
						map.put("num", s);
					}
					

					items.add(map);

				}
				newItems = items;
				
				// With an empty array, get(0) throws. The exception is caught below, and 0 is
				// still returned because newItems was already set.
				System.out.println("qq =ww=" + items.get(0).get("pid"));

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		// The result is the size of the last successful load, not of this request alone.
		return newItems.size();
	}

	// 点击事件监听_______________________________________________________
	private void setListener() {

		addmygift_button.setOnClickListener(addmygift_button_click);

		back_btn.setOnClickListener(back_btn_click);
	}

	// 添加商品事件_____________________________________________________
	private View.OnClickListener addmygift_button_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(myneed_gifts.this, addmygift.class);
			// 启动一个新的Activity
			startActivity(intent);

		}
	};

	// 返回事件____________________________________________________________
	private View.OnClickListener back_btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();

		}
	};

	private void findView() {
		addmygift_button = (Button) findViewById(R.id.mygift_new);
		back_btn = (Button) findViewById(R.id.back_btn);

		listview = (ListView) findViewById(R.id.listview);

		// Registers the list for a context menu on long press.
		registerForContextMenu(listview);

		// listItem starts empty so it is never null before the first load finishes.
		listItem = new ArrayList<HashMap<String, String>>();

	}

	


	// 返回用户未回应的消息______________________________________________
	private void return_user_news(String wishid) {

		String connectUrl = Login.GetHost() + "return_user_news.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String xbid = String.valueOf(Login.Getloginid());
		params.add(new BasicNameValuePair("pid", wishid));
		params.add(new BasicNameValuePair("id", xbid));

		listItem.clear();

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				// The first character of the body is dropped before JSON parsing. An empty body
				// makes substring(1) throw into the catch.
				String result = EntityUtils.toString(httpResponse.getEntity())
						.substring(1);
				JSONArray jArray = new JSONArray(result);
				for (int i = 0; i < jArray.length(); i++) {

					JSONObject json_data = jArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("num", json_data.getString("num"));
					map.put("uname", json_data.getString("uname"));
					map.put("imgurl", json_data.getString("imgurl"));
					map.put("fid", json_data.getString("fid"));
					map.put("pid", json_data.getString("pid"));
					map.put("ans", json_data.getString("ans"));
					listItem.add(map);

				}

				System.out.println("qqqq =xb==" + result);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View item, View widget, int position, int which) {
	}
}
