package bbl.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import bbl.ui.wxapi.WXEntryActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by WishListTest, FriendsTest and ClaimTest: taps through the app's own screens. */
public abstract class AppSteps extends AppTest {
	private HttpServer images;

	@After
	public void stopImages() {
		if (images != null)
			images.stop(0);
	}

	/** An avatar URL (a QQ figure URL): a PNG served on loopback. */
	protected String avatar() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/bbl_logo.png"));
		images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/", ex -> {
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		images.start();
		return "http://127.0.0.1:" + images.getAddress().getPort() + "/head.png";
	}

	/** Taps a cell of the home grid (0 发布, 1 广场, 2 好友, 3 我的) and returns the screen it opens. */
	protected static <T extends Activity> T open(IndexPage index, int cell, Class<T> type) {
		AdapterView<?> grid = index.findViewById(R.id.gridview);
		grid.performItemClick(null, cell, cell);
		return follow(index, type);
	}

	/** The row view that the list shows at pos, once the list has that many rows. */
	protected static View row(Activity a, int listId, int pos) {
		ListView list = a.findViewById(listId);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > pos && list.getChildCount() > 0);
		if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
			list.setSelection(pos);
			waitUntil(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition());
		}
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Taps the row at pos of a list. */
	protected static void tap(Activity a, int listId, int pos) {
		ListView list = a.findViewById(listId);
		list.performItemClick(row(a, listId, pos), pos, pos);
	}

	/** Number of rows a list shows (0 when it has no adapter). */
	protected static int rows(Activity a, int listId) {
		ListView list = a.findViewById(listId);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** Publishes a wish list from the home page's top button: title, today's date, the items. */
	protected static void publish(IndexPage index, String title, String... items) {
		index.findViewById(R.id.indexPage_setting_btn).performClick();
		addmygift add = follow(index, addmygift.class);
		((EditText) add.findViewById(R.id.edit_info_title)).setText(title);
		add.findViewById(R.id.btn_time).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.btn_happy_qd).performClick();
		Editmygift editor = follow(add, Editmygift.class);
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				editor.findViewById(R.id.add).performClick();
			type(editor, i, items[i]);
		}
		editor.findViewById(R.id.add_mygift_close_btn).performClick();
		shadowOf(add).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		add.findViewById(R.id.btn_publish).performClick();
		waitUntil(add::isFinishing);
	}

	/** Types an item name into row pos of an item editor (Editmygift / Editmywishlistitem). */
	protected static void type(Activity editor, int pos, String text) {
		EditText edit = row(editor, R.id.listview, pos).findViewById(R.id.edit);
		edit.requestFocus();
		edit.setText(text);
	}

	/** Signs in on another phone (a fresh session) with QQ as a user who has a 雄宝 name. */
	protected IndexPage otherPhone(String openid) {
		Login.Clear();
		return signInQQ(openid, "QQ" + openid);
	}

	/** Signs in with WeChat from the launcher and picks the 雄宝 name in the first-sign-in dialog. */
	protected static IndexPage signInWX(String openid, String uname) {
		System.setProperty("wx.openid", openid);
		StartoverActivity start = Robolectric.buildActivity(StartoverActivity.class).setup().get();
		start.findViewById(R.id.WXLogin).performClick();
		follow(start, WXEntryActivity.class);
		waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
		IndexPage index = follow(start, IndexPage.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_username)).setText(uname);
		dialog.findViewById(R.id.btn_saveusername).performClick();
		waitUntil(() -> uname.equals(text(index, R.id.result)));
		return index;
	}

	/** Opens 好友 and returns it once its list has loaded (no request pending, or none shown yet). */
	protected static friend_list friends(IndexPage index) {
		friend_list friends = open(index, 2, friend_list.class);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return friends;
	}

	/** Opens 好友, waits for the pending request's addfriend_confirm and returns it. */
	protected static addfriend_confirm confirmScreen(IndexPage index) {
		friend_list friends = open(index, 2, friend_list.class);
		waitUntil(() -> shadowOf(friends).peekNextStartedActivity() != null);
		return follow(friends, addfriend_confirm.class);
	}

	/** Another user sends me a friend request and I accept it; returns the friend's id. */
	protected int befriend(IndexPage index, String openid, String uname) throws Exception {
		int id = requester(openid, uname);
		addfriend_confirm confirm = confirmScreen(index);
		confirm.findViewById(R.id.accp_button).performClick();
		waitUntil(confirm::isFinishing);
		return id;
	}

	/** Signs another user's phone up and makes it send me a friend request. */
	protected int requester(String openid, String uname) throws Exception {
		int id = otherUser(openid, uname);
		post("addfriend.php", "id", String.valueOf(id), "fid", String.valueOf(Login.Getloginid()));
		return id;
	}

	/** Another user's wish list with its items, as that user's phone publishes it. */
	protected void wishOf(int owner, String title, String... items) throws Exception {
		String pid = post("addwishlist.php", "id", String.valueOf(owner), "pm", title, "time", "2030-1-1 ")
				.replaceAll("\\D", "");
		JSONArray a = new JSONArray();
		for (String item : items)
			a.put(new org.json.JSONObject().put("pm", item).put("num", "1"));
		post("addwishlistitem.php", "pid", pid, "str", a.toString());
	}
}
