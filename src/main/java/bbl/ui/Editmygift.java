/*
 * Edits a list of row maps received in the launching intent, shown through ArticleAdapter. The add
 * button appends a blank row, and the close button returns the same list as "result" with result
 * code 2. It also carries HTTP form-post helpers for the record keyed by m_pid, which fetch its
 * fields, save edited fields and mark it finished. The save path sends from a worker thread and
 * reports through runnableUi, which closes the screen only on success.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bbl.adapter.ArticleAdapter;
import bbl.db.xqnode;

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

public class Editmygift extends Activity implements ArticleAdapter.ListItemClickHelp{
	
	private Button add_mygift_close_btn;
	/**
	 * Shared with ArticleAdapter and edited in place; this same object is sent back on close.
	 */
	private ArrayList<HashMap<String, String>> array;
	public ArticleAdapter adapt;
	private ListView listview;
	private Button button;
	private TextView text;
	private TextView ed_title;
	private Button success;
	private Button add;
	private int m_pid;
	private String m_pm,m_rs,m_time;
	private int m_id;
	private String m_pos;
	private int posz = 1;
	private ProgressDialog proDialog;
	private Handler handler = null;
	private boolean m_ret = false;
	/**
	 * On success closes the dialog and fills the form; on failure shows the network-error toast
	 * and closes the screen.
	 */
	Runnable getuserxqUi = new Runnable() {
		public void run() {
        	if(m_ret == true)
        	{
	            proDialog.dismiss();
	        	FillForm();
        	}
        	else{
	        	Toast.makeText(Editmygift.this, "失败！网络错误。", Toast.LENGTH_SHORT).show();
	        	proDialog.dismiss();
	        	finish();
        	}
        }
    };
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.addmygift);
        // The unchecked cast expects the caller to have put an ArrayList of maps under "items";
        // without that extra, getSerializableExtra gives null.
        array=(ArrayList<HashMap<String, String>>)getIntent().getSerializableExtra("items");
        findView();
        setListener();
    }
	private void FillForm(){
	}
	/**
	 * Fetches the record for m_pid and keeps the first element's pm, rs, time and pos. It returns
	 * 1 on HTTP 200 with parseable JSON and 0 otherwise. Blank lines are dropped while reading,
	 * and the body is decoded as ISO-8859-1.
	 */
	private int geXQbypid() {
		String connectUrl = Login.GetHost()+"getxqbypid.php";
		String strpid = String.valueOf(m_pid);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pid", strpid));
		HttpPost httpRequest = new HttpPost(connectUrl);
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
				JSONArray jArray = new JSONArray(result);
				JSONObject json_data = jArray.getJSONObject(0);
				m_pm = json_data.getString("pm");
				m_rs = json_data.getString("rs");
				m_time = json_data.getString("time");
				m_pos = json_data.getString("pos");
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Packs the three fields with the logged-in id into a node, shows a progress dialog and sends
	 * the node from a worker thread. m_ret records whether insert returned a positive value, and
	 * runnableUi reports it.
	 */
	private void committodb(String pm,String rs,String tm){
		xqnode node = new xqnode();
		int id = Login.Getloginid();
		node.setid(id);
		node.setpm(pm);
		node.setrs(rs);
		node.settm(tm);
		proDialog = ProgressDialog.show(Editmygift.this, "连接中..", "请稍侯....", true, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
		        if (insert(node)>0)
		        {
		        	m_ret = true;
		        }
		        else
		        	m_ret = false;
		        handler.post(runnableUi);
			}

		    }).start(); 		
	}
	/**
	 * Posts the edited fields for m_pid. On HTTP 200 it drops the first character of the body and
	 * parses the rest as an integer, so an empty or non-numeric remainder throws and gives 0, as
	 * does any other status.
	 */
	private long insert(xqnode v) {
		String connectUrl = Login.GetHost() + "editxq.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String spid = String.valueOf(m_pid);
		params.add(new BasicNameValuePair("pid", spid));
		params.add(new BasicNameValuePair("pm", v.getpm()));
		params.add(new BasicNameValuePair("rs", v.getrs()));
		params.add(new BasicNameValuePair("time", v.gettm()));
		params.add(new BasicNameValuePair("pos", v.getpos()));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				result = result.substring(1);
				System.out.println("result= "+result);
				return Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Success shows a toast, closes the dialog and finishes; failure leaves the screen open so the
	 * user can try again.
	 */
	Runnable runnableUi = new Runnable() {
		public void run() {
        	if(m_ret == true)
        	{
	        	Toast.makeText(Editmygift.this, "完成！", Toast.LENGTH_SHORT).show();
	        	proDialog.dismiss();
	        	finish();
        	}
        	else{
	        	Toast.makeText(Editmygift.this, "失败！网络错误。", Toast.LENGTH_SHORT).show();
	        	proDialog.dismiss();
        	}
        }
    };
	private View.OnClickListener OK_button_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	private View.OnClickListener add_gift_resetting_btn_click = new View.OnClickListener() {  
        @Override  
        public void onClick(View v) {  
        	System.out.println("aaaaaaa");
        	// Runs on its own thread because Android rejects network calls on the main thread.
        	new Thread(new Runnable() {
    			@Override
    			public void run() {
    					setxqfinish(m_pid);
    			}

    		    }).start();
        }  
    };
	/**
	 * Marks the record finished on the server; the parsed number is discarded, so the only effects
	 * are the request and the log lines.
	 */
	private void setxqfinish(int pid){
		String connectUrl = Login.GetHost() + "setxqfinish.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pid", String.valueOf(pid)));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				result = result.substring(1);
				System.out.println("result=delete= " + result);
				System.out.println("置为已完成了！！");
				Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when all three strings are non-empty. Otherwise it shows the not-empty
	 * message, with subSequence cutting off the trailing newline.
	 */
	private boolean validateForm(String pm,String rs,String tm) {// 验证表单
        boolean flag = false;
        StringBuilder suggest = new StringBuilder();
        Log.d(toString(), "validate");
        if (pm.length() < 1 || rs.length() < 1 
                || tm.length() < 1) {
            suggest.append(getText(R.string.suggust_NotEmpty) + "\n");
        }
        if (suggest.length() > 0)
			Toast.makeText(this,
					suggest.subSequence(0, suggest.length() - 1),
					Toast.LENGTH_SHORT).show();
        else
            flag = true;
        return flag;
    }
	private void setListener() {
    	add_mygift_close_btn.setOnClickListener(clickListener);
    	add.setOnClickListener(clickListener);
    }  
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Hands the edited list back under "result" with result code 2 before closing.
			case R.id.add_mygift_close_btn:{
				Intent intent=new Intent();
				intent.putExtra("result", array);
				setResult(2, intent);
				finish();
			}
				
				break;
			case R.id.add:{
				additem();
				adapt.notifyDataSetChanged();
			}
				
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Appends a row with an empty name and a count of " 1"; the adapter must be notified
	 * afterwards, as the add click does.
	 */
	public void additem(){
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("pm","");
		item.put("num"," 1");
		array.add(item);
	}
	private void findView() {
		adapt = new ArticleAdapter(this,this,array);

		listview = (ListView) findViewById(R.id.listview);
		add_mygift_close_btn = (Button) findViewById(R.id.add_mygift_close_btn);
		listview.setAdapter(adapt);
		add = (Button) findViewById(R.id.add);
	}
	@Override
	public void onClick(View item, View widget, int position, int which) {
		switch (which) {
		case R.id.add:{
			adapt.notifyDataSetChanged();
			listview.invalidate();
			System.out.println("我是减减");
		}
			break;
		case R.id.del:{
			adapt.notifyDataSetChanged();
			listview.invalidate();
			System.out.println("我是佳佳");
		}
			break;
			
		default:
			break;	
		}
	}
	
}
