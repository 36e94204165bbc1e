/*
 * Shows the signed-in user's friends in a list loaded by HTTP POST, and lets the user open,
 * delete, add or invite friends. Each onStart shows a progress dialog and runs getFriendList on a
 * worker thread, which fills newItems and returns a count. The worker then posts runnableUi
 * through handler, which puts the rows in listItem and rebuilds the adapter on the UI thread, then
 * calls isaddfriend to check for a pending friend request. A long press deletes that friend on the
 * server and drops the row on the UI thread. The add button opens a pop menu whose second item
 * shares an invite through QQ or WeChat, chosen by Login.Getlogintype().
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import bbl.adapter.FriendListAdaprter;
import bbl.popmenu.PopMenu;
import bbl.ui.wxapi.WXEntryActivity;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is both the add button's click listener (onClick opens the pop menu) and the pop
 * menu's listener (onItemClick(int) acts on the chosen entry).
 */
public class friend_list extends Activity implements View.OnClickListener, PopMenu.OnItemClickListener {

	private ListView listview;// 好友列表界面

	private ProgressDialog proDialog;// 等待框

	/**
	 * Each row holds "fid", "imgurl" and usually "name". Positions match the list view's rows, so
	 * click handlers index this list by the clicked position.
	 */
	private ArrayList<HashMap<String, String>> listItem;// 列表数据集合
	/** The rows of the last load that parsed, handed from the worker thread to runnableUi. */
	private ArrayList<HashMap<String, String>> newItems;

	private Button addfriend_btn;// 添加好友按钮
	private Button back_btn;// 返回按钮
	private Handler handler = null;// handler对象
	/**
	 * Written on the worker thread in onStart and read by runnableUi after handler.post. It is set
	 * on every load, so one failed load does not carry over to the next.
	 */
	private boolean m_ret = false; // 好友获得成功获取失败 标志
	private ImageView img_friend_head;

	/**
	 * friendName, m_fid and m_rs are filled by getfriendID from the first pending request, then
	 * read on the same thread by isaddfriend to build the addfriend_confirm extras.
	 */
	private String friendName;
	private int m_fid;
	private String m_rs;

	private PopMenu popMenu;
	/**
	 * Sent as "req_type" in the QQ share bundle.
	 */
	private int shareType = 1;
	Tencent tencent;
	private Bitmap mbitmap = null;
	public static String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Shown by shareQzone and closed by runnableclose, which each of the three share callbacks
	 * posts.
	 */
	private ProgressDialog waittingDialog;
	/**
	 * Created in sharetowxfriend before wechatShare runs, because wechatShare sends through it.
	 */
	private IWXAPI wxApi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_list);

		addfriend_btn = (Button) findViewById(R.id.friend_new);// 添加好友按钮
		// The activity itself is the listener here, so a tap goes to onClick and opens the pop
		// menu.
		addfriend_btn.setOnClickListener(friend_list.this);


		back_btn = (Button) findViewById(R.id.back_btn);
		img_friend_head = (ImageView) findViewById(R.id.img_friend_head);

		back_btn.setOnClickListener(back_btn_click);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(itemClickListener);
		listview.setOnItemLongClickListener(itemLongClickListener);
		listItem = new ArrayList<HashMap<String, String>>();
		handler = new Handler();
		Login.SetEnter_friendlist(1);
		
		// This one Tencent instance is reused by doShareToQzone for every QQ share.
		tencent = Tencent.createInstance(APP_ID, this);
		popMenu = new PopMenu(this);
		// The item order matters: index 0 and index 1 are the cases handled in onItemClick(int).
		popMenu.addItems(new String[] { "添加好友", "邀请好友"});
		popMenu.setOnItemClickListener(this);
	}

	// 调用getFriendList————获取好友列表线程___________________________
	protected void onStart() {

		super.onStart();
		// The last argument makes the dialog cancelable, so the user can close it while the load
		// goes on. onStart runs whenever the activity becomes visible again, so returning from a
		// friend's page or addfriend reloads the list and checks for requests again.
		proDialog = ProgressDialog.show(friend_list.this, "连接中..", "请稍侯....", true,
		    true);
		new Thread(new Runnable() {// 创建线程，连接数据库获取数据
			public void run() {
				// A failed request gives -1 and takes the failure branch in runnableUi, which
				// keeps the rows shown; an empty list is shown as loaded.
				if (getFriendList() >= 0) {
					m_ret = true;
				}else{
					m_ret = false;
				}
				// handler was created on the UI thread in onCreate, so runnableUi runs there.
				// Views may only be touched from that thread.
				handler.post(runnableUi);

			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		proDialog.dismiss();
		super.onDestroy();
	}

	// 响应获取好友列表的UI线程_______________________________
	Runnable runnableUi = new Runnable() {// UI线程
		public void run() {
			if (m_ret) {// 获取成功
				proDialog.dismiss();
				// listItem now refers to the same list the new adapter holds, so a row removed
				// from listItem after a delete matches what the adapter shows.
				listItem = newItems;
				FriendListAdaprter friendListAdaprter = new FriendListAdaprter(
				    friend_list.this, listItem);
				listview.setAdapter(friendListAdaprter);
			} else {// 获取数据库信息失败
				proDialog.dismiss();
			}
			// It runs after every load, success or failure, so pending requests are checked each
			// time the screen starts.
			isaddfriend();
		}
	};

	// 显示好友列表信息连接______________________________________
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
         long arg3) {

			// arg2 is the clicked position and indexes listItem directly.
			System.out.println(listItem.get(arg2).get("fid"));

			String imgurl = listItem.get(arg2).get("imgurl");
			
			String str_friend_fid = listItem.get(arg2).get("fid");
			String str_friend_name = listItem.get(arg2).get("name");
			Login.SetHelpName(str_friend_name);

			Intent intent = new Intent();
			intent.setClass(friend_list.this, ChangNoteActivity.class);

		
			// Passes the row's image URL, name and fid as string extras.
			Bundle bundle = new Bundle();
			bundle.putString("imgurl", imgurl);
			bundle.putString("friend_name", str_friend_name);
			bundle.putString("friend_fid", str_friend_fid);
			intent.putExtras(bundle);
			// 启动一个新的Activity
			startActivity(intent);

		}
	};

	// 添加好友点击事件________________________________________________________
	private View.OnClickListener addfriend_btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(friend_list.this, addfriend.class);
			// 启动一个新的Activity

			startActivity(intent);

		}
	};

	// 返回事件____________________________________________________________
	private View.OnClickListener back_btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();

		}
	};

	// 判断是否有新的好友请求______________________________________________
	private void isaddfriend() {
		new Thread(new Runnable() {// 创建线程，连接数据库获取数据
			public void run() {
				int id = Login.Getloginid();
				// getfriendID gives the request's id, or 0 on any failure or empty reply. Only a
				// positive id opens addfriend_confirm.
				if (getfriendID(id) > 0) {
					Intent intent = new Intent();
					intent.setClass(friend_list.this, addfriend_confirm.class);
					Bundle bdl = new Bundle();
					// These fields were set by getfriendID just above, on this same thread.
					bdl.putString("FRIEND_USERNAME", friendName);
					bdl.putString("FRIEND_AUTH", m_rs);
					bdl.putInt("FRIEND_ID", m_fid);
					intent.putExtras(bdl);
					startActivity(intent);

				}
			}
		}).start();

		}

	// 判断是否有新的好友请求_________________________________________________
	private int getfriendID(int id) {
		String strid = String.valueOf(id);
		String connectUrl = Login.GetHost() + "getaddfriendreq.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", strid));// id参数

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

				// Only the first element is read. An empty array "[]" makes getJSONObject(0)
				// throw, the catch runs, and 0 is returned.
				JSONArray jArray = new JSONArray(result);
				JSONObject json_data = jArray.getJSONObject(0);
				m_fid = json_data.getInt("id");
				friendName = json_data.getString("name");
				m_rs = json_data.getString("memo");
				// The request id is returned as is. An id of 0 or below is treated as no request
				// by isaddfriend.
				return m_fid;

			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		// A non-200 status or any exception (network, JSON, missing key) ends here.
		return 0;

	}

	// 获取好友列表信息____________________________________________________________
	private int getFriendList() {
		String strid = String.valueOf(Login.Getloginid());
		String connectUrl = Login.GetHost() + "getfriend_list.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", strid));// id参数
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
				// Rows go into a fresh list, so a parse failure part way through leaves newItems
				// as it was. A missing key makes getString throw and the method return -1.
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < jArray.length(); i++) {

					JSONObject json_data = jArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("fid", json_data.getString("fid"));

					String bnameString = json_data.getString("bname");
					String unameString = json_data.getString("uname");

					map.put("imgurl", json_data.getString("imgurl"));
					// The server's literal text "null" means no bname. For example,
					// {"bname":"null","uname":"abc"} gives name "abc", and {"bname":"xyz",...}
					// gives "xyz". If bname is "null" and uname is empty, the row has no "name"
					// key.
					if (bnameString.equals("null")) {

						if (!unameString.isEmpty()) {
							map.put("name", unameString);

						}

					} else {
						map.put("name", bnameString);

					}

					items.add(map);

				}
				// newItems is replaced only after every element has parsed.
				newItems = items;
				// An empty array returns 0, which onStart still counts as success (>= 0) and shows
				// as an empty list.
				return items.size();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a non-200 status or any exception. onStart treats -1 as failure.
		return -1;
	}

	// 长按好友删除_________________________________________________________
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
		    int arg2, long arg3) {
			// The position is stored in a field and read later on the worker thread and in what it
			// posts. A second long press before then can change which row is deleted.
			postion = arg2;
			new Thread(new Runnable() {// 创建线程，连接数据库获取数据
				public void run() {

					String s_sid = String.valueOf(Login.Getloginid());
					// The server is given the login id and the pressed row's fid.
					String s_sfid = listItem.get(postion).get("fid");
					final long deleted = deletefriend(s_sid, s_sfid);
					System.out.println("");
					// The row is removed on the UI thread, and only once the server has deleted
					// the friend.
					handler.post(new Runnable() {
						public void run() {
							if (deleted > 0) {
								listItem.remove(postion);
								listview.setAdapter(new FriendListAdaprter(friend_list.this, listItem));
							} else
								Toast.makeText(friend_list.this, "失败！网络错误。", Toast.LENGTH_SHORT).show();
						}
					});

				}

			}).start();

			// Returning true consumes the long press, so the row's normal click (opening the
			// friend) does not also fire.
			return true;
		}
	};

	int postion = 0;

	// 删除好友紧接连接___________________________________________
	private long deletefriend(String sid, String sfid) {
		String connectUrl = Login.GetHost() + "delfriend.php";
		HttpPost httpRequest = new HttpPost(connectUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", sid));// id参数
		params.add(new BasicNameValuePair("fid", sfid));// fid参数
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
			    .execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				// The first character of the body is dropped before the rest is parsed as an
				// integer. An empty body makes substring(1) throw, and non-numeric text makes
				// parseInt throw; both fall to the catch and return 0.
				String result = EntityUtils.toString(httpResponse.getEntity())
				    .substring(1);

				System.out.println("result= " + result);

				System.out.println("删除成功！！");

				// A positive value means the server deleted the friend. The long-press handler
				// removes the row only then.
				return Integer.parseInt(result);

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return 0;

	}

	// 关闭分享等待框________________________________________________________
	Runnable runnableclose = new Runnable() {// 定义一个UI线程
		@Override
		public void run() {
			waittingDialog.dismiss();
		}
	};

	@Override
	public void onClick(View v) {
		// Only the add button is routed here.
		switch (v.getId()) {
			case R.id.friend_new:
				popMenu.showAsDropDown(v);
				break;
		}
		
	}

	@Override
	public void onItemClick(int index) {
		switch (index) {
		case 0:
			
			Intent intent = new Intent();
			intent.setClass(friend_list.this, addfriend.class);
			startActivity(intent);
			break;
			
		case 1:
			// Login type 1 shares through QQ, type 2 through WeChat, and any other type does
			// nothing.
			if (Login.Getlogintype() == 1) {
				shareQzone();
			}
			else if (Login.Getlogintype() == 2) {
				sharetowxfriend();
			}
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * flag 0 sends to a WeChat chat and any other value posts to the timeline. sharetowxfriend
	 * passes 0.
	 */
	private void wechatShare(int flag) {
		 
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Login.XBDOWNLOADURL;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "雄宝";
		msg.description = "我把最近想要的东西都记录在这里，添加我为好友就可以互相帮忙了。我的雄宝名：" + Login.Getnickname();
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbl_logo);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each send its own transaction tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	
	}
	
	private void sharetowxfriend() {
		// The API object is created and registered again before every send.
		wxApi = WXAPIFactory.createWXAPI(this, Login.WEIXIN_APP_ID);
		wxApi.registerApp(Login.WEIXIN_APP_ID);
		wechatShare(0);
		WXEntryActivity.WX_STATE = 5;
	}
	
	private void shareQzone() {
		waittingDialog = ProgressDialog.show(friend_list.this, "连接中..", "请稍侯....", true,
		    true);
		
		final Bundle params = new Bundle();
		params.putString("title", "雄宝");// 标题
		params.putString("targetUrl", Login.XBDOWNLOADURL);// 跳转连接
		params.putString("summary",  // 内容
		    "我把最近想要的东西都记录在这里，添加我为好友就可以互相帮忙了。我的雄宝名：" + Login.Getnickname());

		params.putString("appName", "雄宝");
		
		// shareType is 1 unless changed elsewhere in this class, and it is passed to the QQ SDK as
		// the request type.
		params.putInt("req_type", shareType);

		ArrayList<String> imageUrls = new ArrayList<String>();
		// The share image is a one-element list holding the app image URL from Login.
		imageUrls.add(Login.GetXbImgurl());
		params.putStringArrayList("imageUrl", imageUrls);
		doShareToQzone(params);
	
	}
	
	private void doShareToQzone(final Bundle params) {
		final friend_list activity = friend_list.this;
		new Thread(new Runnable() {
			@Override
			public void run() {
		
				// shareToQQ is called on a new thread. Each callback posts runnableclose through
				// handler, so the dialog is dismissed on the UI thread however the share ends.
				tencent.shareToQQ(activity, params, new IUiListener() {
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

}
