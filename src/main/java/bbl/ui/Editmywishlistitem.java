/*
 * Lets the user edit a list of item rows handed in by the starting activity and send the edited
 * list back. onCreate reads the "pid" and "items" extras, and findView puts the rows into a
 * ListView through an ArticleAdapter. The add button appends a blank row tagged with the pid and
 * redraws the list. The close button returns the list under "result" with result code 2 and
 * finishes. Adapter callbacks for a row's add and del widgets only trigger a redraw.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bbl.adapter.ArticleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Editmywishlistitem extends Activity implements
		ArticleAdapter.ListItemClickHelp {
	private Button add_mygift_close_btn;
	private Button add;
	private Button button;
	private Button success;
	private TextView text;
	private TextView ed_title;
	private ListView listview;
	public ArticleAdapter adapt;
	private int m_id;
	private int m_pid;
	private String m_pm;
	private String m_rs;
	private String m_pos;
	private String m_time;
	/**
	 * Rows being edited. They come from the starting intent's "items" extra and are handed to the
	 * adapter; additem appends to this list and the close button returns it.
	 */
	private ArrayList<HashMap<String, String>> array;
	private ProgressDialog proDialog;
	private Handler handler = null;
	private boolean m_ret = false;

	Runnable getuserxqUi = new Runnable() {
		public void run() {
			if (m_ret) {
				proDialog.dismiss();
			}
			else {
				Toast.makeText(Editmywishlistitem.this, "失败！网络错误。",
						Toast.LENGTH_SHORT).show();
				proDialog.dismiss();
				finish();
			}
		}
	};
	
	Runnable runnableUi = new Runnable() {
		public void run() {
			if (m_ret) {
				Toast.makeText(Editmywishlistitem.this, "完成！", Toast.LENGTH_SHORT)
						.show();
				proDialog.dismiss();
				finish();
			}
			else {
				Toast.makeText(Editmywishlistitem.this, "失败！网络错误。",
						Toast.LENGTH_SHORT).show();
				proDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 窗口属性须在setContentView()之前设置
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addmygift);

		handler = new Handler();
		// Both getExtras() and the "items" extra must be present, because findView reads
		// array.size() right away.
		Bundle bundle = this.getIntent().getExtras();
		m_pid = bundle.getInt("pid");
		array = (ArrayList<HashMap<String, String>>) this.getIntent()
				.getSerializableExtra("items");
		// findView must run after array is read, since it seeds and wraps that list. It must also
		// run before setListener, which needs the buttons it looks up.
		findView();
		setListener();

	}

	private View.OnClickListener add_gift_resetting_btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			System.out.println("aaaaaaa");
			new Thread(new Runnable() {
				public void run() {
					setxqfinish(m_pid);
				}
			}).start();
		}
	};

	private void setxqfinish(int pid) {
		String connectUrl = Login.GetHost() + "setxqfinish.php";
		HttpPost httpRequest = new HttpPost(connectUrl);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pid", pid + ""));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				strResult = strResult.substring(1);
				System.out.println("result=delete= " + strResult);
				System.out.println("置为已完成了！！");

				Integer.parseInt(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_mygift_close_btn:
				Intent intent = new Intent();
				// The caller gets the edited list, including any rows added here, under "result"
				// with result code 2.
				intent.putExtra("result", array);
				setResult(2, intent);
				finish();
				break;
			case R.id.add:
				additem();
				// additem only changes the list, so the adapter is told to redraw and show the new
				// row.
				adapt.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Appends one blank row whose id is the pid extra; for pid 7 the row is pm "", num " 1", id
	 * "7".
	 */
	public void additem() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pm", "");
		map.put("num", " 1");
		map.put("id", String.valueOf(m_pid));
		array.add(map);
	}

	// 设置监听
	private void setListener() {
		add_mygift_close_btn.setOnClickListener(clickListener);
		add.setOnClickListener(clickListener);
	}

	private void findView() {
		listview = (ListView) findViewById(R.id.listview);
		
		add_mygift_close_btn=(Button)findViewById(R.id.add_mygift_close_btn);
		// An empty list is seeded with one blank row so the screen opens with at least one row to
		// edit.
		if (array.size() == 0) {
			additem();
		}
		adapt = new ArticleAdapter(this, this,array);
		listview.setAdapter(adapt);
		add = (Button) findViewById(R.id.add);
	}

	@Override
	public void onClick(View item, View widget, int position, int which) {
		switch (which) {
		case R.id.add:
			adapt.notifyDataSetChanged();
			listview.invalidate();
			System.out.println("我是减减");
			break;
		case R.id.del:
			adapt.notifyDataSetChanged();
			listview.invalidate();
			System.out.println("我是佳佳");
			break;
		}
	}

}
