/*
 * Previews a wish list whose title, time and items arrive as intent extras, with the items as a
 * JSON array string, and publishes it. Save first creates the list on a worker thread, then sends
 * the item string under the pid the server returned. The outcome is stored in m_rt and runnableUI
 * is posted, which either starts a QQ Zone share or shows a failure toast. The item string is
 * parsed only for display, and the original string is what gets uploaded; the discard button just
 * closes the screen.
 */
package bbl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bbl.adapter.PreViewAdapter;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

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
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity  extends Activity{
	
	/**
	 * The app id handed to Tencent.createInstance in findviewbyid.
	 */
	public static String mAppid = "YOUR_QQ_APP_ID";
	
	private ListView listview_preview; //listview;
	private TextView text_preview_info; //许愿标题显示;
	private TextView text_preview_time; //显示时间
	private Button preview_addsave_btn; //保存并发布btn
	private Button preview_lose_btn;//放弃按钮
	
	private ArrayList<HashMap<String, String>> listItem;//listview数据
	
	//上个界面传过来的值
	private int       pid = 0 ;  //上个界面的pid   
	private String    pm = "";  //上个界面的pm
	private String    time = "";  //上个界面的时间
	private String    m_itemlist_jsonString = "";
	/**
	 * Written by the worker thread before it posts runnableUI, which reads it on the main thread.
	 */
	private boolean   m_rt = false;
	
	/**
	 * Created during construction on the main thread, so posted runnables run there.
	 */
	private Handler  handler = new Handler();
	private Tencent   mTencent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview);
		// Must run first, since it creates the views, listItem and the adapter that intitdate and
		// j_jsonx use.
		findviewbyid();
		intitdate();
		j_jsonx();
		setListtener();
	
	}
	
	private void intitdate(){
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			// getInt returns 0 when the key is absent.
			pid = bundle.getInt("pid");
			pm  = bundle.getString("pm");
			time = bundle.getString("time");
			m_itemlist_jsonString  = bundle.getString("m_itemlist_jsonString");
			
			System.out.println("qazxsw===" + pid + "==" + pm);
		}
		text_preview_info.setText(pm);
		text_preview_time.setText(time);	
	}
	/**
	 * 按钮监听设置
	 */
	private void setListtener(){
		preview_addsave_btn.setOnClickListener(preview_addsave);
		preview_lose_btn.setOnClickListener(preview_lose);
	}
	
	View.OnClickListener preview_addsave = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// getString returns null for a missing extra, so this blocks a save without a title or
			// time; empty strings still pass.
			if(pm  != null && time != null)
			{
				new Thread(new Runnable(){
					@Override
					public void run() {
						int preview_pid = addwishlist(pm,time);
						// The items are sent only once the server has returned a positive pid, and
						// the share starts only when that send worked.
						if(preview_pid  > 0)
						{						
							// The item request runs only after a positive pid, and its result of 1
							// becomes true.
							m_rt = addwishlistitem(preview_pid, m_itemlist_jsonString) == 1;
							handler.post(runnableUI);
						}else{
							m_rt = false;
							handler.post(runnableUI);
						}
					}				
				}).start();
			}
			else
				Toast.makeText(PreviewActivity.this, "品名时间不能为空！", Toast.LENGTH_SHORT).show();
		}		
	};
	View.OnClickListener preview_lose = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	/**
	 * Runs on the main thread, so starting the share here can create the Tencent UI.
	 */
	Runnable runnableUI = new Runnable(){
		@Override
		public void run() {
			if(m_rt)
			{
               shareQzone();			     
			}
			else
				Toast.makeText(PreviewActivity.this, "发布失败！！", Toast.LENGTH_SHORT).show();
		}
	};
	
	private void j_jsonx()
  {
	  
	  try {  
	  
	    // A missing string leaves the list empty. A malformed string throws JSONException, which
	    // is caught, leaving the list empty; a bad entry stops parsing at that entry, and earlier
	    // rows are kept.
	    if(m_itemlist_jsonString == null)
	    	return;
	    JSONArray jArray = new JSONArray(m_itemlist_jsonString);   
	
	     for (int i = 0; i < jArray.length(); i++) {  
	  
	                 JSONObject json_data = jArray.getJSONObject(i);   			     
	                 HashMap<String, String> map = new HashMap<String, String>();
	                 // Only "pm" and "num" are kept for display. For example,
	                 // {"pm":"Cake","num":"2","aid":"5"} becomes a row with pm "Cake" and num "2".
	                 map.put("pm", json_data.getString("pm"));
	                 map.put("num", json_data.getString("num"));
	                 listItem.add(map);
	     }
		     if(!listItem.isEmpty())
		         System.out.println("listItem ==" + listItem.get(0).get("pm"));
	  } catch (JSONException e) {  
	        e.printStackTrace();
	
	    }	
  }
	private void findviewbyid(){
		text_preview_info = (TextView)findViewById(R.id.text_preview_info);
		text_preview_time = (TextView)findViewById(R.id.text_preview_time);
		listview_preview = (ListView)findViewById(R.id.listview_preview);
		preview_addsave_btn  = (Button)findViewById(R.id.preview_addsave_btn);
		preview_lose_btn = (Button)findViewById(R.id.preview_lose_btn);
		listItem = new ArrayList<HashMap<String, String>>();
		PreViewAdapter preViewAdapter = new PreViewAdapter(this, listItem);
		listview_preview.setAdapter(preViewAdapter);
		mTencent = Tencent.createInstance(mAppid, this);	
	
	}
	
	/**
	 * Same parsing as the create call in the wish list screen: it returns the server's pid, or 0
	 * on an empty pid, a non-numeric pid, a non-200 status or any exception.
	 */
	private int addwishlist(String pm,String time)
	{
		String str = "";

		String connectUrl = Login.GetHost() + "addwishlist.php";
		HttpPost httpRequest = new HttpPost(connectUrl);	
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		  
		int id = Login.Getloginid();
		String sid = String.valueOf(id);
		params.add(new BasicNameValuePair("id", sid));
		params.add(new BasicNameValuePair("pm", pm));
		params.add(new BasicNameValuePair("time", time));
		try {
		    httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); // 发出HTTP request
		
		    HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);// 取得response
	   
		    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    	    str = EntityUtils.toString(httpResponse.getEntity());

		        	//去掉查询结果的标识符
		        	str = "[" + str.substring(1) + "]";
		        	JSONArray p_array = new JSONArray(str);
					JSONObject objlc = p_array.getJSONObject(0);
					String s_pid = objlc.getString("pid");
					if(s_pid.isEmpty())
						return 0;
		            return Integer.parseInt(s_pid);
		    }
		    	    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return 0;
		
	}
	/**
	 * Returns 1 for any HTTP 200 reply regardless of the body; errors and other statuses give 0.
	 */
	private int addwishlistitem(int pid,String itemlist_jsonString)
	{
		String str = "";
		
		String connectUrl =  Login.GetHost() + "addwishlistitem.php";
		HttpPost httpRequest = new HttpPost(connectUrl);	
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		  
		String sid = String.valueOf(pid);
		params.add(new BasicNameValuePair("pid", sid));
		params.add(new BasicNameValuePair("str", itemlist_jsonString));
		
		try {
		    httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); // 发出HTTP request
		
		    HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);// 取得response
	   
		    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    	    str = EntityUtils.toString(httpResponse.getEntity());
		        	//去掉查询结果的标识符
		    	    str = str.substring(1);
		    	    System.out.println("wwww ===" + str);

		            return 1;
		    }
		    	    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return 0;
	
}
	/**使用qq空间进行分享**/
	private  void shareQzone()
	{
		// The summary carries the user's login id, and one fixed logo URL is sent as the image,
		// with a "req_type" of 1.
		Bundle params = new Bundle();
		 params.putString("title",  "雄宝");
		 params.putString("summary", "亲，我刚刚安装了雄宝，我有需求她就会帮助，想了解我的需求，雄宝见。雄宝号：" + Login.Getloginid());
		 params.putString("targetUrl",  Login.XBDOWNLOADURL);
		 params.putString("appName", "雄宝");
		 params.putInt("req_type", 1);
		 ArrayList<String> imageUrls = new ArrayList<String>();
			 imageUrls.add("http://files.example/php/bbl_logo.png");
		 params.putStringArrayList("imageUrl", imageUrls);
		 doShareToQzone(params);
	}
	private void doShareToQzone(final Bundle params) {
		final Activity  activity = this;
		   
		     
	    new Thread(new Runnable() {

	        public void run() {
	            // All three callbacks are empty, so the screen stays open and nothing is reported
	            // after the share, whatever its outcome.
	            mTencent.shareToQzone(activity, params, new IUiListener() {

	                public void onCancel() {
	                   
	               }
	                public void onError(UiError e) {
		       		                 
	               }
				@Override
				public void onComplete(Object arg0) {
					
				}
	            });
	        }
	    }).start();
	}
}
