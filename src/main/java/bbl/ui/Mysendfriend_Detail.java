/*
 * Loads one record's details from the server by the pid passed in the launching intent and lets
 * the user confirm it. onCreate starts a worker thread that calls GetFriendXQ, which fills the m_
 * fields. It then posts runnableUi to copy those fields into the EditTexts, or posts hintopt if
 * the load fails. The OK button runs SetFriendXQ on another worker thread, stores the outcome in
 * isSucces and posts hintopt to report it. The Handler is created on the main thread, so both
 * runnables run there, after the worker has finished writing the shared fields.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class Mysendfriend_Detail extends Activity{

	private EditText ed_xq_id,ed_xq_pm,ed_xq_rs,ed_xq_time,ed_xq_pos;
	private Button OK_button,close_button;
	Cursor cursor;
	private ProgressDialog proDialog;
	private Handler handler = null;
	/**
	 * The m_ fields are written only by the worker thread in GetFriendXQ and read in runnableUi
	 * after the post.
	 */
	private int m_pid;
	private String m_name;
	private String m_pm;
	private String m_rs;
	private String m_time;
	private String m_pos;
	/**
	 * Defaults to false, so a failed detail load that posts hintopt shows the failure toast and
	 * leaves the screen open.
	 */
	private boolean isSucces = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mysendfriend_detail);
		 
		// The handler must exist before the thread below starts, because the worker posts to it.
		handler = new Handler();
		
		// findView has to run before setListener, which calls setOnClickListener on the buttons it
		// looks up.
		findView();
		setListener();
		
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent.
		final int pid = bundle.getInt("FRIEND_PID");
		m_pid = pid;
		String state =bundle.getString("state");
		// For this state value only the close button stays visible.
		if (state.equals("我已帮"))
		{
			OK_button.setVisibility(View.GONE);
		}
		proDialog = ProgressDialog.show(Mysendfriend_Detail.this, "连接中..", "请稍侯....", true, true);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(GetFriendXQ(pid))
					handler.post(runnableUi);
				else
					handler.post(hintopt);
			}
		}).start();	
	}

	/**
	 * Sends pid as a form field and parses the body as a JSON array, keeping only its first
	 * object. It returns true only on HTTP 200 with all five keys present. Any exception returns
	 * false, including an empty array or a missing key. Fields assigned before a failing key stay
	 * set: if "time" is missing, m_name, m_pm and m_rs keep the new values.
	 */
	private boolean GetFriendXQ(int pid)
	{
		
		String strid = String.valueOf(pid);
	    String result = "";

		 
		String connectUrl = Login.GetHost()+"getmyfriendneed_detail.php";
	 	HttpPost httpRequest = new HttpPost(connectUrl);
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("pid", strid));
        try 
        {
	      httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 
	      HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	      if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	      {
	       	  HttpEntity entity = httpResponse.getEntity();
	       	  InputStream is = entity.getContent();
	  
	       	  // ISO-8859-1 turns each byte into one char, so no byte sequence makes the decoding
	       	  // throw.
	       	  BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	   	      StringBuilder sb = new StringBuilder();
	   	      String line = null;
	   	      while ((line = reader.readLine()) != null)
	   	      { 
	   	          // Blank lines are dropped, and each kept line gets one trailing newline before
	   	          // parsing.
	   	          if(line.isEmpty())
	   	          	   continue;
	   	          
	   	          sb.append(line + "\n");
	   	  
	   	      } 
	   	 	  is.close(); 

	         result = sb.toString();
	      
	         JSONArray jArray = new JSONArray(result);
	     	 JSONObject json_data = jArray.getJSONObject(0);
	     
	 		 m_name = json_data.getString("name");
	 	     m_pid = pid;   
	 	     m_pm = json_data.getString("pm");
	 	     m_rs = json_data.getString("rs");
	 	     m_time = json_data.getString("time");
	 	     m_pos = json_data.getString("pos");
	 	     
	 	     return true;
	      } 
	 	  
	    } catch(Exception e){
	      e.printStackTrace();
	    }
         return false;
	}
	
	/**
	 * Posts the logged-in id as fid and the record id as pid. The body's first character is
	 * dropped and the rest is parsed as an int: a body of "x7" gives 7. A non-200 status, an empty
	 * body (substring(1) throws) or non-numeric text all give 0.
	 */
	private int SetFriendXQ(int pid)
	{
		String connectUrl = Login.GetHost()+"addpresend.php";
	 	HttpPost httpRequest = new HttpPost(connectUrl);
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		 
	    int fid = Login.Getloginid();
        String sid = String.valueOf(fid);
        params.add(new BasicNameValuePair("fid", sid));
        String oid = String.valueOf(pid);
        
        params.add(new BasicNameValuePair("pid", oid));
         
        try 
        {
	      httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 
	      HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
	      if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	      {   
	         String result = EntityUtils.toString(httpResponse.getEntity());
	         result = result.substring(1);//去掉首字符
	         System.out.println("result= "+ result);
	         return Integer.parseInt(result);
	      } 
	 	  
	    } catch(Exception e){
	      e.printStackTrace();
	    }
        return 0;
	}
	
	Runnable runnableUi = new Runnable() {
		 
		@Override
		public void run() {
			// 更新界面
			proDialog.dismiss();
			
			String s = String.valueOf(m_pid);
			 
			ed_xq_id.setText(m_name);
			ed_xq_pm.setText(m_pm);
			ed_xq_rs.setText(m_rs);
			ed_xq_time.setText(m_time);
			ed_xq_pos.setText(m_pos);
		 
		}
	};
	
	/**
	 * Shared by the failed detail load and the OK action, and it reads isSucces to choose the
	 * message.
	 */
	Runnable hintopt = new Runnable() {
		 
		@Override
		public void run() {
			// 更新界面
			if (isSucces)
	    	{
				Toast.makeText(Mysendfriend_Detail.this, "完成！", Toast.LENGTH_SHORT).show();   
	            proDialog.dismiss();
	            // Success closes the screen and goes back to the previous activity.
	            finish();            
	    	}
			else
			{
			
				Toast.makeText(Mysendfriend_Detail.this, "失败，网络错误！", Toast.LENGTH_SHORT).show();     
	            proDialog.dismiss();
			}
			
		}
	};
	
	private OnClickListener OK_button_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Copies the pid into a final local so the inner Runnable can capture it.
			final int pid = Integer.parseInt(String.valueOf(m_pid));
		 
	        	 // Reassigns proDialog, so onDestroy dismisses whichever dialog was shown last.
	        	 proDialog = ProgressDialog.show(Mysendfriend_Detail.this, "连接中..", "请稍侯....", true, true);
	             new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Only a positive server value counts as success; 0 covers both a failure and
					// a zero reply.
					if( SetFriendXQ(pid) > 0)
					{
						isSucces = true;
					}
					else
					{
						isSucces = false;
					}
					
					 handler.post(hintopt);
				}
			}).start();	
			
		}
	};
	
	private OnClickListener close_btn_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	@Override
	protected void onDestroy() {
		proDialog.dismiss();
		super.onDestroy();
	}

	private void setListener(){
		OK_button.setOnClickListener(OK_button_click);
		close_button.setOnClickListener(close_btn_click);
		
	}
		 
	private void findView()
	{
		OK_button = (Button) findViewById(R.id.ok_btn);
		close_button = (Button)findViewById(R.id.close_btn);
		ed_xq_id = (EditText)findViewById(R.id.user_xq_id);
		 
		ed_xq_pm = (EditText)findViewById(R.id.user_xq_pm);
		ed_xq_rs = (EditText)findViewById(R.id.user_xq_rs);
		ed_xq_time = (EditText)findViewById(R.id.user_xq_time);
		ed_xq_pos = (EditText)findViewById(R.id.user_xq_pos);
	}

}
