/*
 * Shows one wishlist entry with its status history. onCreate binds the views and reads pid, pm,
 * content, time and imgurl from the intent. It fills the header, then loads the image on a worker
 * thread and posts runnableimghead to show it. Each onStart starts another worker that posts pid
 * to the server, parses the JSON array into newItems and then posts RefreshList. RefreshList binds
 * the rows to the list through ModifygiftAdapter.
 */
package bbl.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bbl.adapter.ModifygiftAdapter;
import bbl.utils.Util;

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
import org.json.JSONObject;

public class Viewwishlist extends Activity {
      private TextView text_modify_info,text_modify_time,text_modify_local;
	  private Button modify_gift_close_btn;
	  private ImageView image_wish_head;
	  /**
	   * Empty defaults let initdate's pid length check run when the intent carries no extras.
	   */
	  private String modify_pid="",modify_pm="",modify_time="",modify_imgurl="",mcont="";
	  private ArrayList<HashMap<String, String>> listItem;
	  // The rows of the last successful load; RefreshList puts them in listItem on the UI thread.
	  private ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
	  private ListView listview_modify_state;
	  private Handler handler = null;
	  private Button modify_btn_gift_update;
	  /**
	   * Written by the image worker thread and read by runnableimghead after its post.
	   */
	  private Bitmap bitmap=null;
	
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// 去除标题
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.viewwishlist);
			
			findviewbyid();//初始化所有控件	
			setListener();
			initdate();
		}

		
		private void findviewbyid() {
			modify_gift_close_btn=(Button) findViewById(R.id.modify_gift_close_btn);
			text_modify_info=(TextView) findViewById(R.id.text_modify_info);
			text_modify_time=(TextView) findViewById(R.id.text_modify_time);
			text_modify_local = (TextView) findViewById(R.id.text_modify_local);
			image_wish_head=(ImageView) findViewById(R.id.image_wish_head);
			listview_modify_state= (ListView) findViewById(R.id.listview_modify_state);
			listItem= new ArrayList<HashMap<String, String>>();
			handler = new Handler();
		}

		private void setListener() {
			modify_gift_close_btn.setOnClickListener(clickListener);
		}
		private void initdate() {
			Bundle bundle=this.getIntent().getExtras();//获取上一个界面传过来的参数
			if (bundle!=null) {
				modify_pid=bundle.getString("pid");
				modify_pm=bundle.getString("pm");
				mcont=bundle.getString("content");
				modify_time=bundle.getString("time");
				modify_imgurl=bundle.getString("imgurl");
				
			}
			   // An empty pid selects the short layout: pm and content are shown, and the location
			   // text and head image are hidden. Otherwise pm and time are shown.
			   if(modify_pid.length()==0){
			    text_modify_info.setText(modify_pm);
				text_modify_time.setText(mcont);
				text_modify_local.setVisibility(View.GONE);
				image_wish_head.setVisibility(View.GONE);
			}else{
		    text_modify_info.setText(modify_pm);
			text_modify_time.setText(modify_time);
			}
			System.out.println("modify_pid =="+modify_imgurl);
			  // Started in both branches, so the image is fetched even when its view is hidden.
			  new Thread(new Runnable() {
				   public void run() {		
				   bitmap=Util.getbitmap(modify_imgurl);
				   handler.post(runnableimghead);  
				   }
		  }).start();	
		    
			 
		}//end of initdate()
		//更新界面		
		Runnable runnableimghead=new  Runnable(){  
		     public void run() {			    	 
				    	 image_wish_head.setImageBitmap(bitmap);								 
		    }   
		};
        //获取指定商品的状态历史
		private void getxbuserneed_item_list(){
			// Blocking network call, run from the onStart worker. onCreate has already set
			// modify_pid, so the request uses this entry's pid.
			String connectUrl = Login.GetHost() +"getxbuserneed_item_list.php";
		    HttpPost request = new HttpPost(connectUrl);
	        List <BasicNameValuePair> params = new ArrayList <BasicNameValuePair> ();
	        params.add(new BasicNameValuePair("pid", modify_pid));

	        try {
	           request.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); 
	           HttpResponse response = new DefaultHttpClient().execute(request);  
	            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  //HTTP请求成功 判断返回值
	               String result = EntityUtils.toString(response.getEntity());		    				
				   ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				   JSONArray jArray = new JSONArray(result);

					// 解析json数组对象 将解析结果一次读入items
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);

						HashMap<String, String> map = new HashMap<String, String>();
						// The server's pid field is stored under the key "id", and the adapter
						// sees only these six keys.
						map.put("id", json_data.getString("pid"));
						map.put("wid", json_data.getString("wid"));
						map.put("pm", json_data.getString("pm"));
						map.put("num", json_data.getString("num"));
						map.put("state", json_data.getString("state"));
						map.put("imgurl", json_data.getString("imgurl")); 
						items.add(map);
					}
					// Set before the debug print; on an empty array, get(0) throws into the catch
					// with newItems already empty.
					newItems = items;

	           System.out.println("qqqq =xb=="+result);
	           System.out.println("result=111= "+items.get(0).get("pm")+"==="+items.get(0).get("num")+":"+ items.get(0).get("state"));           	
	            } 

	      } catch (Exception e) {
	          e.printStackTrace();
	       }  
		}
		@Override
		protected void onStart() {
			super.onStart();
			
			// Runs on every onStart, so the history reloads each time the screen becomes visible
			// again.
			new Thread(new Runnable(){
				public void run() {
					getxbuserneed_item_list();
					// 更新界面
					handler.post(RefreshList);
				}
			}).start();
		}
		 Runnable RefreshList=new  Runnable(){  
		     public void run() {
		    	 
		    	 // 在新列表界面内添加数据
					listItem = newItems;
					ModifygiftAdapter modifygiftAdapter = new ModifygiftAdapter(Viewwishlist.this, listItem);
					listview_modify_state.setAdapter(modifygiftAdapter);
			
		    }   
		};
		 View.OnClickListener clickListener = new View.OnClickListener() {

				public void onClick(View v) {
					// The switch goes by view id; only the close button is handled, and any other
					// id does nothing.
					switch (v.getId()) {
					
					case R.id.modify_gift_close_btn:
						finish();
						break;						
					default:
						break;
					}
				}
			};
			
}
