/*
 * Home screen shown after login: it displays the user's nickname and avatar, a four-item grid that
 * opens other screens, and a pop menu whose only item logs out. If no nickname has been shown yet,
 * onStart asks the server on a background thread for the name bound to mopenid; a zero result
 * opens a name dialog, where Is_xbname_repeat checks the name and savexbname stores it. Worker
 * threads never touch views: they write shared fields such as mname, mbitmap and errormsg, then
 * post one of the Runnable fields to handler, which runs it on the UI thread. onResume may share a
 * link once through Qzone or the WX API, depending on Login.Getlogintype(). onPause reports the
 * logout time to the server when the page is finishing.
 */
package bbl.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import bbl.adapter.GridViewAdapter;
import bbl.popmenu.PopMenu;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the click listener for the back button, which opens popMenu, and as the item listener
 * for popMenu itself.
 */
public class IndexPage extends Activity implements View.OnClickListener,PopMenu.OnItemClickListener {
	
	/**
	 * Holds the most recently created page so other code can reach it through getinstance(); it
	 * stays null until the first onCreate.
	 */
	private static IndexPage m_inst;
	/**
	 * Each entry is a map with an "id" String and a "bm" Bitmap; lookups scan the list in order,
	 * and addImg never stores a second entry for the same id.
	 */
	private ArrayList<HashMap<String, Object>> HxImgCache;
     	 
	private TextView view_result;
	
	private ImageView mUserLogo;
	private String mname;
	private String mimg;
	private String mopenid;
	private String mtoken;
	private String mcode;
	/**
	 * Written by the LoadLogo worker thread and read by runnableSetLogo on the UI thread.
	 */
	private Bitmap mbitmap = null;
	private String m_rs;

	
	private GridView gridView;
	private Button reback_button;
	private Button indexPage_setting_btn;  //设置按钮
	private IWXAPI wxApi;
	
	private Tencent mTencent; 
	/**
	 * m_fid, friendName and m_rs are filled from the "id", "name" and "memo" fields of the first
	 * element returned by getfriendID.
	 */
	private int m_fid;
    /**
     * label_list and image_list are parallel arrays: index i gives the label and icon of grid cell
     * i, and itemClickListener relies on the same order.
     */
    private String [] label_list = {"发布","广场","好友","我的"};
	private int []  image_list = {R.drawable.aspiration,R.drawable.wish_wall,R.drawable.friend,R.drawable.time_machine};
	private String friendName;
	private Handler handler = null;
	
	/**
	 * Makes LoadLogo start its download at most once per page instance, however often
	 * runnableUisetname runs.
	 */
	private Boolean m_logo_display = false;
	
	private TextView tv_title;
	private PopMenu popMenu;
	private int shareType = 1;
	/**
	 * Set to true by runnableUisetname; while it is true, onStart skips the server name lookup.
	 */
	private Boolean blUnameSet = false;
	/**
	 * Set only by the logout menu item, so that onPause does not finish StartoverActivity, which
	 * the logout path brings to the front.
	 */
	private Boolean blLogout = false;
	
    /**
     * Posted when getxbname() returns 0, so the name dialog is built on the UI thread.
     */
    Runnable runnableUi = new Runnable(){  
        @Override  
        public void run() {  
        	alertDailog();
        }  
          	             	        	
    }; 
    
    /**
     * Posted whenever a name is known: from the intent extras, from getxbname, or after a
     * successful save. It shows mname, stores it through Login.Setnickname, starts the avatar
     * load, and marks the name as set.
     */
    Runnable runnableUisetname = new Runnable(){  
        @Override  
        public void run() {  
        	//设置title
        	view_result.setText(mname); 
        	Login.Setnickname(mname);
        	LoadLogo();
        	blUnameSet = true;
        }  
          
    }; 

    Runnable runnablerepeatUisetname = new Runnable(){  
        @Override  
        public void run() {  
        	editTextuserName.setError(errormsg); 
        }  
          
    }; 

    /**
     * Posted when the name check fails (-1) or when savexbname does not return a positive count;
     * the dialog stays open so the user can retry.
     */
    Runnable runnableUisavefail = new Runnable(){  
        @Override  
        public void run() {  
        	Toast.makeText(IndexPage.this, "失败，网络错误！", Toast.LENGTH_SHORT).show();
        }  
          
    }; 
    
    
    /**
     * Posted by LoadLogo after the download, so the ImageView is only changed on the UI thread.
     */
    Runnable runnableSetLogo = new Runnable(){  
        @Override  
        public void run() {  
        	//设置头像
        	mUserLogo.setScaleType(ScaleType.FIT_CENTER);
        	mUserLogo.setImageBitmap(mbitmap);
        }  
          
    }; 
    

	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature must come before setContentView; Android throws if a window feature
    	// is requested after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.indexpage);
    	DisplayMetrics metric = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metric);
    	int width = metric.widthPixels;  // 屏幕宽度（像素）
    	int height = metric.heightPixels;  // 屏幕高度（像素）
    	
    	// The screen size in pixels is kept in Login, where other screens can read it.
    	Login.SetSCRWH(width,height);
    	
	    // findView must run before setListener, because setListener attaches listeners to the
	    // views that findView looks up.
	    this.findView();
	    this.setListener();
	    
	    m_inst = this;
	    HxImgCache = new ArrayList<HashMap<String, Object>>();
	    
	  	// mTencent is later used by doShareToQzone.
	  	mTencent = Tencent.createInstance(Login.QQ_APPID, this);
	  	// Created on the UI thread, so anything posted to it from a worker thread runs there;
	  	// onStart's thread and the dialog thread both depend on it existing.
	  	handler = new Handler(); 
	    
	  	Bundle bundle = this.getIntent().getExtras();  
	  	Boolean bl = Login.GetEntrywishlist();
	  	
	  	// Extras are read only when Login.GetEntrywishlist() is false. If they are skipped,
	  	// mopenid stays null and onStart finishes the page unless blUnameSet is already true.
	  	if(bundle!=null && !bl)
	  	{
	  		mname = bundle.getString("USERNAME");
	  		mimg = bundle.getString("USERLOGO"); 
	  		mopenid = bundle.getString("OPENID"); 
	  			 		  
	  		handler.post(runnableUisetname);  
	  	
	  	}
	  	
    }
    
    /**
     * Returns null if no IndexPage has been created yet.
     */
    public static IndexPage getinstance()
    {
    	return m_inst;
    }
    
    /**
     * Scans the cache for key and returns without storing if it is found, so the first bitmap
     * wins. Example: addImg("7", a) then addImg("7", b) leaves getImgCache("7") returning a. A
     * null bm is stored as it is.
     */
    public void addImg(String key,Bitmap bm)
    {
    	for(int i=0;i<HxImgCache.size();i++)
    	{
    		HashMap<String, Object> bkmap = HxImgCache.get(i); 
    	    String id = (String)bkmap.get("id");
    	    if(id.equals(key))return;
    	}
    	
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", key);
		map.put("bm", bm);
		HxImgCache.add(map); 
    	
    }
    
    /**
     * Returns the bitmap of the first entry whose id equals key, or null when no entry matches,
     * because the local bitmap is never reassigned.
     */
    public Bitmap getImgCache(String key)
    {
    	Bitmap bitmap = null;
    	for(int i=0;i<HxImgCache.size();i++)
    	{
    	   HashMap<String, Object> bkmap = HxImgCache.get(i); 
    	   String id = (String)bkmap.get("id");
    	   if(id.equals(key))
    		   return (Bitmap)bkmap.get("bm");    		   
    		   
    	} 
    	
    	return bitmap;
    }
    
    /**
     * Runs once per instance. The worker takes the URL from Login.Getqqimgurl(), which replaces
     * any USERLOGO value from the intent. It downloads the image, caches it under the login id as
     * a string, and posts runnableSetLogo. An empty URL posts nothing, so the ImageView keeps its
     * layout image.
     */
    private void LoadLogo()
    {
	  	if(!m_logo_display)
	  	{
	  		m_logo_display = true;
		  	new Thread(new Runnable()
		  	{
				@Override
				public void run()
				{
					mimg = Login.Getqqimgurl();
					if(!mimg.isEmpty())
					{
						mbitmap = Util.getbitmap(mimg);
		  				String key = String.valueOf(Login.Getloginid());
		  				addImg(key,mbitmap);
						
				  		handler.post(runnableSetLogo); 
					}					
		  	
				}
		  		
		  	}).start();
	  	}
    }
    

    /**
     * When no name has been shown yet: a null mopenid finishes the page; otherwise getxbname runs
     * on a worker thread. Because getxbname also returns 0 on a network or parse failure, a failed
     * lookup opens the name dialog too. Any nonzero result, negative included, posts
     * runnableUisetname.
     */
    @Override
    protected void onStart() {
        super.onStart();
     
        if(!blUnameSet)
        {
        	if(mopenid==null) this.finish();
        	else
        	{
		    	new Thread(new Runnable() {
			    	
		  			
					@Override
					public void run() {
						
			  		   if(getxbname()==0)
			  		   {
			  			 handler.post(runnableUi); 
			  			 
			  		   }
			  		   else
			  		   {
			  			 handler.post(runnableUisetname); 
		
			  		   }
			  		}
		    	}).start();
		      	
        	}
        }

    }
    
    /**
     * Runs on every resume. LOGIN_PROMPT_SHARE is written as "OK" before sharing starts, so the
     * share offer happens at most once, even if the share later fails. Login type 1 shares to
     * Qzone and type 2 to the WX timeline; any other type still writes the flag but shares
     * nothing.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
  		Boolean bl = Login.GetCanshareＱzone();
    	SharedPreferences share = getSharedPreferences(Login.USER_LOGIN_TAG,Activity.MODE_PRIVATE); 
   	 	String promptshare = share.getString(Login.LOGIN_PROMPT_SHARE,"");
   	 	String firstlogin = share.getString(Login.LOGIN_PROMPT_FIRST,"");
   	 	// LOGIN_PROMPT_FIRST is only ever set to "YES" here, the first time it is found empty.
   	 	if("".equals(firstlogin))
   	 	{
   	 		share.edit().putString(Login.LOGIN_PROMPT_FIRST, "YES").commit();	
   	 	}
   	 	
	 	if("".equals(promptshare)&&bl)
	 	{
	   	 	share.edit().putString(Login.LOGIN_PROMPT_SHARE, "OK").commit();	
	   	 	if(Login.Getlogintype()==1)
	   	 	{
	   	 		shareQzone();
	   	 	}
	   	 	else if(Login.Getlogintype()==2)
	   	 	{
	   	 		sharetowxfriend();
	   	 	}
	 	}
    }

    /**
     * Builds a webpage message that links to Login.XBDOWNLOADURL, uses the same text, with the
     * current nickname, as title and description, and attaches the bundled logo as thumbnail. flag
     * 0 targets a chat session and any other value the timeline. wxApi must already be created;
     * sharetowxfriend does that.
     */
    private void wechatShare(int flag) 
    {  
    	WXWebpageObject webpage = new WXWebpageObject();  
        webpage.webpageUrl = Login.XBDOWNLOADURL;  
        
        WXMediaMessage msg = new WXMediaMessage(webpage);  
        String s = "我把最近想要的东西都记录在这里，添加我为好友就可以互相帮忙了。我的雄宝名："+Login.Getnickname(); 
        msg.title = s;  
        msg.description = s;  
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbl_logo);  
        msg.setThumbImage(thumb);  
    
        SendMessageToWX.Req req = new SendMessageToWX.Req();  
        req.transaction = String.valueOf(System.currentTimeMillis());  //transaction字段用于唯一标识一个请求  
        req.message = msg;  
        req.scene = flag==0?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;    
        wxApi.sendReq(req);  
    }  
	
    /**
     * Creates and registers a new wxApi on each call, then shares to the timeline (flag 1).
     * WXEntryActivity.WX_STATE is set to 4 after the request has been sent.
     */
    private void sharetowxfriend()
    {
    	
        wxApi = WXAPIFactory.createWXAPI(this,Login.WEIXIN_APP_ID); 
    	wxApi.registerApp(Login.WEIXIN_APP_ID);
    	
		this.wechatShare(1);
        WXEntryActivity.WX_STATE = 4;
        
    }
    
    /**
     * Fills the Bundle keys that Tencent.shareToQzone reads: title, summary with the nickname,
     * target URL, app name, req_type 1, and a one-element image URL list.
     */
    private void shareQzone() {
        final Bundle params = new Bundle();
        params.putString("title", "雄宝");
        params.putString("summary",  "我把最近想要的东西都记录在这里，添加我为好友就可以互相帮忙了。我的雄宝名："+Login.Getnickname());
        params.putString("targetUrl",  Login.XBDOWNLOADURL);
        params.putString("appName",  "雄宝");
        params.putInt("req_type", 1);
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add("http://images.example/php/bbl_logo.png");
        params.putStringArrayList("imageUrl", imageUrls);
        doShareToQzone(params);
    }
	
    /**
     * page captures the Activity, because inside the anonymous Runnable this refers to the
     * Runnable. All three listener callbacks are empty, so the share result is ignored.
     */
    private void doShareToQzone(final Bundle params) {
    	 final IndexPage	page = this;
        new Thread(new Runnable() {
			
			@Override
			public void run() {
			    mTencent.shareToQzone(page, params, new IUiListener() {
			        @Override
			        public void onCancel() {
			        }
			        
			        @Override
			        public void onError(UiError e) {
			        }
			        
			        @Override
			        public void onComplete(Object response) {
			        }
			        
			        });
			}
			
		}).start();
       
    }
    
    /**
     * 添加用户名对话框
     */
    private String uname=""; //存放用户名
    private String errormsg=""; //提示错误
    private EditText editTextuserName;
    private Button adduserName;
    /**
     * Set by builder.show() in alertDailog; the save thread dismisses it after a successful save.
     */
    Dialog dialog = null;
    /**
     * Inflates the name-entry layout into a dialog that cannot be cancelled, so it stays up until
     * a name is saved. The save button ignores empty input; otherwise it runs the repeat check and
     * the save on a worker thread and reports back through handler.
     */
    private void alertDailog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	View layout = getLayoutInflater().inflate(R.layout.alertdailog
    	, null);
    	
    	builder.setView(layout);
    	editTextuserName = (EditText)layout.findViewById(R.id.edit_username);
    	adduserName = (Button)layout.findViewById(R.id.btn_saveusername);
    	adduserName.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    		    uname = editTextuserName.getText().toString();
    		   
    		    if(uname==null||"".equals(uname))
    		    	return;
    		    
		    	new Thread(new Runnable() {
		    	
		  			
					@Override
					public void run() {
						
			  		   // Any positive count from the server means the name is taken; only zero
			  		   // lets the save go ahead, and a failed check or save keeps the dialog open.
			  		   long repeat = Is_xbname_repeat(uname);
			  		   if(repeat>0)
			  		   {
			  			   // errormsg is written on the worker thread and read on the UI thread by
			  			   // runnablerepeatUisetname, which shows it as the input field's error.
			  			   errormsg = "名称重复，请重新输入";
			  			   handler.post(runnablerepeatUisetname); 
			  			 
			  		   }
			  		   else if(repeat==0 && savexbname(mopenid,uname)>0)
			  		   {
			  			 mname = uname;
			  			 dialog.dismiss();
			  			 handler.post(runnableUisetname);
			  		   }
			  		   else
			  			 handler.post(runnableUisavefail);
			  		}
		    	}).start();

    		}
    	});
    	 
    	builder.setCancelable(false);

        dialog = builder.show();
		
     }

    
     
	  /**
	   * Posts uname to the host's is_xbname_repeat.php and returns the integer in the response's
	   * "result" field. It returns -1 when the status is not 200 or when any step throws, for
	   * example on a network error or when "result" is not numeric. Example: a prefix character
	   * followed by {"result":"0"} gives 0, which lets the caller go on to save.
	   */
	  private long Is_xbname_repeat(String uname)
	  {
		   //http请求  
		   long res=-1;
		   
           /** 
            * HTTP post 
            */
           String connectUrl =  Login.GetHost()+"is_xbname_repeat.php";
           HttpPost httpRequest = new HttpPost(connectUrl);
           
           List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
           params.add(new BasicNameValuePair("uname",uname));
     
           /** 
            * 取得HTTP response 
            */
           try 
           {
               /** 添加请求参数到请求对象*/
               httpRequest.setEntity(new UrlEncodedFormEntity(params,
                    HTTP.UTF_8));
               /**发送请求并等待相应 */
               HttpResponse httpResponse = new DefaultHttpClient()
                   .execute(httpRequest);
               /** 若状态码为200 ok */
               if (httpResponse.getStatusLine().getStatusCode() == 200) 
               {
                   String result = EntityUtils.toString(httpResponse.getEntity());
                   // The response body is expected to carry one leading character before the JSON
                   // object; it is dropped so JSONTokener sees '{' first. An empty body makes
                   // substring(1) throw, which the catch turns into a result of -1.
                   result = result.substring(1);
                   System.out.println("result=e= "+result);
                   /**形成json数据*/
                   JSONTokener jsonParser = new JSONTokener(result);  
                   JSONObject json_data = (JSONObject) jsonParser.nextValue();
                   res =  Integer.parseInt(json_data.getString("result"));
                   
               }
               
                              
           } 
          catch (Exception e) 
          {
              e.printStackTrace();
          }
	  
	   return res;
	  }	

     
     /**
      * 保存用户名
      */
	  public long savexbname(String openid,String uname)
	  {
	     
		   //http请求  
		   
          /** 
           * HTTP post 
           */
          String connectUrl =  Login.GetHost()+"savexbname.php";
          // savexbname posts openid, uname and the login id to the host's savexbname.php and
          // returns the parsed "result" field. The caller treats a positive value as a successful
          // save.
          HttpPost httpRequest = new HttpPost(connectUrl);
          
          List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 
          int id = Login.Getloginid();
          String sid =String.valueOf(id);
          String qqimg = Login.Getqqimgurl();
          params.add(new BasicNameValuePair("openid",openid));
          params.add(new BasicNameValuePair("uname",uname));
          params.add(new BasicNameValuePair("id",sid));
              
          /** 
           * 取得HTTP response 
           */
          try 
          {
              /** 添加请求参数到请求对象*/
              httpRequest.setEntity(new UrlEncodedFormEntity(params,
                   HTTP.UTF_8));
              /**发送请求并等待相应 */
              HttpResponse httpResponse = new DefaultHttpClient()
                  .execute(httpRequest);
              /** 若状态码为200 ok */
              if (httpResponse.getStatusLine().getStatusCode() == 200) 
              {
                  String result = EntityUtils.toString(httpResponse.getEntity());
                  result = result.substring(1);
                  System.out.println("result=r= "+result);
                  /**形成json数据*/
                  JSONTokener jsonParser = new JSONTokener(result);  
                  JSONObject json_data = (JSONObject) jsonParser.nextValue();
                   long res =  Integer.parseInt(json_data.getString("result"));
                  return res;
                  
              }
              
                             
          } 
         catch (Exception e) 
         {
             e.printStackTrace();
         }
	  
	     // Zero signals failure or a non-200 status; the caller then keeps the name dialog open.
	     return 0;
	  }
     
	 
	 /**
	  * Posts mopenid to the host's getxbname.php. The first two characters of the body are dropped
	  * and the rest is wrapped in brackets so it parses as a JSON array; element 0 holds the
	  * result. Example: a two-character prefix followed by {"result":"1","uname":"a"} sets mname
	  * to "a" and returns 1. It returns 0 on a non-200 status or any exception.
	  */
	 public long getxbname()
	 {
		   //http请求  
		   
          /** 
           * HTTP post 
           */
          String connectUrl =  Login.GetHost()+"getxbname.php";
          HttpPost httpRequest = new HttpPost(connectUrl);
          
          List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
          params.add(new BasicNameValuePair("openid",mopenid));
    
          /** 
           * 取得HTTP response 
           */
          try 
          {
              /** 添加请求参数到请求对象*/
              httpRequest.setEntity(new UrlEncodedFormEntity(params,
                   HTTP.UTF_8));
              /**发送请求并等待相应 */
              HttpResponse httpResponse = new DefaultHttpClient()
                  .execute(httpRequest);
              /** 若状态码为200 ok */
              if (httpResponse.getStatusLine().getStatusCode() == 200) 
              {
                  String result = EntityUtils.toString(httpResponse.getEntity());
                  result = "["+result.substring(2)+"]";
                  /**形成json数据*/
                  JSONArray json_str = new JSONArray(result);
                  JSONObject json_data = json_str.getJSONObject(0);
                  
                  String t = json_data.getString("result");
                  long res =  Integer.parseInt(t);
                  if(res>0)
                  {
                 	 // mname is set here on the worker thread; runnableUisetname reads it later on
                 	 // the UI thread.
                 	 mname = json_data.getString("uname");
                   }  
                   
                  return res;
              }  
             
          } 
         catch (Exception e) 
         {
             e.printStackTrace();
         }
  
          return 0;
  }


    /**
     * The logout-time report is only sent when the page is finishing, and it runs on its own
     * thread because the request is a blocking network call. StartoverActivity is finished on
     * every pause where blLogout is false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        if(isFinishing())  
        {
        	new Thread(new Runnable()
        	{
    			@Override
    			public void run()
    			{
    				dosavelogouttime();
    			}
    		
        	}).start();	
        }
        
        if(!blLogout)
        	StartoverActivity.getinstance().finish();
        
    }
    
    /**
     * Posts the login id to the host's updateLogout.php. The response is only printed, and any
     * exception is printed and dropped.
     */
    private void dosavelogouttime()
    {
    	//http请求  
        
         /** 
          * HTTP post 
          */
         String connectUrl =  Login.GetHost()+"updateLogout.php";
         HttpPost httpRequest = new HttpPost(connectUrl);
         
         List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
         int id = Login.Getloginid();
         String sid =String.valueOf(id);
         params.add(new BasicNameValuePair("id",sid));
  
         /** 
          * 取得HTTP response 
          */
         try 
         {
             /** 添加请求参数到请求对象*/
             httpRequest.setEntity(new UrlEncodedFormEntity(params,
                  HTTP.UTF_8));
             /**发送请求并等待相应 */
             HttpResponse httpResponse = new DefaultHttpClient()
                 .execute(httpRequest);
             /** 若状态码为200 ok */
             if (httpResponse.getStatusLine().getStatusCode() == 200) 
             {
                 String result = EntityUtils.toString(httpResponse.getEntity());
                 result = result.substring(1);
                 System.out.println("result= "+result);
             }
         } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    } 

    /**
     * 获得朋友的fid
     * @param id
     * @return
     */
    private int getfriendID(int id)
    {
   	    //http请求  
    	  
        String strid = String.valueOf(id);
        
        /** 
        * HTTP post 
        */
        String connectUrl =  Login.GetHost()+"getaddfriendid.php";
        // getfriendID posts id to the host's getaddfriendid.php and reads the body line by line,
        // skipping empty lines. It parses the text as a JSON array, stores id, name and memo of
        // the first element in fields, and returns the id, or 0 on a non-200 status or any
        // failure.
        HttpPost httpRequest = new HttpPost(connectUrl);
       
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("id",strid));
  
        /** 
         * 取得HTTP response 
         */
        try 
        {
            /** 添加请求参数到请求对象*/
            httpRequest.setEntity(new UrlEncodedFormEntity(params,
                 HTTP.UTF_8));
            /**发送请求并等待相应 */
            HttpResponse httpResponse = new DefaultHttpClient()
                .execute(httpRequest);
            /** 若状态码为200 ok */
            if (httpResponse.getStatusLine().getStatusCode() == 200) 
            {
           	   //取出回应字串
            	 HttpEntity entity = httpResponse.getEntity();
            	 InputStream is = entity.getContent();
            	 BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
            	 StringBuilder sb = new StringBuilder();
            	 String line = null;
            	 while ((line=reader.readLine())!=null){
            		if(!line.isEmpty())
            		   sb.append(line + "\n");
            	 }
            		  is.close();
            	  
                  String result = sb.toString();
              
                  /**形成json数据*/
                  JSONArray json_str = new JSONArray(result);
                  JSONObject json_data = json_str.getJSONObject(0);
                                    
                  m_fid =  json_data.getInt("id");    
                  friendName  = json_data.getString("name");
                  m_rs = json_data.getString("memo");
                  return m_fid;
             }
         } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    	
    	return 0;
    }
  
    
     /**
      * The back button uses this page's onClick, which opens popMenu; the settings button opens
      * addmygift.
      */
     private void setListener() {
		 reback_button.setOnClickListener(this);
		 gridView.setOnItemClickListener(itemClickListener);
		 indexPage_setting_btn.setOnClickListener(setting_btn_click);
	}
	
	/**
	 * Must run after setContentView, since it looks up views from the indexpage layout. It also
	 * builds the grid adapter, the title with the app version, and the pop menu with its single
	 * logout item.
	 */
	private void findView(){
		reback_button = (Button) findViewById(R.id.back_btn);
		indexPage_setting_btn = (Button) findViewById(R.id.indexPage_setting_btn);
		gridView = (GridView) findViewById(R.id.gridview);
		GridViewAdapter gridViewAdapter = new GridViewAdapter(this, label_list, image_list);
		gridView.setAdapter(gridViewAdapter);
		view_result = (TextView) findViewById(R.id.result);
        tv_title = (TextView)findViewById(R.id.text_local);
        tv_title.setText("雄宝"+this.getAppVersionName(this));
        mUserLogo = (ImageView)findViewById(R.id.image_person_head);
        mUserLogo.setScaleType(ScaleType.FIT_CENTER);
        popMenu = new PopMenu(this);
        popMenu.addItems(new String[]{ "注销帐号"});
        popMenu.setOnItemClickListener(this);
	}
	
	/**
	 * Returns the package versionName, or an empty string when it is null or empty or when the
	 * lookup throws; the exception is logged under "VersionInfo".
	 */
	public static String getAppVersionName(Context context) {
	    String versionName = "";
	    try {
	        // ---get the package info---
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        versionName = pi.versionName;
	        String versioncode = String.valueOf(pi.versionCode);
	        if (versionName == null || versionName.length() <= 0) {
	            return "";
	        }
	    } catch (Exception e) {
	        Log.e("VersionInfo", "Exception", e);
	    }
	    return versionName;
	}
	

	private View.OnClickListener back = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	private View.OnClickListener setting_btn_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
				Intent intent = new Intent();
				intent.setClass(IndexPage.this, addmygift.class);
				startActivity(intent);
			
		}
	};

    /**
     * Positions outside 0 to 3 match no case and do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Positions follow the order of label_list and image_list; changing either array means
			// changing these cases too.
			switch(position)
			{
			    case 0:
				{
					  Intent intent = new Intent();
					  intent.setClass(IndexPage.this, myneed_gifts.class);
					  startActivity(intent);
				}
				  break;
			    case 1:
					{
							Intent intent = new Intent();
							intent.setClass(IndexPage.this, WishwallActivity.class);
							startActivity(intent);
					}  
					break;
			    case 2:
					{
	    				  Intent intent = new Intent();
	  					  intent.setClass(IndexPage.this, friend_list.class);
	  					  startActivity(intent);
					}  
					break;
			    case 3:
					{
						    Intent intent = new Intent();
						    intent.setClass(IndexPage.this, Mysendfriend_list.class);
						    startActivity(intent);
					}  
					break;
				    
			}
		}
	};
	
	/**
	 * Index 0 is the only menu item, logout; other indexes do nothing. blLogout is set before
	 * finish(), so onPause leaves StartoverActivity alive. FLAG_ACTIVITY_REORDER_TO_FRONT brings
	 * an existing StartoverActivity in the task to the front instead of creating a new one.
	 */
	@Override
	public void onItemClick(int index) {
		switch(index)
		{
   		    case 0:
		    {
   			   blLogout = true;  
			   //注销 登录页面
			   finish();
			   StartoverActivity.getinstance().Logout();
			   Intent i = new Intent(this,StartoverActivity.class);  
			   i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			   startActivity(i);
		   
	           break;
		    }		
		}
	
	}

	/**
	 * The back button opens the pop menu under itself instead of leaving the page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				popMenu.showAsDropDown(v);
			break;
		}
		
	}

}
