package bbl.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the chat, history and screen tests: lists, friends, going back to a screen. */
public abstract class WishFlows extends AppTest {

	protected static String me() {
		return String.valueOf(Login.Getloginid());
	}

	/** The controller of the activity that from started last (so the test can go back to it). */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName(), intent != null
				&& intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Starts a screen that nothing in the app opens, with the extras (name, String or int value, ...) it reads. */
	protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Integer)
				i.putExtra((String) extras[k], (int) (Integer) extras[k + 1]);
			else
				i.putExtra((String) extras[k], (String) extras[k + 1]);
		}
		return Robolectric.buildActivity(type, i).setup();
	}

	/** Taps the cell or row at position of the grid or list id, and opens the screen it starts. */
	protected static <T extends Activity> ActivityController<T> tap(Activity a, int id, int position, Class<T> type) {
		AdapterView<?> v = a.findViewById(id);
		v.performItemClick(null, position, position);
		return open(a, type);
	}

	/** Comes back to a covered screen, which reloads its list listId in onStart; waits for the new rows. */
	protected static <T extends Activity> T back(ActivityController<T> c, int listId) {
		ListView l = c.get().findViewById(listId);
		Adapter old = l.getAdapter();
		c.pause().stop().restart().resume();
		waitUntil(() -> l.getAdapter() != old && l.getAdapter().getCount() > 0);
		return c.get();
	}

	protected static int rows(Activity a, int listId) {
		ListView l = a.findViewById(listId);
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	protected static View row(Activity a, int listId, int i) {
		ListView l = a.findViewById(listId);
		return l.getAdapter().getView(i, null, l);
	}

	/** Waits until the list id shows n rows. */
	protected static void waitRows(Activity a, int listId, int n) {
		waitUntil(() -> rows(a, listId) == n);
	}

	/** What the server answers now (as another phone would see it), for waiting on a result no screen shows. */
	protected String read(String endpoint, String... fields) {
		try {
			return post(endpoint, fields);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A friend's phone: user fid publishes list title with the items (JSON); returns its pid. */
	protected int friendList(int fid, String title, String items) throws Exception {
		String pid = post("addwishlist.php", "id", "" + fid, "pm", title, "time", "2030-1-1 ").replaceAll("\\D", "");
		post("addwishlistitem.php", "pid", pid, "str", items);
		return Integer.parseInt(pid);
	}

	/** I publish a list titled title from the home page's top button (addmygift); returns its pid. */
	protected int publish(IndexPage index, String title) throws Exception {
		index.findViewById(R.id.indexPage_setting_btn).performClick();
		addmygift add = open(index, addmygift.class).get();
		((EditText) add.findViewById(R.id.edit_info_title)).setText(title);
		add.findViewById(R.id.btn_time).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		d.updateDate(c.get(Calendar.YEAR) + 1, 0, 1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> text(add, R.id.btn_time).endsWith("-1-1 "));
		add.findViewById(R.id.btn_publish).performClick();
		waitUntil(add::isFinishing);
		Matcher m = Pattern.compile("\"pid\":(\\d+)").matcher(post("all_wish.php"));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** The friend fid asks to be my friend and I accept on the pop-up of the friend list. */
	protected void befriend(IndexPage index, int fid) throws Exception {
		post("addfriend.php", "id", "" + fid, "fid", me());
		friend_list list = tap(index, R.id.gridview, 2, friend_list.class).get();
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		addfriend_confirm confirm = open(list, addfriend_confirm.class).get();
		confirm.findViewById(R.id.accp_button).performClick();
		waitUntil(confirm::isFinishing);
	}

	/** Ends a chat screen and lets its one-second poll die out without running it again. */
	protected static void endChat(ActivityController<ChattingActivity> chat) throws Exception {
		chat.pause().stop().destroy();
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper().getQueue()).reset();
		}
	}
}
