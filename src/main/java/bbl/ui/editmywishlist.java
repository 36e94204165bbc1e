/*
 * Edits an existing wish list whose id, title and time arrive in the launching intent. onCreate
 * fills the form and starts a worker thread that loads the list's items into listItem, which the
 * item editor can later replace through onActivityResult. Publishing builds a JSON array from
 * listItem, then posts the title and the items to the server from a worker thread. Results come
 * back to the main thread through handler, which must exist before any worker posts to it. A
 * second path inserts a new list and then opens the Tencent SDK share, closing the screen
 * whichever way the share ends.
 */
package bbl.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bbl.db.xqnode;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class editmywishlist extends Activity{
	
	/**
	 * Handed to Tencent.createInstance in onCreate.
	 */
	public static String APP_ID ="YOUR_QQ_APP_ID";
	// 用于向QQ空间分享
	private Tencent tencent;
	/**
	 * Shown by shareQzone and dismissed by runnableclose, so runnableclose must only run after
	 * shareQzone has set it.
	 */
	private ProgressDialog waittingDialog;
	private Handler handler = null;
	/**
	 * Written by the insert worker in committodb just before it posts runnableUi, which reads it
	 * on the main thread.
	 */
	private boolean m_ret=false;
	private EditText edit_info_title;
	private Button add_newgift_close_btn,btn_publish,btn_time,btn_happy_qd,btn_preview;
	/**
	 * List id taken from the intent extra "pid"; every request in this class identifies the list
	 * by it.
	 */
	private int  m_pid;
	private String  m_title;
	private String  m_time;
	private TextView tv_scr_title;
	/**
	 * Rows keyed "pm", "num", "id" and "aid"; created empty in findView so it is never null once
	 * onCreate has run.
	 */
	private ArrayList<HashMap<String, String>> listItem;
	/**
	 * JSON built on the main thread when publish is clicked and read by the worker it starts.
	 */
	private String  m_itemlist_jsonString;
	private ProgressDialog proDialog;
	/**
	 * Sent to the share call as "req_type".
	 */
	private int shareType = 1;
	/**
	 * Set in onCreate to the latest instance, so getinstance returns null until the first
	 * onCreate.
	 */
	private static editmywishlist m_inst;
    private OnClickListener OK_button_click = new OnClickListener()
	{
		public void onClick(View v)
		{
		}
	};
	/**
	 * Ends the share flow: it closes the wait dialog and then the activity itself, for a finished,
	 * cancelled or failed share alike.
	 */
	Runnable runnableclose = new Runnable(){
		public void run(){
			waittingDialog.dismiss();
			finish();
			}
	};
    Runnable runnableUi = new Runnable(){
	    public void run(){
	    	// m_ret is true only when the insert returned a list id greater than zero; only that
	    	// case goes on to sharing.
	    	if(m_ret)
	    	{
	    		Toast.makeText(editmywishlist.this, "完成！",Toast.LENGTH_SHORT).show();
	    		proDialog.dismiss();
	    		shareQzone();
	    	}
	    	else
	    	{
	    		Toast.makeText(editmywishlist.this, "失败！网络错误。",Toast.LENGTH_SHORT).show();
	    		proDialog.dismiss();
	    	}
	    	}
    	};
    	
    OnClickListener btn_publish_click = new OnClickListener() {
		public void onClick(View arg0) {
			//生成 item_json_list
			
			try {
				// If building fails, the field keeps its earlier value, which is null before the
				// first successful build.
				m_itemlist_jsonString = getitemlist();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Network calls run off the main thread. The title is updated before the items, and
			// finish is posted back to the main thread only when both succeed; otherwise the
			// failure toast is posted and the screen keeps the edits.
			new Thread( new Runnable(){
	    			public void run()
	    			{
	    				String title = edit_info_title.getText().toString();
	    				String time = btn_time.getText().toString();
	    				
	    				
	    				//更新标题
	    				//更新物品列表
	    				if(modiwishtitle(title,time) == 1 && modiwishlistitem(m_itemlist_jsonString) == 1)
	    					handler.post(runnableSaveexit);
	    				else
	    					handler.post(runnableFail);
	    				}
	    			}).start();;
		}
    };
    OnClickListener btn_preview_click = new OnClickListener() {
		public void onClick(View arg0) {
			// Passes the unsaved title, time and current rows so the preview shows the edits;
			// "modify" marks that an existing list is being edited.
			Intent intent=new Intent(editmywishlist.this,PreViewwishlist.class);

            Bundle bdl = new Bundle();
            String pid = String.valueOf(m_pid);
            String pm = edit_info_title.getText().toString();
            String time =btn_time.getText().toString();
            bdl.putString("pid", pid);
            bdl.putString("pm", pm);
            bdl.putString("time", time);
            bdl.putBoolean("modify", true);
            bdl.putSerializable("items", listItem);
            
            intent.putExtras(bdl);
			startActivity(intent);
			
		}
    };
    
	
    /**
     * Posted only after both server updates return 1.
     */
    Runnable runnableSaveexit = new Runnable(){
	    public void run(){
	    		finish();
	    	}
    	};
    Runnable runnableFail = new Runnable(){
	    public void run(){
	    		Toast.makeText(editmywishlist.this, "失败！网络错误。",Toast.LENGTH_SHORT).show();
	    	}
    	};
    	
    	
	View.OnClickListener close_listener = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			finish();
		}
	};
	View.OnClickListener clickListener = new View.OnClickListener() 
	{
		public void onClick(View arg0) 
		{

			// The request code 1 is the one onActivityResult checks before taking the edited rows
			// back.
			Intent intent=new Intent(editmywishlist.this,Editmywishlistitem.class);
		                 
		                   
            Bundle bdl = new Bundle();
            bdl.putInt("pid", m_pid);
            bdl.putSerializable("items", listItem);
            intent.putExtras(bdl);
			
			startActivityForResult(intent, 1);
		}
	};
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
	   	
		// findView must run before the extras are read because it creates listItem, and
		// setListener below needs the views it finds.
		setContentView(R.layout.add_gifts);
		
		findView();
		Bundle bundle = getIntent().getExtras(); 
		m_pid = bundle.getInt("pid");
		m_title = bundle.getString("pm");
		m_time = bundle.getString("time");
		
		edit_info_title.setText(m_title);
		btn_time.setText(m_time);
		
		setListener();
		// Created before the worker starts, since getList posts its results through this handler.
		handler = new Handler(); 
		
		tencent = Tencent.createInstance(APP_ID, this);
		
		m_inst = this;
		
		// The item list is fetched on a worker thread because it makes a network call. listItem is
		// refilled on the main thread, in what that thread posts.
		new Thread( new Runnable(){
			public void run()
			{
				
				getList();
				}
			}).start();;
		
		
	}
	public static editmywishlist getinstance(){
		return m_inst;
	}
	private void shareQzone() {
		// Cancelable progress dialog that stays up until one of the share callbacks posts
		// runnableclose.
		waittingDialog = ProgressDialog.show(this, "连接中..", "请稍侯....", true, true);
		final Bundle params = new Bundle();
		params.putString("title", "雄宝");
		params.putString("summary", "雄宝，我的最爱");
		params.putString("targetUrl", Login.XBDOWNLOADURL);
		params.putString("appName", "雄宝");
		params.putInt("req_type", shareType);
		// 创建一个图片列表
		ArrayList<String> imageUrls = new ArrayList<String>();

		// The list is left empty, so the share carries no image URLs.
		params.putStringArrayList("imageUrl", imageUrls);
		doShareToQzone(params);
	}
	
	
	
	private void doShareToQzone(final Bundle params) {
		// A local reference to the activity for the anonymous listener's call, where this would
		// mean the Runnable.
		final editmywishlist editmywishlist = this;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				tencent.shareToQzone(editmywishlist, params, new IUiListener() {
					
					@Override
					public void onCancel() {
						handler.post(runnableclose); 
					}
					
					@Override
					public void onError(UiError e) {
						handler.post(runnableclose);
						
					}
					
					@Override
					public void onComplete(Object response) {
						handler.post(runnableclose);
					}
				});
				
			}
		}).start();
		
		
		
	}
	/**
	 * Requires the main thread, since it shows proDialog; the insert runs on a worker, and the
	 * outcome is reported by runnableUi.
	 */
	private void committodb(String pm,String rs,String tm){

		final xqnode node = new xqnode();
		int id = Login.Getloginid();
		node.setid(id);
		node.setpm(pm);
		node.setrs(rs);
		node.settm(tm);
		proDialog = ProgressDialog.show(editmywishlist.this, "连接中..", "请稍侯....", true, true);
		new Thread( new Runnable(){
			public void run()
			{
				long rid;
				rid = insert(node);
				if(rid>0)
					m_ret = true;
				else
					m_ret = false;
				handler.post(runnableUi);
				}
			}).start();;
		
	}

	
	
	private long insert(xqnode node)
	{
		// Sends the login id, and sends rs as "ntime" and tm as "time".
		String connectUrl = Login.GetHost() + "addwishlist.php";
		HttpPost httpRequest = new HttpPost(connectUrl);

	
		//向POST请求中添加参数
		List <BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		int id = node.getid();
		String sid = String.valueOf(id);
		System.out.println("sid ="+sid+node.getpm()+node.gettm()+node.getrs());
		params.add(new BasicNameValuePair("id", sid));
		params.add(new BasicNameValuePair("pm", node.getpm()));
		params.add(new BasicNameValuePair("time",node.gettm()));
		params.add(new BasicNameValuePair("ntime", node.getrs()));
		
		try
		{	
			//设置POST请求的HttpEntity
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			//发送POST请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			//判断是否请求成功
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{		
				//读取服务器返回过来的数据
				String result = EntityUtils.toString(httpResponse.getEntity());
				// Drops the first character of the reply so that parsing starts at the JSON
				// object; the server's "pid" is parsed as the return value.
				result = result.substring(1);//去掉多余的字节
				
				JSONTokener jsonParser = new JSONTokener(result);
                JSONObject result_c = (JSONObject) jsonParser.nextValue();
                String pid = result_c.getString("pid");
                System.out.println("qqqq ===" + result_c.getString("pid"));
				return   Integer.parseInt(pid);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// 0 stands for any failure: a status other than 200, a network error, a parse error or a
		// non-numeric pid.
		return 0;
	}
	//更新标题
	private int  modiwishtitle(String pm,String time)
	{
		// Returns 1 only when the server reports result "1"; any other status, reply or exception
		// yields 0.
		String connectUrl = Login.GetHost() + "modify_wish_title.php";
		HttpPost httpRequest = new HttpPost(connectUrl);

	
		//向POST请求中添加参数
		List <BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		int id = m_pid;
		String sid = String.valueOf(id);
		params.add(new BasicNameValuePair("pid", sid));
		params.add(new BasicNameValuePair("pm", pm));
		params.add(new BasicNameValuePair("time",time));
		
		try
		{	
			//设置POST请求的HttpEntity
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			//发送POST请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			//判断是否请求成功
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{		
				//读取服务器返回过来的数据
				String result = EntityUtils.toString(httpResponse.getEntity());
				// After dropping the first character, the object is wrapped in brackets so it
				// parses as a one-element array; a reply whose remainder is {"result":"1"} becomes
				// [{"result":"1"}] and gives 1.
				result =	"["+ result.substring(1) +"]";
				JSONArray jArray = new JSONArray(result);
				
				JSONObject json_data = jArray.getJSONObject(0);
				String xb = json_data.getString("result");
				if(xb.equals("1"))
					return 1;
				else
					return 0;
			
			}
			
	
		}
	
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	//更新列表项
private int  modiwishlistitem(String str)
{
	// Sends the whole item JSON as the single field "str".
	String connectUrl = Login.GetHost() + "modify_goods.php";
	HttpPost httpRequest = new HttpPost(connectUrl);

	
	//向POST请求中添加参数
	List <BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	
	params.add(new BasicNameValuePair("str",str)); 
		
	try
	{	
		//设置POST请求的HttpEntity
		httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
		//发送POST请求
		HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

		//判断是否请求成功
		if(httpResponse.getStatusLine().getStatusCode() == 200)
		{		
			//读取服务器返回过来的数据
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			result = result.substring(1);//去掉多余的字节
			
			System.out.println("wwww ==="+result);
			// Success means only an HTTP 200; the body is logged but not checked.
			return 1;
		
		}
		
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return 0;
}	
	
 private boolean validateForm(String pm,String rs,String tm)
 {
        boolean isPass = false;
        StringBuilder suggest = new StringBuilder();
        Log.d(this.toString(), "validate");

        // One message covers all three fields, so it is added at most once.
        if (pm.length() < 1 || rs.length() < 1 ||tm.length() < 1)
        {
    		suggest.append(this.getText(R.string.suggust_NotEmpty) + "\n");


        }

        if (suggest.length() > 0)
        {
        	// subSequence drops the trailing newline added with the message.
        	Toast.makeText(this, suggest.subSequence(0, suggest.length() - 1), Toast.LENGTH_SHORT).show();
        }
        else
        {
                isPass = true;
        }

        return isPass;
 }
   private void setListener()
  	{

  		///////////////////设置时间点击事件
  		this.btn_time.setOnClickListener(DatePicker_btn_click);
  		
  		add_newgift_close_btn.setOnClickListener(close_listener);
  		btn_happy_qd.setOnClickListener(clickListener);
  		btn_publish.setOnClickListener(btn_publish_click);
  		btn_preview.setOnClickListener(btn_preview_click);
  		
  	}

  	/*
  	 * DatePicker
  	 * 日历控件
  	 */
  	private OnClickListener DatePicker_btn_click = new OnClickListener(){
  		public void onClick(View v) {
  			Calendar calendar = Calendar.getInstance();
  			int year = calendar.get(Calendar.YEAR);
  			int month = calendar.get(Calendar.MONTH);
  			int day = calendar.get(Calendar.DAY_OF_MONTH);
  			
  			System.out.println("y:"+year+"m:"+month+"d:"+day);
  			// The dialog opens on today's date; month values here are zero-based, as Calendar
  			// gives them.
  			Dialog dateDialog = new DatePickerDialog(editmywishlist.this,
  					new DatePickerDialog.OnDateSetListener(){

						public void onDateSet(DatePicker view,
								int year, int month,
								int dayOfMonth) {
							Calendar calendar = Calendar.getInstance();
							//////////////////////判断日期的合法性//////////
							System.out.println(year+"==" + calendar.get(Calendar.YEAR));
							// Packs a date into one comparable number; month is below 12 and day
							// below 100, so the order matches calendar order. For example, year Y,
							// month index 2 and day 5 give Y*10000+205. Today itself passes the
							// check.
							int picked = year * 10000 + month * 100 + dayOfMonth;
							int today = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
							if(picked >= today)
	  				        { 
								StringBuilder builder1 = new StringBuilder("");
	   						// Adds 1 to show the month one-based, so month index 2 and day 5
	   						// display as year-3-5 followed by a space, and that text is what
	   						// publish sends as the time.
	   						builder1.append(year +"-"+(month+1)+"-"+dayOfMonth  +" ");
	   						btn_time.setText(builder1);

	  				        }
	  					else
	  					{
	  						 // An invalid pick is refused with this message and the button keeps
	  						 // its earlier time, so it is never sent as the time.
	  						 Toast.makeText(editmywishlist.this, "选择的日期无效", Toast.LENGTH_SHORT).show();
	  					}
						}
   					}, year, month, day);
  			dateDialog.show();
  		}
    	};
  	
	/**
	 * Appends a row with an empty name for list m_pid; getitemlist skips rows whose name is empty,
	 * so such a row is only sent once it has a name.
	 */
	public void  additem(){
		
		final HashMap<String, String> map = new HashMap<String, String>();				
		
		map.put("pm", "");
		
		
		map.put("num"," 1");
		
		map.put("id",String.valueOf(m_pid));
		
		listItem.add(map);
		
		
		
	}
	public String getitemlist() throws JSONException{
		String itemlist_json_string ="";
		//取得列表项
		   JSONObject  oo = new JSONObject();
	       String pm;
	       String num;
	       String id;
	       String  aid;
	       for (int i =0; i < listItem.size(); i++) {
	    	     HashMap<String, String> m = listItem.get(i);
	    	     pm = m.get("pm");
	    	    // Rows with an empty name are left out. With rows named "a" and "", the result
	    	    // holds only the "a" object, and with no named rows it is "[]".
	    	    if(pm.isEmpty())
	    	    	continue;
	    	    num = m.get("num");
	    	    id = m.get("id");
				// The id is sent as an empty string when the row has none.
				if(id == null){
					id ="";
				}
	    	    aid = m.get("aid");
	    	    		 
		            oo.put("pm", pm);
		            oo.put("num", num);
		            oo.put("id", id);
		            oo.put("aid", aid);

		        if(itemlist_json_string.isEmpty())
		        	itemlist_json_string = oo.toString();
		        else    	
		        	itemlist_json_string = itemlist_json_string +"," + oo.toString();
		        
		        }
	       itemlist_json_string = "["+ itemlist_json_string +"]";

         return itemlist_json_string;
	}
  	   
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	   super.onActivityResult(requestCode, resultCode, data);
		   // 1 is the code used by clickListener; on a result of 2 the editor's returned list
		   // replaces listItem outright.
		   if (requestCode == 1 && resultCode == 2)
		   {
			   listItem = (ArrayList) data.getSerializableExtra("result");
}
}
	
	
  	private void findView()
  	{
  		btn_time = (Button) findViewById(R.id.btn_time);
  		btn_happy_qd = (Button) findViewById(R.id.btn_happy_qd);
  		add_newgift_close_btn = (Button) findViewById(R.id.add_newgift_close_btn);
  		btn_preview =  (Button) findViewById(R.id.btn_preview);
  		btn_publish =  (Button) findViewById(R.id.btn_publish);
  		edit_info_title = (EditText) findViewById(R.id.edit_info_title); 
  		tv_scr_title =(TextView) findViewById(R.id.add_tv_local);
  		// The same layout as adding a gift is reused, so the heading is changed here to mark
  		// editing.
  		tv_scr_title.setText("修改心愿");
		
		listItem = new ArrayList<HashMap<String, String>>();
  		
  	}
  	private int  getList()
	{
  		String strid = String.valueOf(m_pid);
  		// Runs on the worker thread started in onCreate and expects a JSON array of rows, each
  		// with "pid", "wid", "pm" and "num".
  		String connectUrl = Login.GetHost() + "getxbuserneed_item_list.php";
		HttpPost httpRequest = new HttpPost(connectUrl);

	
		//向POST请求中添加参数
		List <BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
	
		params.add(new BasicNameValuePair("pid", strid));
		
		
		try
		{	
			//设置POST请求的HttpEntity
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			//发送POST请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			//判断是否请求成功
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{		
				 // 读取数据
                HttpEntity entity = httpResponse.getEntity();
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // \n是换行符
                    if (!line.isEmpty()) {
                        sb.append(line + "\n");
                    }
                }
                is.close();
                String result = sb.toString();
				System.out.println("result  =qqqq= " + result);
				
				JSONArray jArray = new JSONArray(result);
			 		// The rows are parsed into a new list, and listItem is refilled from it on the
			 		// main thread only after every element parsed, so a malformed reply or a missing
			 		// field leaves listItem unchanged.
			 		final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < jArray.length(); i++)
					{	
					
							JSONObject json_data = jArray.getJSONObject(i);
							final HashMap<String, String> map = new HashMap<String, String>();
						
							    String pidString = json_data.getString("pid");
							    String widString = json_data.getString("wid");
							    // The server's "pid" becomes the row's "id" and "wid" becomes
							    // "aid", the keys that getitemlist sends back.
							    map.put("id",pidString);
							    map.put("aid", widString);
								map.put("pm", json_data.getString("pm"));
								map.put("num", json_data.getString("num"));
								items.add(map);
						}
					handler.post(new Runnable(){
						public void run()
						{
							listItem.clear();
							listItem.addAll(items);
						}
					});
				
				// Counts the rows parsed; on failure the current size of listItem is returned
				// instead.
				return items.size();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return	listItem.size();
	}
}
