package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bbl.ui.wxapi.WXEntryActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Base of the tests: a fresh replacement server on a free loopback port for every test, and the
 * steps a person takes (sign in from the launcher, tap, type, follow the screen that opens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer server;
	private HttpServer images, front;
	/** Requests that reached each endpoint (e.g. "get_wlqa_unread.php") through the front server of failing(). */
	protected final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so tests never clash over one.
		server = BackendServer.start(0);
		// Points Login.GetHost at this test's server; failing() later moves it to the front
		// server.
		System.setProperty("xb.host", "http://127.0.0.1:" + server.port() + "/");
		// Otherwise a session left by the previous test would carry its id into this one.
		Login.Clear();
		// Stores "OK" under the share-prompt key, so that one-time prompt counts as already
		// answered.
		RuntimeEnvironment.getApplication().getSharedPreferences(Login.USER_LOGIN_TAG, Activity.MODE_PRIVATE)
				.edit().putString(Login.LOGIN_PROMPT_SHARE, "OK").commit();
	}

	@After
	public void stopServers() {
		// images and front exist only in tests that asked for them.
		if (images != null)
			images.stop(0);
		if (front != null)
			front.stop(0);
		server.stop();
	}

	/** Idles the main looper until the condition holds, while the app's worker threads run. */
	protected static void waitUntil(BooleanSupplier condition) {
		// A 10 s budget; each round runs what the workers posted, then polls again after 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails the test instead of waiting forever once the budget is spent.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets worker threads that need no visible result finish, then runs what they posted. */
	protected static void settle() {
		try {
			// A fixed 300 ms; work that takes longer is not waited for.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts form fields (name, value, ...) to the replacement server, as another user's phone would; returns its answer. */
	protected static String post(String endpoint, String... fields) {
		StringBuilder body = new StringBuilder();
		// fields alternate name and value, so an odd count throws. Values are URL-encoded as
		// UTF-8; names go as given.
		for (int i = 0; i < fields.length; i += 2)
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(Login.GetHost() + endpoint).openConnection();
			c.setDoOutput(true);
			// Writing a body makes HttpURLConnection send a POST.
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** From now on the endpoints (e.g. "addwishlistitem.php") answer HTTP 500; the others still reach the replacement server. Counts each endpoint's requests in hits. */
	protected void failing(String... endpoints) throws IOException {
		// Read before xb.host is moved, so forwarded requests still reach the replacement server.
		String backend = Login.GetHost();
		front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath().substring(1);
			// Every request is counted, whether it fails or is forwarded.
			hits.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
			byte[] reply = new byte[0];
			int status = 500;
			// Listed endpoints get 500 with no body; the rest pass through with the server's
			// status, body and content type.
			if (!Arrays.asList(endpoints).contains(name)) {
				HttpURLConnection c = (HttpURLConnection) new URL(backend + name).openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write(ex.getRequestBody().readAllBytes());
				status = c.getResponseCode();
				// A non-200 answer's body comes from the error stream.
				try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
					reply = in.readAllBytes();
				}
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
			}
			// -1 tells HttpServer there is no body at all.
			ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		front.start();
		// From here on the app and post() both go through the front server.
		System.setProperty("xb.host", "http://127.0.0.1:" + front.getAddress().getPort() + "/");
	}

	/** My user id, as the server's forms take it. */
	protected static String me() {
		return String.valueOf(Login.Getloginid());
	}

	/** Signs a user up on the server directly and returns the id: another user's phone. */
	protected static int otherUser(String openid, String uname) {
		// Keeps only the digits of login.php's answer, whatever text wraps the id.
		int id = Integer.parseInt(post("login.php", "openid", openid, "imgurl", "").replaceAll("\\D", ""));
		post("savexbname.php", "openid", openid, "uname", uname, "id", String.valueOf(id));
		return id;
	}

	/** User owner's phone publishes a list titled title with the items (one of each); returns its pid. */
	protected static int wishOf(int owner, String title, String... items) {
		// The date carries the trailing space the date button shows, as in "2099-5-20 ".
		String pid = post("addwishlist.php", "id", "" + owner, "pm", title, "time", "2030-1-1 ").replaceAll("\\D", "");
		JSONArray a = new JSONArray();
		// Each item is published with num "1".
		for (String item : items)
			a.put(new JSONObject(Map.of("pm", item, "num", "1")));
		post("addwishlistitem.php", "pid", pid, "str", a.toString());
		return Integer.parseInt(pid);
	}

	/** User fid's phone sends me a friend request. */
	protected static void asks(int fid) {
		post("addfriend.php", "id", "" + fid, "fid", me());
	}

	/** An avatar URL (a QQ figure URL): a PNG served on loopback until the test ends. */
	protected String avatar() throws IOException {
		// One image server per test, started on first use and stopped in stopServers.
		if (images == null) {
			byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/bbl_logo.png"));
			images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			images.createContext("/", ex -> {
				// Every path answers with the same PNG.
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png);
				ex.close();
			});
			images.start();
		}
		return "http://127.0.0.1:" + images.getAddress().getPort() + "/head.png";
	}

	/** Starts the launcher and signs in with QQ as openid; returns the IndexPage that opens. */
	protected static IndexPage signInQQ(String openid, String nickname) {
		System.setProperty("qq.openid", openid);
		System.setProperty("qq.nickname", nickname);
		return signIn(R.id.QQLogin);
	}

	/** Signs in with QQ and picks the 雄宝 name uname in the first-sign-in dialog. */
	protected static IndexPage signInNamed(String openid, String uname) {
		return named(signInQQ(openid, "QQ" + openid), uname);
	}

	/** Signs in with WeChat as openid and picks the 雄宝 name uname in the first-sign-in dialog (none if null). */
	protected static IndexPage signInWX(String openid, String uname) {
		System.setProperty("wx.openid", openid);
		IndexPage index = signIn(R.id.WXLogin);
		return uname == null ? index : named(index, uname);
	}

	/** Taps a login button of the launcher (WeChat comes back through WXEntryActivity); returns the IndexPage that opens. */
	private static IndexPage signIn(int button) {
		StartoverActivity start = launch(StartoverActivity.class).get();
		start.findViewById(button).performClick();
		// The WeChat answer comes back through WXEntryActivity, which has to be created before
		// dologin runs.
		if (button == R.id.WXLogin)
			follow(start, WXEntryActivity.class);
		// The id request runs on a worker thread; wait until IndexPage has been started.
		waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
		return follow(start, IndexPage.class);
	}

	/** Signs in on another phone (a fresh session) with QQ as a user who has a 雄宝 name. */
	protected static IndexPage otherPhone(String openid) {
		// Drops this phone's session first, since another phone would not have it.
		Login.Clear();
		return signInQQ(openid, "QQ" + openid);
	}

	/** The first-sign-in name dialog, once it shows. */
	protected static Dialog nameDialog() {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Picks uname in the name dialog and waits until the title shows it. */
	protected static IndexPage named(IndexPage index, String uname) {
		Dialog d = nameDialog();
		((EditText) d.findViewById(R.id.edit_username)).setText(uname);
		d.findViewById(R.id.btn_saveusername).performClick();
		// Saving the name is done once the title view (result) shows it.
		waitUntil(() -> uname.equals(text(index, R.id.result)));
		return index;
	}

	/** Starts a screen directly, with the extras (name, String or int value, ...) it reads. */
	protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int k = 0; k < extras.length; k += 2) {
			// Integers go in as int extras; anything else is cast to String and throws if it is
			// not one.
			if (extras[k + 1] instanceof Integer)
				i.putExtra((String) extras[k], (int) (Integer) extras[k + 1]);
			else
				i.putExtra((String) extras[k], (String) extras[k + 1]);
		}
		return Robolectric.buildActivity(type, i).setup();
	}

	/** Class name of the screen that a started last (taken off its queue). */
	protected static String opened(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i.getComponent().getClassName();
	}

	/** The controller of the screen that from started last, created and shown (so the test can come back to it). */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		// Peeks first, because opened() takes the intent off the queue.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), opened(from));
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The screen that from started last, created and shown. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		return open(from, type).get();
	}

	/** Comes back to a covered screen, which reloads its list listId in onStart; waits for the new rows. */
	protected static <T extends Activity> T back(ActivityController<T> c, int listId) {
		ListView l = c.get().findViewById(listId);
		Adapter old = l.getAdapter();
		// Covering the screen and coming back runs onStart again, which reloads the list.
		c.pause().stop().restart().resume();
		// A new adapter with rows means the reload's RefreshList has run.
		waitUntil(() -> l.getAdapter() != old && l.getAdapter().getCount() > 0);
		return c.get();
	}

	/**
	 * Comes back to a covered screen whose list listId reloads in onStart, lets the reload's worker thread finish,
	 * and returns how many rows the list's adapter counts before the UI thread has run what the worker posted.
	 */
	protected static int rowsBeforeUiRuns(ActivityController<?> c, int listId) {
		ListView l = c.get().findViewById(listId);
		c.pause().stop().restart().resume();
		try {
			// The main looper is not idled here, so what the worker posted has not run yet.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return l.getAdapter().getCount();
	}

	/** The row view that a list or grid shows at pos, scrolled into view, once it has that many rows. */
	protected static View row(AdapterView<?> list, int pos) {
		// The row has to be loaded and laid out before its view can be taken.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > pos && list.getChildCount() > 0);
		if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
			// Child views exist only for visible positions, so the list scrolls to pos first.
			list.setSelection(pos);
			waitUntil(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition());
		}
		// Child indexes start at the first visible position. Example: first visible 3, pos 5 gives
		// child 2.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** The row view that the list or grid listId of a shows at pos. */
	protected static View row(Activity a, int listId, int pos) {
		return row((AdapterView<?>) a.findViewById(listId), pos);
	}

	/** Taps row pos of a list or grid. */
	protected static void tap(AdapterView<?> list, int pos) {
		// Passes pos as both position and id, matching adapters whose getItemId returns the
		// position.
		list.performItemClick(row(list, pos), pos, pos);
	}

	/** Taps row pos of the list or grid id and returns the controller of the screen it opens. */
	protected static <T extends Activity> ActivityController<T> tap(Activity a, int id, int pos, Class<T> type) {
		tap((AdapterView<?>) a.findViewById(id), pos);
		return open(a, type);
	}

	/** Number of rows a list shows (0 when it has no adapter). */
	protected static int rows(Activity a, int listId) {
		ListView l = a.findViewById(listId);
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	/** Waits until the list listId shows n rows. */
	protected static void waitRows(Activity a, int listId, int n) {
		waitUntil(() -> rows(a, listId) == n);
	}

	/** The list of the pop-up menu shown last. */
	protected static ListView popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView);
	}

	/** Opens addmygift from the home page's top button with title, the date 2099-5-20 and the items typed in Editmygift, the first counted up ups times. */
	protected static addmygift writeList(IndexPage index, String title, int ups, String... items) {
		index.findViewById(R.id.indexPage_setting_btn).performClick();
		addmygift add = follow(index, addmygift.class);
		((EditText) add.findViewById(R.id.edit_info_title)).setText(title);
		add.findViewById(R.id.btn_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0 here: (2099, 4, 20) is 20 May, shown as "2099-5-20 ".
		picker.updateDate(2099, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "2099-5-20 ".equals(text(add, R.id.btn_time)));
		if (items.length > 0) {
			add.findViewById(R.id.btn_happy_qd).performClick();
			Editmygift editor = follow(add, Editmygift.class);
			for (int i = 0; i < items.length; i++) {
				// The editor starts with one row; each further item adds a row first.
				if (i > 0)
					editor.findViewById(R.id.add).performClick();
				type(editor, i, items[i]);
			}
			// Only row 0's count goes up.
			for (int i = 0; i < ups; i++)
				row(editor, R.id.listview, 0).findViewById(R.id.add).performClick();
			close(editor, add);
		}
		return add;
	}

	/** Publishes a list from the home page (see writeList) and returns its pid. */
	protected static int publish(IndexPage index, String title, String... items) {
		addmygift add = writeList(index, title, 0, items);
		add.findViewById(R.id.btn_publish).performClick();
		waitUntil(add::isFinishing);
		// Takes the first pid in all_wish.php's answer.
		Matcher m = Pattern.compile("\"pid\":(\\d+)").matcher(post("all_wish.php"));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** Types an item name into row pos of an item editor (Editmygift / Editmywishlistitem). */
	protected static void type(Activity editor, int pos, String text) {
		EditText edit = row(editor, R.id.listview, pos).findViewById(R.id.edit);
		edit.requestFocus();
		edit.setText(text);
	}

	/** Closes an item editor and hands its result to the screen that opened it. */
	protected static void close(Activity editor, Activity from) {
		editor.findViewById(R.id.add_mygift_close_btn).performClick();
		// The two screens are built apart, so the editor's result code and intent are handed to
		// from here.
		shadowOf(from).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
	}

	/** Opens 好友 and returns it once its list has loaded (no request pending, or none shown yet). */
	protected static friend_list friends(IndexPage index) {
		friend_list friends = tap(index, R.id.gridview, 2, friend_list.class).get();
		// Waits for the latest dialog, the loading one, to close.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return friends;
	}

	/** Opens 好友, waits for the pending request's addfriend_confirm and returns it. */
	protected static addfriend_confirm confirmScreen(IndexPage index) {
		friend_list friends = tap(index, R.id.gridview, 2, friend_list.class).get();
		// A pending request makes the friend list open addfriend_confirm by itself.
		waitUntil(() -> shadowOf(friends).peekNextStartedActivity() != null);
		return follow(friends, addfriend_confirm.class);
	}

	/** User fid asks to be my friend and I accept on the pop-up of the friend list; returns fid. */
	protected static int befriend(IndexPage index, int fid) {
		asks(fid);
		addfriend_confirm confirm = confirmScreen(index);
		confirm.findViewById(R.id.accp_button).performClick();
		waitUntil(confirm::isFinishing);
		return fid;
	}

	/** Opens 好友, then the page of my one friend once it lists the friend's one wish list. */
	protected static ActivityController<ChangNoteActivity> friendPage(IndexPage index) {
		friend_list friends = friends(index);
		// Expects exactly one friend with exactly one list.
		waitRows(friends, R.id.listview, 1);
		ActivityController<ChangNoteActivity> page = tap(friends, R.id.listview, 0, ChangNoteActivity.class);
		waitRows(page.get(), R.id.listView_gife, 1);
		return page;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Signs up n other users (朋友0, 朋友1, ...), 朋友0 with an avatar; returns their ids. */
	protected int[] othersFirstWithAvatar(int n) throws IOException {
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
			ids[i] = otherUser("qq-f" + i, "朋友" + i);
		// A second login.php for qq-f0 attaches the avatar URL.
		post("login.php", "openid", "qq-f0", "imgurl", avatar());
		return ids;
	}

	/** Whether the image view id of a row shows a picture. */
	protected static boolean hasImage(View row, int id) {
		// The view must hold a BitmapDrawable or nothing; any other drawable type throws here.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
		return d != null && d.getBitmap() != null;
	}

	/** Swipes the list listId of a up by nearly its height, so that the rows going off the top lend their views to the rows coming in; returns the rows shown then. */
	protected static List<View> swipeUp(Activity a, int listId) {
		ListView l = a.findViewById(listId);
		// Scrolling by one pixel less than the height leaves one row partly in view.
		l.scrollListBy(l.getHeight() - 1);
		List<View> shown = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++)
			shown.add(l.getChildAt(i));
		return shown;
	}

	/** Taps button and returns the text of the next toast shown. */
	protected static String toastOf(View button) {
		// Counts toasts rather than reading the latest, so an older toast with the same text is
		// not taken.
		int shown = ShadowToast.shownToastCount();
		button.performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks the past date 2000-1-1 in the date picker of a (addmygift / editmywishlist); waits for its refusal. */
	protected static void pickPastDate(Activity a) {
		a.findViewById(R.id.btn_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// (2000, 0, 1) is 1 January 2000.
		picker.updateDate(2000, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "选择的日期无效".equals(ShadowToast.getTextOfLatestToast()));
	}
}
