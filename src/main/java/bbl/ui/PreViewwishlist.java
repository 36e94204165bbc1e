/*
 * Shows a wish list handed in through the intent, lets the user close it or publish it, and on
 * publish sends it to the server. Publishing builds a JSON array string of the items on the main
 * thread. A worker thread then either updates an existing list by pid (title request, then items
 * request) or creates a new one (title request that returns a pid, then items under that pid). The
 * outcome is posted through the shared Handler to runnableSaveexit or runnableFail. When a new
 * list succeeds, a QQ Zone or WeChat share starts according to the login type, and the share path
 * later closes this screen and the add screen; the latest instance is exposed through getinstance.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bbl.adapter.ModifygiftAdapter;
import bbl.adapter.PreviewwlAdapter;
import bbl.ui.wxapi.WXEntryActivity;
import bbl.utils.Util;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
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

public class PreViewwishlist extends Activity{
	
	private TextView text_modify_info;
	private TextView text_modify_time;
	private ListView listview_modify_state;
	/**
	 * Filled from the "items" extra; each row map is read for the keys "pm", "num", "aid" and
	 * "id".
	 */
	private ArrayList<HashMap<String, String>> listItem;//listview数据
	private Button modify_gift_close_btn;//关闭按钮
	private  Button btn_publish;//发布按钮；
	private  ImageView image_wish_head;//头像；
	/**
	 * Pid of the list being edited, sent by modiwishtitle; stays empty when the intent has no
	 * extras.
	 */
	private  String modify_pid ="";
	private String modify_pm = "";
	private  String modify_time = "";
	private Handler  handler = null;
	/**
	 * True when an existing list is being edited; it picks the update or create path in onClick
	 * and decides what runnableSaveexit and runnablecloseActivity do.
	 */
	private Boolean misModifywl = false;
	/**
	 * Written by the avatar thread and read on the main thread in runnableLogo; the post happens
	 * after the write, which orders the two.
	 */
	private  Bitmap bitmap = null;        
	/**
	 * Built on the main thread before the worker thread starts, so that thread sees the finished
	 * string.
	 */
	private  String m_itemlist_jsonString;
	/**
	 * Created only by shareQzone and dismissed in runnablecloseActivity.
	 */
	private  ProgressDialog waittingDialog = null;
	/**
	 * Overwritten by each onCreate, so getinstance returns the most recently created screen.
	 */
	private static PreViewwishlist  m_inst;
	private Tencent mTencent;	
	/**
	 * Passed to QQ Zone as "req_type".
	 */
	private int shareType = 1;
	/**
	 * Created and registered in sharetowxfriend before wechatShare sends through it.
	 */
	private IWXAPI wxApi;   //微信
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.previewwishlist);
		// Must run before initdate, which writes into the text views and posts through the handler
		// created here.
		findviewbyid();
		setListener();
		initdate();
		mTencent = Tencent.createInstance(Login.QQ_APPID, this);	
		m_inst = this;
	}

	 public static PreViewwishlist getinstance(){
		   
		   return m_inst;
		   
	   }
	 /**
	  * Rebinds the list view to a ModifygiftAdapter over the same rows; it touches a view, so it
	  * has to run on the main thread.
	  */
	 Runnable RefreshList = new Runnable(){
			public void run() {
				ModifygiftAdapter  modifygiftAdapter = new  ModifygiftAdapter( PreViewwishlist.this, listItem);
				listview_modify_state.setAdapter(modifygiftAdapter);
			}
	 };
	private void findviewbyid(){
		modify_gift_close_btn = (Button)findViewById(R.id.modify_gift_close_btn);
		btn_publish = (Button)findViewById(R.id.btn_publish);
		text_modify_info  = (TextView)findViewById(R.id.text_modify_info);
		text_modify_time  = (TextView)findViewById(R.id.text_modify_time);
		image_wish_head = (ImageView)findViewById(R.id.image_wish_head);
		listview_modify_state = (ListView)findViewById(R.id.listview_modify_state);
		
		
		// The caller must put an "items" extra of this type. The list is hidden when it has no
		// rows, or when its one row has an empty "pm".
		listItem = (ArrayList<HashMap<String, String>>) this.getIntent().getSerializableExtra("items"); 
		if(listItem.size() == 0)
		{ 
			listview_modify_state.setVisibility(View.INVISIBLE);
		}
		if(listItem.size() == 1)
		{
			String pm = listItem.get(0).get("pm");
			if(pm.isEmpty())
				listview_modify_state.setVisibility(View.INVISIBLE);
		}
		// Created on the main thread, so runnables posted from worker threads run on the main
		// thread.
		handler = new Handler();
		PreviewwlAdapter giftAdapter = new PreviewwlAdapter(this, listItem);
		listview_modify_state.setAdapter(giftAdapter);
	}
	private void setListener(){
		modify_gift_close_btn.setOnClickListener(clickListener);
		btn_publish.setOnClickListener(clickListener);
	}
	View.OnClickListener clickListener = new View.OnClickListener(){

		public void onClick(View v) {
			
			switch(v.getId())
			{
			case  R.id.modify_gift_close_btn :
				finish();
				break;
			case   R.id.btn_publish:
				try {
					// If building the string throws, the field keeps its earlier value and the
					// requests below still run with it.
					m_itemlist_jsonString = getitemlist();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new Thread(new Runnable() {		
					@Override
					public void run() {
						// Editing sends the title and then the items in two separate requests, and
						// posts the save-exit step only when both succeed, else the failure step.
						if(misModifywl)
						{	
							 String pm = text_modify_info.getText().toString();
							 String time = text_modify_time.getText().toString();
							 // The && short-circuits, so the item request is not sent when the
							 // title update fails.
							 if(modiwishtitle(pm,time) == 1 && modiwishlistitem(m_itemlist_jsonString) == 1)
								 handler.post(runnableSaveexit);
							 else
								 handler.post(runnableFail);
						}
						else
						   {
							   String pm = text_modify_info.getText().toString();
							   String time = text_modify_time.getText().toString();
							   // A new wish list must get a positive pid from the server before
							   // its items are sent; with pid 0, or when the items fail, the
							   // failure step is posted.
							   int pid = addwishlist(pm, time);
							   if(pid > 0 && addwishlistitem(pid,m_itemlist_jsonString) == 1)
							   {
								   handler.post(runnableSaveexit);
							   }
							   else
								   handler.post(runnableFail);
						   }
					   
					}	
				}).start();
			}//end  switch
		}//end  onclick
	};
	
	/**
	 * In edit mode it closes the edit screen and this one. For a new list, login type 1 shares to
	 * QQ Zone and type 2 to WeChat, and those paths close the screens later. Any other type only
	 * shows the toast and leaves the screen open.
	 */
	Runnable runnableSaveexit = new Runnable(){
		public void run() {
			if(misModifywl)
			{
				Toast.makeText(PreViewwishlist.this, "修改成功！", Toast.LENGTH_SHORT).show();
				editmywishlist.getinstance().finish();
				finish();
			}
			else
			{
				Toast.makeText(PreViewwishlist.this, "添加成功！", Toast.LENGTH_SHORT).show();
				int type = Login.Getlogintype();
				if(type == 1)
				{
					shareQzone();
				}
				else  if(type == 2)
				{					
					sharetowxfriend();
				}
			}
		}
	};
	
	/**
	 * Runs on the main thread when a publish fails; the screen stays open.
	 */
	Runnable runnableFail = new Runnable(){
		public void run() {
			Toast.makeText(PreViewwishlist.this, "失败！网络错误。", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Posted from every QQ Zone callback, so cancel, error and completion all dismiss the dialog
	 * and, for a new list, close the add screen and this one.
	 */
	Runnable runnablecloseActivity = new Runnable(){
		public void run() {
			if(waittingDialog != null)
			  waittingDialog.dismiss();   
			if(!misModifywl)
			{
				addmygift.getinstance().finish();
				finish();
			}
			
		}
	};

	private void initdate(){
		
		// Without extras the defaults stay: empty pid, title and time, and create mode.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
		
			modify_pid = bundle.getString("pid");
			modify_pm  = bundle.getString("pm");
			modify_time = bundle.getString("time");
			misModifywl = bundle.getBoolean("modify");
		}
		text_modify_info.setText(modify_pm);
		text_modify_time.setText(modify_time);
		System.out.println("modify_pid ==" + modify_pid);
		/**获取用户头像**/
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				 // The avatar is fetched off the main thread; only the view update is posted back.
				 bitmap =  Util.getbitmap(Login.Getqqimgurl());
				 handler.post(runnableLogo);
			}
		}).start();
	}
	Runnable runnableLogo = new Runnable(){
		@Override
		public void run()
		{
			image_wish_head.setImageBitmap(bitmap);
		}
	};
	/**
	 * Skips rows with an empty "pm" and joins the rest as objects inside brackets. For example,
	 * rows {pm "Cake", num "2", aid "5", id "9"} and {pm ""} give
	 * [{"pm":"Cake","num":"2","aid":"5","id":"9"}], though the key order may differ; no usable
	 * rows give "[]". One JSONObject is reused, but each pass overwrites all four keys before
	 * taking its text. In org.json, a null value removes that key, so such a row is emitted
	 * without it.
	 */
	public String getitemlist() throws JSONException{
		
		String str = "";
		//形成json格式
		JSONObject jsontemp =new JSONObject();
		
		
		for(int i = 0; i < listItem.size(); i++)
		{
		 String pm ="";
		 String num = "";
		 String aid = "";
		 String id = "";
			HashMap<String, String> item = listItem.get(i);
		     pm = item.get("pm");
		     if(pm.isEmpty())
		    	 continue;
			 num = item.get("num");
			 aid = item.get("aid");
			 id = item.get("id");
			 
			 jsontemp.put("pm", pm);
			 jsontemp.put("num", num);
			 jsontemp.put("aid", aid);
			 jsontemp.put("id", id);
			
			 if(str.isEmpty())
			 {
				 str = jsontemp.toString();
			 }else{	 
				 str = str +  "," +jsontemp.toString();
			 }
			
		}//end for
		str = "[" + str + "]";
		return str;

}

	
	
	/**已有数据再次修改**/
	private int modiwishlistitem(String itemlist_jsonString)
	{
		// Reports 1 for any HTTP 200 response, whatever its body. The body loses its first
		// character and is only printed. An empty body makes substring throw, and the catch turns
		// that into 0, as it does for network errors.
		String str = "";
		
		String connectUrl =  Login.GetHost() + "modify_goods.php";
		HttpPost httpRequest = new HttpPost(connectUrl);	
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		  
		
		// No pid is sent here; the rows carry their own "id" and "aid" values.
		params.add(new BasicNameValuePair("str", itemlist_jsonString));
		
		try {
		    // The form is UTF-8 encoded, so Chinese titles reach the server intact.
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
	/**使用微信好友分享**/
	private void wechatShare(int flag) {

		// Builds a web page share that links to the download address, with the same text as title
		// and description and the app logo as thumbnail.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Login.XBDOWNLOADURL;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String pm = text_modify_info.getText().toString();
		 String temp = "我要低调的告诉全世界，"+ pm + "，来看看能不能帮我实现呢。我的雄宝名：" + Login.Getnickname();
		 msg.title = temp;
		 msg.description = temp;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbl_logo);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// A flag of 0 targets a chat session and any other value the timeline; sharetowxfriend
		// passes 1.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	} 
	private void sharetowxfriend(){
		wxApi = WXAPIFactory.createWXAPI(this, Login.WEIXIN_APP_ID);
		wxApi.registerApp(Login.WEIXIN_APP_ID);
		wechatShare(1);
		WXEntryActivity.WX_STATE = 1;
	}
	/**
	 * Closes the add screen and this one when a new list was published. Unlike
	 * runnablecloseActivity, it does not dismiss the progress dialog.
	 */
	public void  CloseforWXshare(){
		if(!misModifywl)
		{
			addmygift.getinstance().finish();
			finish();
		}
	}
	/**使用qq空间进行分享**/
	private  void shareQzone()
	{
		  // Indeterminate and cancelable, and it stays up until a QQ Zone callback posts
		  // runnablecloseActivity.
		  waittingDialog = ProgressDialog.show(PreViewwishlist.this, "连接中..", "请稍侯....", true,
			        true);
		Bundle params = new Bundle();
		String pm = text_modify_info.getText().toString();
		 params.putString("title",  "雄宝");
		 String temp = "我要低调的告诉全世界，"+ pm + "，来看看能不能帮我实现呢。我的雄宝名：" + Login.Getnickname();
		 params.putString("summary", temp);
		 params.putString("targetUrl",  Login.XBDOWNLOADURL);
		 params.putString("appName", "雄宝");
		 params.putInt("req_type", shareType);
		 // An empty image list is sent, so the share carries no image URLs.
		 ArrayList<String> imageUrls = new ArrayList<String>();
		 params.putStringArrayList("imageUrl", imageUrls);
		 doShareToQzone(params);
	}
	private void doShareToQzone(final Bundle params) {
		final Activity activity = this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The share call is made from a worker thread, and each listener callback hands
				// control back to the main thread through the handler.
				mTencent.shareToQzone(activity, params, new IUiListener() {

					@Override
					public void onCancel() {
						handler.post(runnablecloseActivity);
					}

					@Override
					public void onError(UiError arg0) {
						handler.post(runnablecloseActivity);
					}

					@Override
					public void onComplete(Object arg0) {					
						handler.post(runnablecloseActivity);
					}
				});
			}
		}).start();
	}
	/**
	 * Returns the new list's pid, or 0 on failure. The body's first character is dropped and the
	 * rest is wrapped in brackets. For example, one leading character followed by {"pid":"12"}
	 * becomes [{"pid":"12"}], and the method returns 12. An empty pid gives 0. A missing key, a
	 * non-numeric pid or any network error throws and is caught, which also gives 0.
	 */
	private int addwishlist(String pm,String time)
	{
		String str = "";

		String connectUrl = Login.GetHost() + "addwishlist.php";
		HttpPost httpRequest = new HttpPost(connectUrl);	
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		  
		// The logged-in user's id is sent as the owner of the new list.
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
					int pid = Integer.parseInt(s_pid);
		            return pid;
		    }
		    	    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return 0;
		
	}
	/**
	 * Parses the body like addwishlist and returns 1 only when the "result" field equals "1". Any
	 * other value, a missing field or an error returns 0.
	 */
	private int  modiwishtitle(String pm,String time)
	{
		String str = "";

		String connectUrl = Login.GetHost() + "modify_wish_title.php";
		HttpPost httpRequest = new HttpPost(connectUrl);	
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		  
		params.add(new BasicNameValuePair("pid", modify_pid));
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
					String result = objlc.getString("result");
					if(result.equals("1"))
						return 1;
					else
						return 0;
								
		    }	    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return 0;
		
	}
	/**
	 * Sends the items under the pid that addwishlist returned, and returns 1 for any HTTP 200
	 * reply, as modiwishlistitem does.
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
}
