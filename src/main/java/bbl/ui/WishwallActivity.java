/*
 * Lists every wish from the server's all_wish.php and opens Viewwishlist for the tapped row. Each
 * onStart shows a cancelable progress dialog and loads on a new thread into a fresh list,
 * published through newItems. runnableUi, posted through the handler, then dismisses the dialog
 * and swaps that list in with a new adapter. Because the load runs in onStart, returning from
 * Viewwishlist triggers a reload.
 */
package bbl.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import bbl.adapter.FriendSendMeAdapter;
import bbl.adapter.WishwallAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the adapter's click-helper interface with an empty callback; row taps go through
 * itemClickListener instead.
 */
public class WishwallActivity extends Activity implements FriendSendMeAdapter.ListItemClickHelp {
    /**
     * Created in findView during onCreate, so it already exists when onStart's thread posts to it.
     */
    private Handler handler = null;
    private Cursor cursor;
    private Button back_btn;
    private ListView listview;
    /**
     * The rows behind the current adapter; runnableUi replaces the list by reference, and
     * itemClickListener reads from it.
     */
    private ArrayList<HashMap<String, Object>> listItem;
    // The rows of the last successful load; runnableUi puts them in listItem on the UI thread.
    private ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
    private int m_id, m_pid;
    private boolean m_ret = false;
    private ProgressDialog proDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friend_sendme_lst);
        Login.SetEnter_walllist(1);
        findView();
        setListener();
        listItem = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Runs after every load, successful or not; after a failed load it shows newItems as it was,
     * which is the previous rows or the initial empty list.
     */
    Runnable runnableUi = new Runnable() {

        @Override
        public void run() {
            proDialog.dismiss();

            listItem = newItems;
            WishwallAdapter wishwallAdapter = new WishwallAdapter(
                    WishwallActivity.this, listItem);
            listview.setAdapter(wishwallAdapter);
        }
    };

    /**
     * Runs each time the activity becomes visible; the last true makes the progress dialog
     * cancelable by the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        proDialog = ProgressDialog.show(WishwallActivity.this, "连接中..",
                "请稍侯....", true, true);

        new Thread(
                new Runnable() {
                    public void run() {
                        String xbid = Login.Getloginid() + "";
                        all_wish();
                        handler.post(runnableUi);
                    }
                }

        ).start();
    }

    // A load still running posts runnableUi, whose dismiss then finds the dialog already closed.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        proDialog.dismiss();
    }

    /**
     * Posts an empty form. Each array element becomes a map with id, pid, pm, time, imgurl and
     * uname; "content" is added only for index 0. A missing key throws JSONException and discards
     * the whole new list.
     */
    private void all_wish() {
        String result = "";
        String connectUrl = Login.GetHost() + "all_wish.php";
        HttpPost httpRequest = new HttpPost(connectUrl);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(httpResponse.getEntity());

                // The rows go into a new list, so a failed load leaves the shown rows in place.
                ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                JSONArray jArray = new JSONArray(result);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);

                    HashMap<String, Object> map = new HashMap<String, Object>();

                    map.put("id", json_data.getString("id"));
                    map.put("pid", json_data.getString("pid"));
                    map.put("pm", json_data.getString("pm"));
                    map.put("time", json_data.getString("time"));
                    map.put("imgurl", json_data.getString("imgurl"));
                    // only the first entry carries a content field
                    if (i == 0) {
                        map.put("content", json_data.getString("content"));
                    }
                    map.put("uname", json_data.getString("uname"));

                    items.add(map);
                }
                newItems = items;
                System.out.println("qqqq ===" + result);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findView() {
        handler = new Handler();

        listview = (ListView) findViewById(R.id.listview);
        back_btn = (Button) findViewById(R.id.back_btn);
        listItem = new ArrayList<HashMap<String, Object>>();

    }

    private void setListener() {
        back_btn.setOnClickListener(back_btn_click);
        listview.setOnItemClickListener(itemClickListener);
    }

    private String pid = "";
    private String name = "";
    private String time = "";
    private String pm = "";
    private String imgurl = "";

    /**
     * Copies the tapped row into fields and starts Viewwishlist with them; "content" is sent only
     * for row 0, the only row that stores it.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            pid = (String) listItem.get(position).get("pid");
            name = (String) listItem.get(position).get("uname");
            time = (String) listItem.get(position).get("time");
            pm = (String) listItem.get(position).get("pm");
            imgurl = (String) listItem.get(position).get("imgurl");
            String content = "";
            if (position == 0) {
                content = (String) listItem.get(position).get("content");
            }
            Intent intent = new Intent();

            intent.setClass(WishwallActivity.this,
                    Viewwishlist.class);
            Bundle bundle = new Bundle();
            bundle.putString("pid", pid);
            bundle.putString("pm", pm);
            bundle.putString("name", name);
            bundle.putString("time", time);
            bundle.putString("imgurl", imgurl);
            if (position == 0) {
                bundle.putString("content", content);
            }
            intent.putExtras(bundle);
            startActivity(intent);

        }

    };
    /**
     * Back button; it only finishes the activity.
     */
    private View.OnClickListener back_btn_click = new View.OnClickListener() {

        public void onClick(View v) {
            finish();
        }

    };

    /**
     * Required by FriendSendMeAdapter.ListItemClickHelp; it does nothing here.
     */
    @Override
    public void onClick(View item, View widget, int position, int which) {

    }

}
