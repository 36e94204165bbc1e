/*
 * Lets a user compose a titled, dated list of items, preview it, publish it to a server with HTTP
 * POST requests, and then share it to QQ Zone or WeChat depending on the login type. Preview and
 * publish refuse to proceed while the title or the date button still shows its starting text.
 * Publishing runs two requests on a worker thread. The first creates the list and returns a pid,
 * and the second sends the items as a JSON array under that pid. The outcome returns to the main
 * thread through handler, which shows a toast and starts the share. The QQ path finishes the
 * activity itself, while getinstance and CloseforWXshare let other code finish it after a WeChat
 * share.
 */
package bbl.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import bbl.db.xqnode;
import bbl.ui.wxapi.WXEntryActivity;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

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

public class addmygift extends Activity {
	private Button btn_time;
	private Button btn_happy_qd;
	private Button btn_publish;
	private Button btn_preview;
	private Button add_newgift_close_btn;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs where views may
	 * be touched.
	 */
	private Handler handler=null;
	private boolean m_ret = false;
	private EditText edit_info_title;
	private ProgressDialog proDialog;


	/**
	 * Holds the most recently created instance, set in onCreate and handed out by getinstance.
	 */
	private static addmygift m_inst;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_gifts);
		// Must run before setListener and the start-text capture below, because both dereference
		// the views that findView looks up.
		findView();
		setListener();
		handler = new Handler();
		tencent = Tencent.createInstance(Login.QQ_APPID, this);
		m_inst = this;
		// Baselines captured once after inflation. Preview and publish reject a title or time
		// equal to these, so the user must both edit the title and pick a date.
		m_start_title = edit_info_title.getText().toString();
		m_start_time = btn_time.getText().toString(); 
	}

	public static addmygift getinstance(){
		return m_inst;
	}
	
	public void CloseforWXshare(){
		finish();
	}
	
	private OnClickListener OK_button_click = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			
		}};	
		
		private Tencent tencent;
		private ProgressDialog waittingDialog;
		private IWXAPI wxApi ;
		/**
		 * Sent as req_type in the QQ Zone share bundle.
		 */
		private int shareType = 1;
		/**
		 * Posted after both publish requests succeed. Login type 1 shares to QQ Zone and closes
		 * the screen, and type 2 starts the WeChat timeline share and leaves the screen open. Any
		 * other type only shows the toast.
		 */
		Runnable runnableSaveexit = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(addmygift.this,"添加成功！",500).show();
				if(Login.Getlogintype() ==1){
					shareQzone();
					handler.post(runnableclose);
				}else  if(Login.Getlogintype()==2){
					sharetowxfriend();
				}	
			};
		};	
		
		/**
		 * This runs on the main thread after a failed publish. The screen stays open with what
		 * the user typed.
		 */
		Runnable runnablefail = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(addmygift.this,"失败！网络错误。",Toast.LENGTH_SHORT).show();
			};
		};	
		
		/**
		 * Dismisses waittingDialog, which exists only after shareQzone has run, so this must only
		 * be posted on the QQ path.
		 */
		Runnable runnableclose = new Runnable() {
			@Override
			public void run() {
				//对话框隐藏
				waittingDialog.dismiss();
				finish();
				
			};
		};	
	
		/**
		 * Checks run in order: empty title, empty time, unchanged title, unchanged time. The first
		 * failing check shows its toast and nothing opens. Otherwise PreViewwishlist receives pm,
		 * time, modify=false and the current item rows.
		 */
		View.OnClickListener btn_preview_click = new View.OnClickListener() {
			public void onClick(View arg0) {

				m_title =edit_info_title.getText().toString();
				m_time =btn_time.getText().toString();
				// 判空处理
				if(m_title.equals("") || edit_info_title.getText().toString() == null){
						Toast.makeText(addmygift.this, "标题没修改！！", Toast.LENGTH_LONG).show();
					}else if(m_time.equals("") || btn_time.getText().toString() == null){
						Toast.makeText(addmygift.this, "时间不能为空！！", Toast.LENGTH_LONG).show();
					}else if(m_title.equals(m_start_title)){
						Toast.makeText(addmygift.this, "标题没修改！！", Toast.LENGTH_LONG).show();
					}else if(m_time.equals(m_start_time)){
						Toast.makeText(addmygift.this, "时间没修改！！", Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent(addmygift.this,
								PreViewwishlist.class);
				        Bundle bdl = new Bundle();
						
						String pm =edit_info_title.getText().toString() ;
						String time =btn_time.getText().toString();												
						bdl.putString("pm", pm);
						bdl.putString("time", time);
						bdl.putBoolean("modify", false);
						bdl.putSerializable("items", listItem);
						intent.putExtras(bdl);
						startActivity(intent);
					}

			}
		};
			
		/**
		 * Set by the last preview or publish click and read later by both share builders for their
		 * text.
		 */
		String m_title = null;
		String m_time = null;	
		String m_start_title = null;
		String m_start_time = null;	
		/**
		 * Built on the main thread before the worker starts, so the worker only reads a finished
		 * string.
		 */
		private  String  m_itemlist_jsonString;
		private int m_rt=0;
		private int preview_pid=0;
		View.OnClickListener btn_publish_click = new View.OnClickListener() {
			public void onClick(View arg0) {
				m_title =edit_info_title.getText().toString();
				m_time =btn_time.getText().toString();
				// 判空处理
				if(m_title.equals("") || edit_info_title.getText().toString() == null){
						Toast.makeText(addmygift.this, "标题没修改！！", Toast.LENGTH_LONG).show();
					}else if(m_time.equals("") || btn_time.getText().toString() == null){
						Toast.makeText(addmygift.this, "时间不能为空！！", Toast.LENGTH_LONG).show();
					}else if(m_title.equals(m_start_title)){
						Toast.makeText(addmygift.this, "标题没修改！！", Toast.LENGTH_LONG).show();
					}else if(m_time.equals(m_start_time)){
						Toast.makeText(addmygift.this, "时间没修改！！", Toast.LENGTH_LONG).show();
					}else{
						try {
							m_itemlist_jsonString = getitemlist();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The network calls run off the main thread. The success or failure path
						// returns to the main thread through handler so that it can touch views.
						new Thread(new Runnable()
					     {
					         public void run()
					         {
					        	String pm =edit_info_title.getText().toString() ;
								String time =btn_time.getText().toString();							
								// Returns the new pid, or 0 when the request or the parse fails.
								int pid = addwishlist(pm,time);
								
								
								// The && short-circuits, so items are posted only once a pid above
								// 0 exists. Either failure posts runnablefail.
								if(pid > 0 && addwishlistitem(pid , m_itemlist_jsonString) == 1)
								{
									handler.post(runnableSaveexit);
								}
								else
								{
									handler.post(runnablefail);
								}
					         }
				        }).start();
					}

			}
		};

		/**
		 * Posts a node's fields to the same endpoint as addwishlist, plus ntime. It returns the
		 * parsed pid, or 0 on a non-200 status or on any exception, including a body that does not
		 * parse as a JSON object.
		 */
		private long insert(xqnode node){
		String connectUrl = Login.GetHost() + "addwishlist.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList();
		int id = node.getid();
		String sid = String.valueOf(id);
		System.out.println("sid =" + sid + node.getpm() + node.gettm() + node.getrs());
		params.add(new BasicNameValuePair("id", sid));
		params.add(new BasicNameValuePair("pm", node.getpm()));
		params.add(new BasicNameValuePair("time", node.gettm()));
		params.add(new BasicNameValuePair("ntime", node.getrs()));

		try {
			// set
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// sendpost
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			// 当返回码为200的时候，说明数据连接并返回
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				// The first character of the body is dropped before parsing, as in every request
				// method here.
				result = result.substring(1);
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject result_c = (JSONObject) jsonParser.nextValue();
				System.out.println("qqqq ===" + result_c.getString("pid"));
				return Integer.parseInt(result_c.getString("pid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

		}
    	
		/**
		 * Returns 1 for any HTTP 200 whatever the body holds, and returns 0 for another status or
		 * when an exception is caught. The pid string is posted as given.
		 */
		private int modify_wish_title(String pm, String pid, String time){

		int  rt = 0;
		String connectUrl = Login.GetHost()+"modify_wish_title.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList();
		String sid = String.valueOf(pid);
		params.add(new BasicNameValuePair("pm",pm));
		params.add(new BasicNameValuePair("pid",pid));
		params.add(new BasicNameValuePair("time",time));
		
		try {
			// set
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// sendpost
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			// 当返回码为200的时候，说明数据连接并返回
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				result = result.substring(1);
				System.out.println("wwww ===" + result);
				rt = 1;
			} else {

				rt = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  rt;	
		
		}
		
		/**
		 * Same contract as modify_goods.php's sibling above: 1 on HTTP 200, 0 otherwise or on
		 * exception.
		 */
		private int modify_goods(String pm, String pid, String time){

		int  rc = 0;
		String connectUrl = Login.GetHost()+"modify_goods.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList();
		String sid = String.valueOf(pid);
		params.add(new BasicNameValuePair("pm",pm));
		params.add(new BasicNameValuePair("pid",pid));
		params.add(new BasicNameValuePair("time",time));
		
		try {
			// set
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// sendpost
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			// 当返回码为200的时候，说明数据连接并返回
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				result = result.substring(1);
				System.out.println("wwww ===" + result);
				rc = 1;
			} else {

				rc = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  rc;	
		
		}
		
    	
    /**
     * Creates the list for the logged-in id and returns its pid. A return of 0 means the status
     * was not 200, the pid was empty, or an exception was caught.
     */
    private int  addwishlist(String pm, String time){
    	int rc = 0;
    	String connectUrl = Login.GetHost() + "addwishlist.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList();
		int id = Login.Getloginid();
		String sid = String.valueOf(id);
		params.add(new BasicNameValuePair("id", sid));		
		params.add(new BasicNameValuePair("pm", pm));
		params.add(new BasicNameValuePair("time", time));
		try {
			//set
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			//sendpost
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);


			//当返回码为200的时候，说明数据连接并返回
			if(httpResponse.getStatusLine().getStatusCode()==200){
				String result = EntityUtils.toString((httpResponse.getEntity()));
				// Example: a body made of one leading character followed by {"pid":"12"} becomes
				// [{"pid":"12"}], and the method returns 12.
				result ="["+result.substring(1)+"]";
				JSONArray json=new JSONArray(result);
				 String pid = json.getJSONObject(0).getString("pid");
				// An empty pid leaves rc at 0, which publish treats as failure. A non-numeric pid
				// throws inside the try and also yields 0.
				if(pid.isEmpty() == false)
				{
					rc = Integer.parseInt(pid);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
    		    	
    }

    /**
     * Sends the items JSON under pid. It returns 1 on any HTTP 200 whatever the body says, and 0
     * on another status or on exception.
     */
    private int addwishlistitem(int pid , String str){

	int  rc = 0;
	String connectUrl = Login.GetHost() + "addwishlistitem.php";
	HttpPost httpRequest = new HttpPost(connectUrl);
	List<BasicNameValuePair> params = new ArrayList();
	String sid = String.valueOf(pid);
	params.add(new BasicNameValuePair("pid", sid));
	params.add(new BasicNameValuePair("str", str));

	try {
		//set
		httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
		//sendpost
		HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
		

		//当返回码为200的时候，说明数据连接并返回
		if(httpResponse.getStatusLine().getStatusCode()==200){
			String result = EntityUtils.toString((httpResponse.getEntity()));
			result = result.substring(1);
			System.out.println("wwww ===" + result);
			rc = 1;
		}else{
			
			rc = 0;

		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return  rc;	
	
	}

    OnClickListener close_listener = new android.view.View.OnClickListener()
    {
        public void onClick(View view)
        {
        	addmygift.this.finish();
        }
    };
   
    

	/**
	 * If any of the three strings is empty, one not-empty message is built and the method returns
	 * false. Example: pm "a", rs "", tm "b" shows the message and returns false.
	 */
	private boolean validateForm(String pm, String rs, String tm){
		boolean validate = false;
		StringBuilder suggest = new StringBuilder();
		Log.d(toString(), "validate");		
		
		if (pm.length() < 1||rs.length() < 1||tm.length() < 1
				) {
			suggest.append(getText(R.string.suggust_NotEmpty) + "\n");
		}
		
		if (suggest.length() > 0) {
			// subSequence trims the trailing newline appended above.
			Toast.makeText(this, suggest.subSequence(0, suggest.length() - 1),
					Toast.LENGTH_SHORT).show();
		} else {
			validate = true;
		}
		return validate;		
		
	}



    private void setListener()
    {
    	btn_time.setOnClickListener(DatePicker_btn_click);
        add_newgift_close_btn.setOnClickListener(close_listener);
        btn_happy_qd.setOnClickListener(clickListener);
        btn_publish.setOnClickListener(btn_publish_click);
        btn_preview.setOnClickListener(btn_preview_click); 
    }
    
    
	/**
	 * Opens the item editor with request code 1, passing the current rows so edits start from
	 * them.
	 */
	OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(addmygift.this,
					Editmygift.class);
			Bundle bdl = new Bundle();
			 
			bdl.putSerializable("items", listItem);
			intent.putExtras(bdl);
			startActivityForResult(intent, 1);		
		}};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with result code 2 replaces the rows. Any other result, such as backing
		// out of the editor, keeps the old list. For this pair, data must carry the "result"
		// extra.
		if(requestCode ==1 && resultCode ==2){
			listItem = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("result");
		}	 
	
	}
    
    private  void findView(){

    	btn_time = (Button)(findViewById(R.id.btn_time));
    	btn_happy_qd = (Button)findViewById(R.id.btn_happy_qd);
    	add_newgift_close_btn = (Button)findViewById(R.id.add_newgift_close_btn);
    	btn_preview = (Button)findViewById(R.id.btn_preview);
    	btn_publish = (Button)findViewById(R.id.btn_publish);
    	edit_info_title = (EditText)findViewById(R.id.edit_info_title);
    	// The list starts with one blank row, so the editor and preview receive one row before any
    	// edits.
    	listItem =new ArrayList<HashMap<String, String>>();
    	additem();
    }
    private ArrayList<HashMap<String, String>> listItem ;

    /**
     * Adds a row with an empty pm and num " 1", leading space kept. getitemlist skips the row
     * until pm is filled in.
     */
    public void additem()
    {
//    	这里是，动态添加项目
    	HashMap<String, String> map =new HashMap<String, String>();
    	map.put("pm","");
    	map.put("num", " 1");
    	listItem.add(map);
    }
    
	/**
	 * Serialises rows that have a non-empty pm into a JSON array string. Example: rows
	 * {pm:"",num:" 1"} and {pm:"A",num:"2"} give an array with the single object for "A".
	 */
	public String  getitemlist() throws JSONException{
		String scontent = "";
		// One JSONObject is reused, and both keys are overwritten before each toString, so each
		// array element reflects only its own row.
		JSONObject jsoncontact = new JSONObject();
		for (int i = 0; i < listItem.size(); i++) 
			{
	            HashMap<String, String> map =listItem.get(i);
	            String pm = map.get("pm");
	            if(pm.isEmpty() == false)
	            {
		            String num = map.get("num");

		            jsoncontact.put("pm",pm); 
		            jsoncontact.put("num",num); 
		            
		    		if(scontent.isEmpty()==true){
		    			scontent = jsoncontact.toString();   			
		    		}else{
		    			scontent = scontent + "," + jsoncontact.toString();
		    		}
	            }
			}
		// When no row has a pm, the result is "[]".
		scontent = "[" + scontent + "]";
		return scontent;
	}
	
	
	
	
// share to qq zone	
	private void shareQzone() {
        // An indeterminate, cancelable dialog that stays up until runnableclose dismisses it.
        waittingDialog = ProgressDialog.show(this, "连接中..", "请稍侯....", true,
             true);		

        Bundle params = new Bundle();
        params.putString("title", "雄宝");
        // m_title holds the title read on the last preview or publish click, so the share text matches
        // what was published.
        String splush = "我要低调的告诉全世界，"+m_title+"，来看看能不能帮我实现呢。" + Login.Getnickname();
        params.putString("summary", splush);
        params.putString("targetUrl", Login.XBDOWNLOADURL);
        params.putString("appName", "雄宝");
        params.putInt("req_type", shareType);
        ArrayList<String> imageUrls = new ArrayList<String>();
        // An empty image list is passed, so the share carries no image URLs.
        params.putStringArrayList("imageUrl", imageUrls);
        doShareToQzone(params);
    }   

	/**
	 * Calls the QQ SDK share from a new thread. Each of the three callbacks posts runnableclose,
	 * so the dialog is dismissed and the screen finished on the main thread whatever the outcome.
	 */
	private void doShareToQzone(final Bundle params) {
       final addmygift activity = this;
       Thread t = new Thread(){
       public void run(){
    	   tencent.shareToQzone( activity, params, new IUiListener() {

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
       };
       t.start();
       
   }
//share to wx	
	private void wechatShare(int flag) {
        // The shared page is the download URL, and the same sentence is used for both title and
        // description.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = Login.XBDOWNLOADURL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        
        String s = "我要低调的告诉全世界，" + m_title +"，来看看能不能帮我实现呢。我的雄宝名："+ Login.Getnickname();
        msg.title = s;
        msg.description = s;
        // The thumbnail is decoded from the app logo resource on each share.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbl_logo);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the per-request transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // A flag of 0 targets a chat session, and any other value targets the timeline.
        req.scene =flag==0?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;

        wxApi.sendReq(req);
    }	
	
    private void sharetowxfriend()
    {
    	// The API must be created and registered before wechatShare runs, because wechatShare
    	// sends through wxApi.
    	wxApi = WXAPIFactory.createWXAPI(this, Login.WEIXIN_APP_ID);
    	wxApi.registerApp(Login.WEIXIN_APP_ID);
        wechatShare(1);
        WXEntryActivity.WX_STATE=2;
    	
    }
    private OnClickListener DatePicker_btn_click = new OnClickListener()
    {

        public void onClick(View v)
        {
        	// The picker opens on today's date, using the zero-based month that DatePickerDialog
        	// expects.
        	Calendar c =Calendar.getInstance();
        	int y = c.get(Calendar.YEAR);
        	int m = c.get(Calendar.MONTH);
        	int d = c.get(Calendar.DAY_OF_MONTH);
        	System.out.println("y:" + y +"m:" + m +"d:" + d);
        	
           Dialog dateDialog = new DatePickerDialog(addmygift.this, //上下文
                     new DatePickerDialog.OnDateSetListener() {

                         public void onDateSet(DatePicker arg0, int arg1,
                        		 int arg2, int arg3)
                         {
                            //当DatePickerDialog关闭时，更新日期显示
                        	Calendar c =Calendar.getInstance();
                       		System.out.println(arg1 + "==" + c.get(Calendar.YEAR));
                        	// 只接受今天及以后的日期
                        	int today = c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
                        	int chosen = arg1 * 10000 + arg2 * 100 + arg3;
                        	if(chosen >= today)
                        	{
                        		StringBuilder str = new StringBuilder(""); 
                               
                               // One is added to the zero-based month for display. The trailing
                               // space becomes part of the time string that publish sends.
                               str.append(arg1+"-"+(arg2+1)+"-"+arg3+" ");

                               //设置
                               btn_time.setText(str);
                            }
                        	else
                        	{
                        		// A past date is refused with this message and the button keeps
                        		// its earlier text, so it is never sent as the time.
                        		Toast.makeText(addmygift.this, "选择的日期无效", Toast.LENGTH_SHORT).show();

                            }
                         }
                     }
                     , y,m ,d);
           //显示日期选择框
            dateDialog.show();
        }
    };
}
