/*
 * Shows one chat thread for a given pid. It loads the full history when the screen starts, then
 * polls for newer lines about once a second. Each network call runs on its own background thread
 * and passes its result to the UI thread through runnables posted on handler; only those runnables
 * change the list and adapter. Shared fields link the steps: m_aid marks the newest aid seen,
 * result_news holds the last poll body, m_change says whether that body has lines, and allItem
 * holds the full load. The timer created in onStart and dropped in onStop bounds the polling loop.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import bbl.adapter.WishNewsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChattingActivity extends Activity {
	private Button add_chat_close_btn;
	private Button btn_save_info;
	private EditText edit_chat_info;
	private ListView chat_listview;
	private WishNewsAdapter newsAdapter;
	private ProgressDialog waittingDialog;
	/**
	 * Backing list the adapter shows. Each row is a map with keys id, ans, time, uname, imgurl and
	 * aid, and addnews uses the aid string to drop duplicates.
	 */
	private ArrayList<HashMap<String, String>> listItem;
	private String pid = "";
	private String strchat_info = "";
	private String xxbid = "";
	private String xxfid = "";
	/**
	 * Built during construction on the main thread, so every runnable posted to it runs on the UI
	 * thread, where views may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Highest aid seen so far, sent with each unread poll; it stays 0 until a load or poll returns
	 * rows.
	 */
	private int m_aid=0;
	/**
	 * Written by background threads from wish_news and read on the UI thread by runRefreshList and
	 * runnablecleartext.
	 */
	private Boolean m_change = false;
	private RelativeLayout RL;
	/**
	 * Non-null only between onStart and onStop; updateAdapter checks it to decide whether polling
	 * continues.
	 */
	private Timer timer = null;
	/**
	 * The single pending poll, cancelled and replaced by each updateAdapter call.
	 */
	private TimerTask task = null;
	private static final int MSG_RESIZE = 1;
	private static final int BIGGER = 1; 
	private static final int SMALLER = 2;
	private static final int HEIGHT_THREADHOLD = 30;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chatting);
		// Keeps the keyboard closed when the screen opens, so the list is visible before the user
		// taps the input.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findviewbyid();
		setLitstener();
		initdate();
	}

	private void initdate() {
		// Without extras, pid and xxfid stay empty strings and are sent to the server that way.
		xxbid = String.valueOf(Login.Getloginid());
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			pid = bundle.getString("pid");
			xxfid = bundle.getString("fid");
		}
		
	}

	private void findviewbyid() {
		add_chat_close_btn = (Button) findViewById(R.id.add_chat_close_btn);
		btn_save_info = (Button) findViewById(R.id.btn_save_info);
		edit_chat_info = (EditText) findViewById(R.id.edit_chat_info);
		chat_listview = (ListView) findViewById(R.id.chat_listview);
		listItem = new ArrayList<HashMap<String, String>>();
        // LayoutParams heights are in pixels, so the list starts 60 pixels tall.
        int height = 60;  
        ViewGroup.LayoutParams params = chat_listview.getLayoutParams();
        //设置列表的高度  
        params.height = height;  
        chat_listview.setLayoutParams(params);  
        RelativeLayout RL = (RelativeLayout) findViewById(R.id.relat_chat_root);//找到relativelayout根布局
        RL.getViewTreeObserver().addOnGlobalLayoutListener(//绑定布局监听器
        		new ViewTreeObserver.OnGlobalLayoutListener() {	
        			@Override
        			public void onGlobalLayout() {
        				// Example: a root of 1920 and a layout of 1100 leave a gap of 820, which
        				// is over 100, so the list jumps to its last row.
        				if(RL.getRootView().getHeight() - RL.getHeight() > 100){//判断软键盘是隐藏还是显示
        					chat_listview.setSelection(chat_listview.getCount() - 1);//如果显示就将selection定位到listview的底部
        				}
        			}
        		});
	}

	private void setLitstener() {
		add_chat_close_btn.setOnClickListener(clickListener);
		btn_save_info.setOnClickListener(clickListener);
	}

	/**
	 * Runs getwish_news once after 1000 ms, not every second. The refresh loop keeps going only
	 * because runRefreshList calls this again. A task still waiting is replaced, so one loop runs;
	 * the timer lives from onStart to onStop, and while the screen is stopped this does nothing.
	 */
	public void updateAdapter() {   //每秒刷新一次
		if (timer == null)
			return;
		if (task != null)
			task.cancel();
		task = new TimerTask() {
			public void run() {
				getwish_news();
			}
		};
		timer.schedule(task, 1000);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_chat_close_btn:
				finish();
				break;
			case R.id.btn_save_info:
				// The text is read on the UI thread before the worker starts, because Android
				// views must be read on the thread that owns them.
				strchat_info = edit_chat_info.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A failed post keeps the typed text and shows the failure toast.
						int iret = addwlqa(xxbid, pid,strchat_info);
						if (iret <= 0) {
							handler.post(runnablefail);
							return;
						}
						// After a successful post, an unread poll from m_aid fetches the new line
						// and any others, so runnablecleartext can merge them without waiting for
						// the timer.
						m_change = wish_news(xxbid, xxfid, pid);
						handler.post(runnablecleartext);
					}
				}).start(); 	
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Posts the text with the user id, pid and the xxfid field, which is not a parameter. It
	 * returns the server's integer "result" on HTTP 200, and 0 on any other status, network error
	 * or parse error, so the caller's check for values up to 0 catches every error.
	 */
	private int addwlqa(String xbid, String xbpid,String xbans){
		int iReslut = 0;
		String connectUrl = Login.GetHost()+"addwlqa.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", xbid));
		params.add(new BasicNameValuePair("pid", xbpid));
		params.add(new BasicNameValuePair("ans", xbans));
		params.add(new BasicNameValuePair("fid", xxfid));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				iReslut = Integer.parseInt(person.getString("result"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iReslut;
	}

	/**
	 * Reads the full history into allItem and leaves m_aid set to the "aid" of the last element.
	 * Later unread polls ask only for entries after that aid. This runs on a background thread;
	 * runnable makes allItem the listItem on the UI thread, so a failed load keeps the lines shown.
	 */
	private void wish_allnews(String xbid, String xbfid, String xbpid) {
		String connectUrl = Login.GetHost()+"wish_news.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", xbid));
		params.add(new BasicNameValuePair("fid", xbfid));
		params.add(new BasicNameValuePair("pid", xbpid));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				JSONArray jArray = new JSONArray(result);
				for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", json_data.getString("id"));
						// Overwritten on each element, so after the loop it holds the last
						// element's aid; an empty array leaves it unchanged.
						m_aid = Integer.parseInt(json_data.getString("aid"));
						map.put("ans", json_data.getString("ans"));
						map.put("time", json_data.getString("time"));
						map.put("uname", json_data.getString("uname"));
						map.put("imgurl", json_data.getString("imgurl"));
						map.put("aid", json_data.getString("aid"));
						items.add(map);
				}
				// Assigned only after the whole array parses, so a bad element leaves allItem as
				// it was rather than half filled.
				allItem = items;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String result_news = null;
	ArrayList<HashMap<String, String>> allItem = null;

	/**
	 * Asks for lines after m_aid and stores the raw body in result_news for addnews. It returns
	 * true only on HTTP 200 with a body that is neither empty nor the text "\nnull", and false on
	 * any error.
	 */
	private Boolean wish_news(String xbid, String xbfid, String xbpid) {
		Boolean ret = false;
		String connectUrl = Login.GetHost()+"get_wlqa_unread.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", xbid));
		params.add(new BasicNameValuePair("fid", xbfid));
		params.add(new BasicNameValuePair("pid", xbpid));
		params.add(new BasicNameValuePair("aid", String.valueOf(m_aid)));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result_news = EntityUtils.toString(httpResponse.getEntity());
				if (!result_news.isEmpty() && !result_news.equals("\nnull")) {
					ret = true;
				} else {
					ret = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Merges result_news into listItem on the UI thread. Each element moves m_aid to its aid, even
	 * a duplicate, and is appended only if no row has the same aid string. Example: rows with aids
	 * 5 and 6 and a body holding 6 and 7 add only 7 and leave m_aid at 7. A parse failure partway
	 * keeps the rows added before it.
	 */
	private void addnews() {
		try {
			JSONArray jArray = new JSONArray(result_news);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", json_data.getString("id"));
				m_aid = Integer.parseInt(json_data.getString("aid"));
				map.put("ans", json_data.getString("ans"));
				map.put("time", json_data.getString("time"));
				map.put("uname", json_data.getString("uname"));
				map.put("imgurl", json_data.getString("imgurl"));
				String aid_new = json_data.getString("aid");
				map.put("aid", aid_new);
				Boolean lfind= false;
				// Linear scan, so each merge costs the list size times the number of incoming
				// elements.
				for(int j = 0;j<=listItem.size()-1;j++){
					HashMap<String, String> curItem = listItem
							.get(j);// 取列表项里的aid，判断是否已存在
					String aid = curItem.get("aid");
					if (aid.equals(aid_new)){
						lfind=true;
						break;
					}
				}
				if(lfind==false){
					listItem.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the initial load on the UI thread by building a fresh adapter over listItem. It starts
	 * the first poll only here, so runRefreshList never runs before an adapter exists.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			waittingDialog.dismiss();
			if (allItem != null)
				listItem = allItem;
			newsAdapter = new WishNewsAdapter(ChattingActivity.this,
					listItem, xxfid);
			chat_listview.setAdapter(newsAdapter);
			updateAdapter();
		}
	};

	/**
	 * Applies one poll result, then calls updateAdapter whether or not lines arrived, which keeps
	 * the loop going; after onStop, updateAdapter returns at once and the loop ends.
	 */
	Runnable runRefreshList = new Runnable() {
		public void run() {
			if (m_change==true) {
				addnews();
				newsAdapter.notifyDataSetChanged();
				chat_listview.setSelection(chat_listview.getCount() - 1);
			}
			updateAdapter(); //刷新一次后再刷新
		}
	};
	
	Runnable runnablecleartext = new Runnable() {
		public void run() {
			edit_chat_info.setText("");
			// Before the full load has made the adapter, the load and the poll it starts show the line.
			if (m_change==true && newsAdapter != null) {
				addnews();
				newsAdapter.notifyDataSetChanged(); //android自带的更新adapter的方法
				chat_listview.setSelection(chat_listview.getCount() - 1); //数据添加结束后滚动到列表底部
			}
		}
	};

	Runnable runnablefail = new Runnable() {
		public void run() {
			Toast.makeText(ChattingActivity.this, "失败，网络错误！", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * The dialog is cancelable, and runnable is posted after wish_allnews whether the load
	 * succeeded or not.
	 */
	private void getwish_allnews() {
		waittingDialog = ProgressDialog.show(ChattingActivity.this, "连接中..",
				"请稍侯....", true, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				wish_allnews(xxbid,xxfid,pid);
				handler.post(runnable);
			}
		}).start();
	}

	/**
	 * One poll on a fresh thread; the result reaches the UI thread through m_change and
	 * result_news.
	 */
	private void getwish_news() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				m_change = wish_news(xxbid,xxfid,pid);
				handler.post(runRefreshList);
			}
		}).start(); 	
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new Timer on each start, because a cancelled Timer cannot schedule again; the full
		// history reloads every time the screen returns.
		timer = new Timer();
		getwish_allnews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling drops any pending poll, and the null makes later updateAdapter calls return,
		// ending the loop.
		timer.cancel();
		timer = null;
	}
}
