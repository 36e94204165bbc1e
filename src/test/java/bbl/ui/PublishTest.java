package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import bbl.ui.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Publish tests: writing a list, previewing it, sharing, the item editor, dates and failed
 * publishes.
 */
public class PublishTest extends AppTest {

	/** Opens 发布 from the home grid and returns its first row once the list shows n rows. */
	private View myFirstList(IndexPage index, int n) {
		// Grid position 0 is 发布.
		myneed_gifts mine = tap(index, R.id.gridview, 0, myneed_gifts.class).get();
		waitRows(mine, R.id.listview, n);
		return row(mine, R.id.listview, 0);
	}

	/** A WeChat user publishes a new list, shares it to WeChat and comes back through WXEntryActivity;
	 *  the list is in 发布 and on the wall, whose page shows its items. */
	@Test
	public void publishShareToWeChatAndSeeTheListInMineAndOnTheWall() {
		IndexPage index = signInWX("wx-dan", "阿丹");
		addmygift add = writeList(index, "生日礼物", 1, "乐高", "围巾");
		add.findViewById(R.id.btn_publish).performClick();
		// The share starts another activity; the toast is read once it has started.
		waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		follow(add, WXEntryActivity.class);
		assertTrue(add.isFinishing());

		View mine = myFirstList(index, 1);
		assertEquals("生日礼物", text(mine, R.id.textView_name));
		// Dates are shown with a trailing space.
		assertEquals("2099-5-20 ", text(mine, R.id.textView_date));
		WishwallActivity wall = tap(index, R.id.gridview, 1, WishwallActivity.class).get();
		waitRows(wall, R.id.listview, 1);
		// A wall row shows the owner's name and the list title joined by a colon.
		assertEquals("阿丹:生日礼物", text(row(wall, R.id.listview, 0), R.id.text_friend_name));
		Viewwishlist items = tap(wall, R.id.listview, 0, Viewwishlist.class).get();
		waitRows(items, R.id.listview_modify_state, 2);
		assertEquals("乐高", text(row(items, R.id.listview_modify_state, 0), R.id.modify_text_pm));
		assertEquals("围巾", text(row(items, R.id.listview_modify_state, 1), R.id.modify_text_pm));
	}

	/** 预览 shows the new list's title, date and items with counts; publishing there shares to Qzone and
	 *  closes both screens, and the list is in 发布. */
	@Test
	public void previewThenPublish() {
		IndexPage index = signInNamed("qq-eve", "伊芙");
		addmygift add = writeList(index, "毕业礼物", 1, "乐高", "围巾");
		add.findViewById(R.id.btn_preview).performClick();
		PreViewwishlist pre = follow(add, PreViewwishlist.class);
		assertEquals("毕业礼物", text(pre, R.id.text_modify_info));
		assertEquals("2099-5-20 ", text(pre, R.id.text_modify_time));
		assertEquals(2, rows(pre, R.id.listview_modify_state));
		assertEquals("乐高", text(row(pre, R.id.listview_modify_state, 0), R.id.preview_pm));
		assertEquals("2", text(row(pre, R.id.listview_modify_state, 0), R.id.text_num));
		assertEquals("围巾", text(row(pre, R.id.listview_modify_state, 1), R.id.preview_pm));
		pre.findViewById(R.id.btn_publish).performClick();
		// Publishing from 预览 must close both 预览 and addmygift.
		waitUntil(() -> pre.isFinishing() && add.isFinishing());
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("毕业礼物", text(myFirstList(index, 1), R.id.textView_name));
	}

	/** A name typed into a row of the item editor goes to that row, though scrolling has shown another row since. */
	@Test
	public void aNameTypedGoesToItsRowAfterScrolling() {
		addmygift add = launch(addmygift.class).get();
		add.findViewById(R.id.btn_happy_qd).performClick();
		Editmygift editor = follow(add, Editmygift.class);
		// Eleven more rows make the list longer than the screen, so scrolling shows new rows.
		for (int i = 0; i < 11; i++)
			editor.findViewById(R.id.add).performClick();
		ListView list = editor.findViewById(R.id.listview);
		EditText first = row(list, 0).findViewById(R.id.edit);
		first.requestFocus();
		int shown = list.getLastVisiblePosition();
		list.scrollListBy(first.getHeight());
		// Scrolling by one row's height must show a further row while row 0's field keeps focus.
		assertTrue(list.getLastVisiblePosition() > shown && first.hasFocus());
		// Typing after the scroll checks the text still goes to row 0, not to the row now in its
		// view.
		first.setText("积木");
		editor.findViewById(R.id.add_mygift_close_btn).performClick();
		List<HashMap<String, String>> items = (List<HashMap<String, String>>) shadowOf(editor).getResultIntent().getSerializableExtra("result");
		assertEquals("积木", items.get(0).get("pm"));
		// The row the scroll brought in must stay empty; with rows 0–8 shown, shown is 8 and row 9
		// is checked.
		assertEquals("", items.get(shown + 1).get("pm"));
	}

	/** A past date is refused with 选择的日期无效 and never sent: the list keeps the date picked before. */
	@Test
	public void aPastDateIsRefused() {
		IndexPage index = signInNamed("qq-eve", "伊芙");
		addmygift add = writeList(index, "毕业礼物", 0, "乐高");
		pickPastDate(add);
		add.findViewById(R.id.btn_publish).performClick();
		waitUntil(add::isFinishing);
		// The date before the past one was picked is the one stored.
		assertEquals("2099-5-20 ", text(myFirstList(index, 1), R.id.textView_date));
	}

	/** A failed publish, from 预览 or from addmygift, items refused or no network, shows 失败！网络错误。 and keeps the screen. */
	@Test
	public void aFailedPublishIsShownAndKeepsTheScreen() throws Exception {
		addmygift add = writeList(signInNamed("qq-eve", "伊芙"), "毕业礼物", 0, "乐高");
		failing("addwishlistitem.php");
		add.findViewById(R.id.btn_preview).performClick();
		PreViewwishlist pre = follow(add, PreViewwishlist.class);
		assertEquals("失败！网络错误。", toastOf(pre.findViewById(R.id.btn_publish)));
		settle();
		assertFalse(pre.isFinishing());
		// Closing 预览 brings addmygift back to publish from there.
		pre.finish();
		assertEquals("失败！网络错误。", toastOf(add.findViewById(R.id.btn_publish)));
		// Nothing listens on port 1, so the next publish fails to connect.
		System.setProperty("xb.host", "http://127.0.0.1:1/");
		assertEquals("失败！网络错误。", toastOf(add.findViewById(R.id.btn_publish)));
		settle();
		assertFalse(add.isFinishing());
	}
}
