package bbl.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bbl.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows one friend's name and avatar and lets the user send a friend request. The name, fid and
 * image URL come from the launching Intent's extras ("uname", "fid", "imgurl").
 */
public class Friends_Info extends Activity{
	private Button add_friendlists;
	private Button add_friend_close_btn;
	private TextView friends_name;
	private ImageView imageView;
	private String xbfriend_name = "";
	private String xbfriend_fid = "";
	private String xbfriend_imgurl = "";
	private Bitmap mbitmap = null;
	private Bundle bundle;
	private int m_rt = 0;
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.friend_info);
		// Must run before findviewbyid(), because that method writes xbfriend_name into the
		// TextView. getExtras() is not null-checked here, so launching without extras throws.
		intentinfo();
		findviewbyid();
		setListnear();
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// If the "imgurl" extra is absent, xbfriend_imgurl is null and this call throws on
				// the background thread. An empty URL skips the download and leaves the layout's
				// default image.
				if (!xbfriend_imgurl.equals("")) 
				{
					// The network fetch runs off the UI thread. The bitmap reaches the ImageView
					// only through handler.post, since views must be touched on the thread that
					// owns the Handler.
					mbitmap = Util.getbitmap(xbfriend_imgurl);
					handler.post(displaylogo);
				}
			}
		}).start();
	}
	private void findviewbyid() {
		add_friendlists = (Button) this.findViewById(R.id.add_friendlists);
		add_friend_close_btn = (Button) this.findViewById(R.id.add_friend_close_btn);
		friends_name = (TextView) this.findViewById(R.id.friends_name);
		imageView = (ImageView) findViewById(R.id.friends_head);
		friends_name.setText(xbfriend_name);
	}
	private void intentinfo() {
		bundle = getIntent().getExtras();
		xbfriend_name = bundle.getString("uname");
		xbfriend_fid = bundle.getString("fid");
		xbfriend_imgurl = bundle.getString("imgurl");
	}
	private void setListnear () {
		add_friendlists.setOnClickListener(listener);
		add_friend_close_btn.setOnClickListener(clickListener);
	}
	/**
	 * Read once, when the Activity object is constructed. The click handler below reads the login
	 * id again at send time.
	 */
	private String xbid = String.valueOf(Login.Getloginid());
	OnClickListener listener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Result codes drive the flow. 0 goes on to insert(), 1 and 2 show a toast
					// directly, and any other value does nothing. A failed request or unparsable
					// reply yields -1, so no request is sent without the check.
					int res = addfriendbyname(xbid, xbfriend_name);
					if (res == 0) 
					{
						// Posting with m_rt 0 makes UIrunnable do nothing visible. m_rt is shared
						// with the UI thread without synchronization, so a later post may run
						// after the value has changed again.
						m_rt = 0;
						handler.post(UIrunnable);
						String xbaoid = String.valueOf(Login.Getloginid());
						// Only a positive count from addfriend.php leads to the "request sent"
						// toast and closes the screen. A zero or error result leaves the user on
						// this page with no message.
						if (insert(xbaoid, xbfriend_fid) > 0) {
							m_rt = 1;
							handler.post(UIrunnable);
	
						}

					}
					else if (res == 1) {
						m_rt = 1;
						handler.post(UIrunnable);

					}
					else if (res == 2) {
						m_rt = 2;
						handler.post(UIrunnable);
					}
					
				}
			}).start();
		}
	};
	OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Friends_Info.this.finish();
		}
	};
	Runnable UIrunnable = new Runnable() {
		
		@Override
		public void run() {
			if (m_rt == 1) {
				// The duration passed is a raw int rather than LENGTH_SHORT or LENGTH_LONG.
				Toast.makeText(Friends_Info.this, "已发出好友添加请求 ,待好友确认", 2000).show();
				// Finishing happens only for result 1. Result 2 ("already friends") keeps the
				// screen open.
				Friends_Info.this.finish();
			}
			if (m_rt == 2) {
				Toast.makeText(Friends_Info.this, "已经是好友", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private long insert(String mxbid,String xbfid){
		// This stays 0 on a non-200 status, a network error, or a body that is not an integer
		// after the first character.
		long res=0;
		String connectUrl = Login.GetHost() + "addfriend.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", mxbid));
		params.add(new BasicNameValuePair("fid", xbfid));
		try{
			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				// the response carries one leading character before the payload
				res = Integer.parseInt(strResult.substring(1));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Posts the login id and the friend's name to addfriendbyname.php. It expects a JSON object
	 * whose "result" string parses to an int, and returns -1 on any failure.
	 */
	private int addfriendbyname(String xbid,String uname) {
		int res = -1;
		System.out.println("xbid ==" + xbid);
		String connectUrl = Login.GetHost() + "addfriendbyname.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", xbid));
		params.add(new BasicNameValuePair("uname", uname));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				// The server reply has one leading character before the JSON, so the JSON starts
				// at index 1. An empty body throws and is caught, giving -1.
				strResult = strResult.substring(1);
				JSONTokener jsonParser = new JSONTokener(strResult);
				// The cast fails if the reply is a JSON array or a bare value. That exception is
				// caught and also leaves res at -1.
				JSONObject json_data = (JSONObject) jsonParser.nextValue();
				res = Integer.parseInt(json_data.getString("result"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	Runnable displaylogo = new Runnable() {
		
		@Override
		public void run() {
			imageView.setBackgroundResource(R.drawable.friendlist_head1_bj);
			imageView.setImageBitmap(mbitmap);
		}
	};

}
