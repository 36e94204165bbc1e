/*
 * Shows a price comparison for one product name passed in by the previous screen. onCreate binds
 * the views, reads the name into article and wires the cancel button to close the screen. Each
 * onStart shows a progress dialog and starts a worker thread that calls compareprice, which posts
 * the name to the server and stores the parsed rows in newItems. The worker then posts runnable to
 * the UI thread, which closes the dialog and, when rows were found, binds them to the list through
 * PriceParityAdapter.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bbl.adapter.PriceParityAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Price_parity extends Activity {
	private TextView tv_source,tv_price;
	private Button btn_cancle;
	private ProgressDialog proDialog;
	/**
	 * Written by the worker thread once compareprice reports at least one row; runnable checks it
	 * to decide whether to rebind the list.
	 */
	private boolean m_ret = false;
	private Handler handler = null;
	private ArrayList<HashMap<String, String>> listItem;
	// The rows of the last successful load; runnable puts them in listItem on the UI thread.
	private ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
	private ListView list_priceparity;
	String article = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.priceparity);
		findviewByid();	
		inidate();
		setOnClickLister();
	}
	private void findviewByid() {
		tv_source = (TextView) findViewById(R.id.tv_source);
		tv_price = (TextView) findViewById(R.id.parity_price);
		list_priceparity = (ListView) findViewById(R.id.list_priceparity);
		btn_cancle = (Button) findViewById(R.id.btn_cancle);
		listItem = new ArrayList<HashMap<String, String>>();
		handler = new Handler();

	}
	private void inidate() {
		// The activity must be started with extras; this value is sent to the server as the pm
		// parameter.
		article = this.getIntent().getExtras().getString("pinming"); // 获取上一个界面传过来的参数

	}
	private void setOnClickLister() {
		btn_cancle.setOnClickListener(clickListener);

	}
	Runnable runnable = new Runnable() {

		public void run() {
			// Dismissed before the m_ret check so the dialog closes whether or not the load found
			// rows.
			proDialog.dismiss();
			// 更新界面
			if (m_ret) {				
				listItem = newItems;
				PriceParityAdapter parityAdapter = new PriceParityAdapter(Price_parity.this, listItem);
				list_priceparity.setAdapter(parityAdapter);
			}
		}
	};
	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			finish();
		}
	};
	/**
	 * Blocking network call, so it runs on the worker thread from onStart. It returns the size of
	 * newItems, and callers treat a value above zero as success.
	 */
	public int compareprice(String pm) {
		String userid = String.valueOf(Login.Getloginid());
		String connectUrl = Login.GetHost() + "compareprice.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("pm", pm));
		try {
			// 发出HTTP请求
			httpRequest.setEntity(new UrlEncodedFormEntity(params,
					HTTP.UTF_8));
			// 取得HttpResponse
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
		    // 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 读取回应内容，跳过空行
				String strResult = "";
				// iso-8859-1 turns each byte into one char, and the 8 is the reader's buffer size
				// in chars.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent(), "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Blank lines are skipped, and each kept line gets a trailing newline before
					// the whole text is parsed as a JSON array.
					if (!line.isEmpty())
						sb.append(line + "\n");
				}
				// 处理最后的结果
				reader.close();
				strResult = sb.toString();

				JSONArray jArray = new JSONArray(strResult);
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				// 搜索结果一次读入items
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("pm", json_data.getString("pm"));
					map.put("price", json_data.getString("price"));
					map.put("source", json_data.getString("source"));
					items.add(map);
				}
				// Replaced before the debug print below. On an empty array, get(0) throws into the
				// catch, newItems is already an empty list, and the method returns 0.
				newItems = items;
				System.out.println("qweeeee ==" + items.get(0).get("price"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On a non-200 status or any exception, newItems keeps the rows of the previous load, or
		// the empty initial list, and its size is returned.
		return newItems.size();
	}
	@Override
	protected void onStart() {
		super.onStart();

		new Thread(new Runnable() {

			public void run() {

				if (compareprice(article) > 0) {
					m_ret = true;
				}
				// 更新界面
				handler.post(runnable);
			}
		}).start();

		// Although the worker starts first, runnable is posted to this UI thread's handler and
		// can't run until onStart returns, so proDialog is already set when runnable dismisses it.
		proDialog = ProgressDialog.show(this, "加载中...", "正在加载,请稍后....", true,
				true);
	}

	// A load still running posts runnable, whose dismiss then finds the dialog already closed.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		proDialog.dismiss();
	}

}
