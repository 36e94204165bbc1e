/*
 * Shows one wish, taken from the launching intent's extras, together with its item list, which is
 * loaded from the server by pid. The user ticks items, and the claim button posts each ticked item
 * still in state 0 to the server. After a successful claim, a dialog leads to a Qzone or WeChat
 * share chosen by login type. Network calls and image loading run on plain threads and hand their
 * results to the main thread through handler posts. That hand-off goes through shared fields:
 * listItem, bitmap, m_rt, and the claim loop's j, strwid and xbid.
 */
package bbl.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import bbl.adapter.DetailedtemAdapter;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the adapter's ListItemClickHelp, so the adapter can call onClick below each time the
 * tick count changes.
 */
public class WishaspirationActivity extends Activity implements DetailedtemAdapter.ListItemClickHelp {
    private Button close_dailog, btn_lq, btn_chatting;
    private ImageView image_wish_head;
    private TextView text_pm, text_time, text_info, text_wish_num,
            text_info_num;
    private ListView listview_wish_state;
    private View view;
    private Button wish_gift_close_btn;
    /**
     * These default to empty, but when extras exist and a key is absent, Bundle.getString returns
     * null and overwrites the default.
     */
    private String pid = "", pm = "", name = "", time = "", fid = "";
    /**
     * state_gone equal to 1 hides the chat and claim controls; num is the count shown in the
     * text_info_num badge.
     */
    private int num = 0, state_gone = 0;
    private DetailedtemAdapter detailedtemAdapter;
    private AlertDialog.Builder builder2;
    private ArrayList<HashMap<String, String>> listItem;
    private String imgurl = "";
    /**
     * Indexes into listItem of the rows to claim; it is rebuilt on each claim click and then read
     * by the claim thread.
     */
    List<Integer> listitemID = new ArrayList<Integer>();
    /**
     * Set to 1 or 0 by the claim thread after each request and read by runnableUI and the dialog
     * check, so it reflects only the last request.
     */
    private int m_rt=0;
    /**
     * Created along with the activity on the main thread, so every runnable posted through it
     * touches views on that thread.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wishaspirationcherished);
        findviewbyid();
        intentdate();
        setListener();
        m_inst=this;
    }
    /**
     * Static reference to the most recently created instance; it stays null until the first
     * onCreate.
     */
    private static WishaspirationActivity m_inst;

    public static WishaspirationActivity getinstance() {
        return m_inst;
    }

    /**
     * Only finishes the activity; other code can reach it through getinstance().
     */
    public void CloseforWXshare() {
        finish();
    }
    private Tencent mTencent;
    private IWXAPI wxApi;

    /**
     * Copies the extras into fields, sets the header texts and control visibility, then starts the
     * background image load.
     */
    private void intentdate() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            state_gone = bundle.getInt("state_gone");
            System.out.println("ssstatr==" + state_gone);
            pid = bundle.getString("pid");
            pm = bundle.getString("pm");
            time = bundle.getString("time");
            fid = bundle.getString("fid");
            num = bundle.getInt("num");
            System.out.println("fid =f=" + fid);
            imgurl = bundle.getString("imgurl");

        }
        text_pm.setText(pm + "");
        text_time.setText("截至" + time);
        // Any state_gone value other than 1, including the default 0 when no extras exist, shows
        // the three controls.
        if (state_gone == 1) {
            btn_chatting.setVisibility(View.GONE);
            btn_lq.setVisibility(View.GONE);
            text_wish_num.setVisibility(View.GONE);
        } else {
            btn_chatting.setVisibility(View.VISIBLE);
            btn_lq.setVisibility(View.VISIBLE);
            text_wish_num.setVisibility(View.VISIBLE);
        }
        // A zero count hides the badge; otherwise its visibility is left as the layout sets it,
        // and the number is written either way.
        if (num == 0) {
            text_info_num.setVisibility(View.GONE);
        }
        text_info_num.setText(num + "");

        // Looks up the head image in IndexPage's cache keyed by fid; on a miss, it downloads from
        // imgurl and caches the result under fid. The bitmap reaches the view through the bitmap
        // field and logoRunnable.
        new Thread(
                new Runnable() {
                    public void run() {
                        Bitmap bm = IndexPage.getinstance().getImgCache(fid);

                        if (bm != null) {
                            bitmap = bm;
                        } else {
                            bitmap = Util.getbitmap(imgurl);
                            IndexPage.getinstance().addImg(fid, bitmap);
                        }

                        handler.post(logoRunnable);
                    }
                }

        ).start();

    }

    /**
     * Binds the views, creates the Tencent instance used later by the Qzone share, and starts the
     * item-list load.
     */
    private void findviewbyid() {
        listItem = new ArrayList<HashMap<String, String>>();

        text_pm = (TextView) findViewById(R.id.text_wish_info);
        text_time = (TextView) findViewById(R.id.text_wish_time);
        listview_wish_state = (ListView) findViewById(R.id.listview_wish_state);
        wish_gift_close_btn = (Button) findViewById(R.id.wishaspirtion_gift_close_btn);
        btn_lq = (Button) findViewById(R.id.btn_lq);
        btn_chatting = (Button) findViewById(R.id.btn_chatting);
        text_wish_num = (TextView) findViewById(R.id.text_wish_num);
        image_wish_head = (ImageView) findViewById(R.id.image_wish_head);
        text_info_num = (TextView) findViewById(R.id.text_info_num);
        mTencent = Tencent.createInstance(Login.QQ_APPID, this);
        // Loads the item list in the background; the adapter is built only after the load, so
        // detailedtemAdapter stays null until runnableRefreshList runs. The thread asks by pid,
        // so pid is read here, before intentdate(), or the thread may send it empty.
        pid = getIntent().getStringExtra("pid");
        new Thread(
                new Runnable() {
                    public void run() {
                        getxbuserneed_item_list();
                        handler.post(runnableRefreshList);
                    }
                }

        ).start();

    }

    private void setListener() {
        wish_gift_close_btn.setOnClickListener(clickListener);
        btn_lq.setOnClickListener(listener);
        btn_chatting.setOnClickListener(chat_onClickListener);

    }

    /**
     * The close button just finishes the activity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Opening the chat counts as reading the pending messages, so the badge count is reset to 0
     * and hidden before ChattingActivity starts with pid and fid.
     */
    View.OnClickListener chat_onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            num = 0;
            text_info_num.setVisibility(View.GONE);
            text_info_num.setText(num + "");
            Intent intent = new Intent();

            intent.setClass(WishaspirationActivity.this, ChattingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("pid", pid);
            bundle.putString("fid", fid);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    };
    /**
     * Written by the image thread and read by logoRunnable on the main thread.
     */
    private Bitmap bitmap = null;
    Runnable logoRunnable = new Runnable() {
        public void run() {
            image_wish_head.setImageBitmap(bitmap);
        }
    };
    /**
     * Working fields of the claim thread: j is the current listItem index, strwid its wid, and
     * xbid the login id sent with every request.
     */
    int j = 0;
    String strwid = "";
    String xbid = "";
    /**
     * Claim button. For example, if mChecked is [true, false, true] and the states are "0", "0",
     * "1", only index 0 is queued, because row 2 is ticked but not in state 0.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listitemID.clear();
            xbid = Login.Getloginid() + "";
         // Assumes mChecked and listItem are index-aligned and that mChecked is no longer than
         // listItem. Before the items have loaded there is no adapter and nothing is ticked.
         int n = detailedtemAdapter == null ? 0 : detailedtemAdapter.mChecked.size();
            for (int i = 0; i < n; i++) {
                // The state must be numeric text, or parseInt throws here on the main thread.
                int state = Integer.parseInt(listItem.get(i).get("state"));
                Boolean chk = detailedtemAdapter.mChecked.get(i);
                if (chk == true && state == 0) {
                    listitemID.add(i);
                }
            }
            // With nothing queued, only an informational dialog appears; its single button has an
            // empty handler and just closes the dialog.
            if (listitemID.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        WishaspirationActivity.this);
                builder.setTitle("雄宝");
                builder.setMessage("没有选中任何记录");
                builder.setNegativeButton("关闭",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        });
                builder.show();

            } else {
                new Thread(
                        new Runnable() {
                            public void run() {
                                // Claims run one after another on the background thread; m_rt ends
                                // up holding only the last item's outcome, so the toast and the
                                // share dialog reflect the final request alone.
                                for (int i = 0; i < listitemID.size(); i++) {
                                    j = listitemID.get(i);
                                    HashMap<String, String> map = listItem
                                            .get(j);
                                    strwid = map.get("wid");
                                    // Any server result above 0 counts as success; a failed
                                    // request yields 0.
                                    if (addfriendclaim_wishlistitem(strwid, fid,
                                            xbid) > 0) {
                                        m_rt = 1;
                                    } else {
                                        m_rt = 0;
                                    }
                                }

                                // The share dialog follows only a successful claim.
                                if (m_rt == 1) {
                                    handler.post(close_dialogrunnable);
                                }
                                // Posted whether or not the claim succeeded, so a toast always
                                // follows a claim attempt.
                                handler.post(runnableUI);
                            }
                        }

                ).start();
            }
        }
    };
    /**
     * Shows the success toast when m_rt is 1, and the failure toast otherwise.
     */
    Runnable runnableUI = new Runnable() {

        @Override
        public void run() {
            if (m_rt == 1) {
                Toast.makeText(WishaspirationActivity.this, "领取成功！！",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(WishaspirationActivity.this, "已领取，或网络链接错误！！",
                        Toast.LENGTH_SHORT).show();
            }
        }

    };
    /**
     * Posted by every Qzone share callback, so the screen closes whatever the share outcome.
     */
    Runnable runclose = new Runnable() {

        @Override
        public void run() {
            finish();
        }

    };
    /**
     * Keeps the shown dialog so that its own button can dismiss it.
     */
    private Dialog dialog = null;
    Runnable close_dialogrunnable = new Runnable() {
        public void run() {
            dialog();
        }

    };

    /**
     * Builds the post-claim dialog from a layout, with text made of two string resources around
     * Login.GetHelpName(). Its button dismisses the dialog and shares: login type 1 goes to Qzone,
     * 2 goes to WeChat, and any other type only closes the dialog.
     */
    private void dialog() {
        builder2 = new AlertDialog.Builder(this);
        view =getLayoutInflater().inflate(R.layout.wishwallpreviewinfodailog,
                null);
        builder2.setView(view);
        close_dailog = (Button) view.findViewById(R.id.btn_close_dialog);

        text_info = (TextView) view.findViewById(R.id.text_info);
        String s1 = getString(R.string.action_1);
        String s2 = getString(R.string.action_2);
        String s3 = Login.GetHelpName();

        text_info.setText(s1 + s3 + s2);
        close_dailog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Login.Getlogintype() == 1) {
                    shareQzone();
                } else if (Login.Getlogintype() == 2) {
                    sharetowxfriend();
                }
            }
        });
        dialog = builder2.show();
    }

    /**
     * Runs after the load thread has filled listItem, so the adapter sees the complete list; it
     * passes this activity as the click helper.
     */
    Runnable runnableRefreshList = new Runnable() {

        @Override
        public void run() {

            detailedtemAdapter = new DetailedtemAdapter(WishaspirationActivity.this, listItem, WishaspirationActivity.this);

            listview_wish_state.setAdapter(detailedtemAdapter);
        }
    };

    /**
     * Flag 0 sends to a WeChat chat and any other value to the timeline. The transaction id is the
     * current time in milliseconds. wxApi must already be created, which sharetowxfriend does
     * before calling.
     */
    private void wechatShare(int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = Login.XBDOWNLOADURL;
        WXMediaMessage msg = new WXMediaMessage(webpage);

        String s = "我在这里帮助了一个朋友，TA很开心，我也感觉自己萌萌哒。我的雄宝名：" + Login.Getnickname();
        msg.title = s;
        msg.description = s;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                R.drawable.bbl_logo);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
                : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Registers the app id, shares to the timeline with flag 1, then sets a static state flag on
     * WXEntryActivity.
     */
    private void sharetowxfriend() {
        wxApi = WXAPIFactory.createWXAPI(this, Login.WEIXIN_APP_ID);
        wxApi.registerApp(Login.WEIXIN_APP_ID);
        wechatShare(1);
        WXEntryActivity.WX_STATE = 3;
    }

    /**
     * Posts wid, fid and id as a UTF-8 form and reads the integer "result" from the JSON object
     * after the leading character. For example, a body of one leading character followed by
     * {"result":"1"} returns 1. A non-200 status or any exception leaves the return value at 0.
     */
    private int addfriendclaim_wishlistitem(String wid, String fid, String id) {
        String result = "";
        int rt = 0;
        String connectUrl = Login.GetHost() + "addfriendclaim_wishlistitem.php";
        HttpPost httpRequest = new HttpPost(connectUrl);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("wid", wid));
        params.add(new BasicNameValuePair("fid", fid));
        params.add(new BasicNameValuePair("id", id)); // 用户id

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // the response carries one leading character before the JSON
                result = EntityUtils.toString(httpResponse.getEntity())
                        .substring(1);
                JSONTokener jsonParser = new JSONTokener(result);
                JSONObject person = (JSONObject) jsonParser.nextValue();
                person.getString("result");
                System.out.println("qqqq =qa==" + result);
                rt = Integer.parseInt(person.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Runs on the load thread and appends to listItem before any adapter exists. Each array
     * element becomes a map, and the map's "id" key holds the element's "pid". If an element lacks
     * a key, JSONException ends the loop, and the rows already added are kept.
     */
    private void getxbuserneed_item_list() {
        String result = "";
        String connectUrl = Login.GetHost() + "getxbuserneed_item_list.php";
        HttpPost httpRequest = new HttpPost(connectUrl);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("pid", pid));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(httpResponse.getEntity())
                        .substring(1);

                JSONArray jArray = new JSONArray(result);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", json_data.getString("pid"));
                    map.put("wid", json_data.getString("wid"));
                    map.put("pm", json_data.getString("pm"));
                    map.put("num", json_data.getString("num"));
                    map.put("state", json_data.getString("state"));
                    listItem.add(map);
                }
                System.out.println("qqqq ===" + result);
                // With an empty array, listItem.get(0) throws IndexOutOfBoundsException, which the
                // catch below absorbs, leaving listItem empty.
                System.out
                        .println("result=111= " + listItem.get(0).get("pm")
                                + "===" + listItem.get(0).get("num") + ":"
                                + listItem.get(0).get("state"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the Qzone share bundle: a summary with the user's nickname, the download link as
     * target, req_type 1, and a single image URL from Login.GetXbImgurl().
     */
    private void shareQzone() {
        final Bundle params = new Bundle();
        params.putString("title", "雄宝");
        params.putString(
                "summary",
                "我在这里帮助了一个朋友，TA很开心，我也感觉自己萌萌哒。我的雄宝名："
                        + Login.Getnickname());
        params.putString("targetUrl", Login.XBDOWNLOADURL);
        params.putString("appName", "雄宝");
        params.putInt("req_type", 1);
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(Login.GetXbImgurl());
        params.putStringArrayList("imageUrl", imageUrls);
        doShareToQzone(params);
    }

    /**
     * 分享到QQ空间。
     */
    private void doShareToQzone(final Bundle params) {
        // Calls shareToQzone from a new thread; the cancel, error and complete callbacks all post
        // runclose back through the handler.
        final Activity activity = this;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mTencent.shareToQzone(activity, params, new IUiListener() {

                        @Override
                        public void onCancel() {
                            handler.post(runclose);
                        }

                        @Override
                        public void onError(UiError e) {
                            handler.post(runclose);
                        }

                        @Override
                        public void onComplete(Object response) {
                            handler.post(runclose);
                        }

                    });
                }

            }).start();

    }

    /**
     * Adapter callback: the num parameter shadows the badge field, so only the "selected" text
     * changes, and the badge count stays as it was.
     */
    @Override
    public void onClick(View item, int num, int position, int which) {
        System.out.println("position ==" + position);
        text_wish_num.setText("你选择了" + num + "项");

    }

}
