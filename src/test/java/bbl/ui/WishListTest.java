package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WishListTest extends AppTest {

	/** 发布 lists my wish lists with the done label and the unread badge; a row opens Modify_gifts with its items. */
	@Test
	public void myListsShowDoneLabelAndBadgeAndOpenWithItems() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		publish(index, "旧心愿", "书");
		publish(index, "生日", "耳机", "蛋糕");
		String bob = "" + otherUser("qq-bob", "鲍勃");
		post("setxqfinish.php", "pid", "1"); // the fresh server's first list; no screen marks a list done
		// Bob asks a question on my second list, so 生日 shows an unread badge of 1.
		post("addwlqa.php", "id", bob, "pid", "2", "ans", "哪个颜色？", "fid", me());
		myneed_gifts mine = tap(index, R.id.gridview, 0, myneed_gifts.class).get();
		// Rows come newest first, so the later 生日 is row 0 and 旧心愿 is row 1.
		View open = row(mine, R.id.listview, 0);
		assertEquals("生日", text(open, R.id.textView_name));
		assertEquals(View.GONE, open.findViewById(R.id.tv_state).getVisibility());
		assertEquals("1", text(open, R.id.text_no_num));
		View done = row(mine, R.id.listview, 1);
		assertEquals("旧心愿", text(done, R.id.textView_name));
		assertEquals(View.VISIBLE, done.findViewById(R.id.tv_state).getVisibility());
		assertEquals(View.GONE, done.findViewById(R.id.text_no_num).getVisibility());
		Modify_gifts gifts = tap(mine, R.id.listview, 0, Modify_gifts.class).get();
		assertEquals("生日", text(gifts, R.id.text_modify_info));
		assertEquals("1", text(gifts, R.id.text_local_num));
		assertEquals("耳机", text(row(gifts, R.id.listview_modify_state, 0), R.id.modify_text_pm));
		assertEquals("蛋糕", text(row(gifts, R.id.listview_modify_state, 1), R.id.modify_text_pm));
	}

	/** 修改 edits the title and items, previews them in modify mode and saves; 发布 and Modify_gifts show the edits. */
	@Test
	public void editingAListSavesTitleAndItems() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		publish(index, "生日", "耳机");
		myneed_gifts mine = tap(index, R.id.gridview, 0, myneed_gifts.class).get();
		tap(mine, R.id.listview, 0, Modify_gifts.class).get().findViewById(R.id.modify_btn_gift_update).performClick();
		editmywishlist edit = follow(mine, editmywishlist.class);
		settle(); // the items load with nothing shown until the item editor opens
		((EditText) edit.findViewById(R.id.edit_info_title)).setText("生日快乐");
		edit.findViewById(R.id.btn_happy_qd).performClick();
		Editmywishlistitem items = follow(edit, Editmywishlistitem.class);
		assertEquals("耳机", text(row(items, R.id.listview, 0), R.id.edit));
		// The row's own add raises 耳机's count, which the preview below shows as 2.
		row(items, R.id.listview, 0).findViewById(R.id.add).performClick();
		// The screen's add appends an empty row at index 1, and type fills it with 书.
		items.findViewById(R.id.add).performClick();
		type(items, 1, "书");
		close(items, edit);
		edit.findViewById(R.id.btn_preview).performClick();
		PreViewwishlist preview = follow(edit, PreViewwishlist.class);
		assertEquals("生日快乐", text(preview, R.id.text_modify_info));
		assertEquals("2", text(row(preview, R.id.listview_modify_state, 0), R.id.text_num));
		assertEquals("书", text(row(preview, R.id.listview_modify_state, 1), R.id.preview_pm));
		preview.findViewById(R.id.btn_publish).performClick();
		// The save runs off the UI thread; wait for the preview to finish before checking the
		// toast and the editor.
		waitUntil(preview::isFinishing);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		mine = tap(index, R.id.gridview, 0, myneed_gifts.class).get();
		assertEquals("生日快乐", text(row(mine, R.id.listview, 0), R.id.textView_name));
		Modify_gifts gifts = tap(mine, R.id.listview, 0, Modify_gifts.class).get();
		assertEquals("耳机", text(row(gifts, R.id.listview_modify_state, 0), R.id.modify_text_pm));
		assertEquals("书", text(row(gifts, R.id.listview_modify_state, 1), R.id.modify_text_pm));
	}

	/** 修改's items change only on the UI thread: 预览 tapped before the load's post has run hands over none yet. */
	@Test
	public void editorItemsChangeOnlyOnTheUiThread() throws Exception {
		int pid = wishOf(otherUser("qq-alice", "阿丽"), "生日", "耳机");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), editmywishlist.class).putExtra("pid", pid).putExtra("pm", "生日");
		editmywishlist edit = Robolectric.buildActivity(editmywishlist.class, i).create().get(); // created only: the looper stays idle
		// Gives the background load time to finish, so only its post to the idle looper is left.
		Thread.sleep(500);
		edit.findViewById(R.id.btn_preview).performClick();
		List<?> items = (List<?>) shadowOf(edit).getNextStartedActivity().getSerializableExtra("items");
		// Read before settle: the load's post has not run yet, so nothing has been handed over.
		assertEquals(0, items.size());
		settle();
		assertEquals(1, items.size());
	}

	/** 修改 refuses a past date with 选择的日期无效 and keeps the list's date. */
	@Test
	public void editorRefusesAPastDate() {
		// The date keeps the same trailing-space form that the wall test reads back from a list.
		editmywishlist edit = launch(editmywishlist.class, "pid", 1, "pm", "生日", "time", "2030-1-1 ").get();
		pickPastDate(edit);
		assertEquals("2030-1-1 ", text(edit, R.id.btn_time));
	}

	/** A failed save (the items refused), from 修改 or its preview, shows 失败！网络错误。 and keeps both screens. */
	@Test
	public void aFailedSaveIsShownAndKeepsTheEdits() throws Exception {
		int pid = wishOf(otherUser("qq-alice", "阿丽"), "生日", "耳机");
		editmywishlist edit = launch(editmywishlist.class, "pid", pid, "pm", "生日", "time", "2030-1-1 ").get();
		settle();
		// Only the items endpoint fails from here, so both publish taps below must end in the
		// failure toast.
		failing("modify_goods.php");
		assertEquals("失败！网络错误。", toastOf(edit.findViewById(R.id.btn_publish)));
		edit.findViewById(R.id.btn_preview).performClick();
		PreViewwishlist preview = follow(edit, PreViewwishlist.class);
		assertEquals("失败！网络错误。", toastOf(preview.findViewById(R.id.btn_publish)));
		// Lets pending posts run, so a late finish would still be caught by the assertion below.
		settle();
		assertFalse(edit.isFinishing() || preview.isFinishing());
	}

	/** 广场 lists everyone's wishes; a row opens Viewwishlist with each item's claimed mark and the helper's avatar. */
	@Test
	public void wallShowsAListWithClaimedMarkAndHelperAvatar() throws Exception {
		int bob = otherUser("qq-bob", "鲍勃");
		wishOf(bob, "新年", "围巾", "手套");
		int carol = otherUser("qq-carol", "小卡");
		// Carol signs in again with an avatar, so the item she claims can show her head image.
		post("login.php", "openid", "qq-carol", "imgurl", avatar());
		// On a fresh server wid 1 is 围巾, Bob's first item; Carol claims it for him.
		post("addfriendclaim_wishlistitem.php", "wid", "1", "fid", String.valueOf(bob), "id", String.valueOf(carol));
		IndexPage index = signInNamed("qq-alice", "阿丽");
		WishwallActivity wall = tap(index, R.id.gridview, 1, WishwallActivity.class).get();
		assertEquals("鲍勃:新年", text(row(wall, R.id.listview, 0), R.id.text_friend_name));
		Viewwishlist view = tap(wall, R.id.listview, 0, Viewwishlist.class).get();
		assertEquals("新年", text(view, R.id.text_modify_info));
		assertEquals("2030-1-1 ", text(view, R.id.text_modify_time));
		// The helper's avatar loads asynchronously, so the rows are read only once it shows.
		waitUntil(() -> row(view, R.id.listview_modify_state, 0).findViewById(R.id.img_head).getVisibility() == View.VISIBLE);
		View claimed = row(view, R.id.listview_modify_state, 0), free = row(view, R.id.listview_modify_state, 1);
		assertEquals("围巾", text(claimed, R.id.modify_text_pm));
		assertEquals(R.drawable.check_draw, shadowOf(claimed.findViewById(R.id.imageview_state).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.no_draw, shadowOf(free.findViewById(R.id.imageview_state).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, free.findViewById(R.id.img_head).getVisibility());
	}

	/** Coming back to 发布, 广场 or a wall list, the rows change only when the UI thread shows the reload. */
	@Test
	public void reloadsChangeTheRowsOnlyOnTheUiThread() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		int pid = wishOf(Login.Getloginid(), "生日", "耳机");
		ActivityController<myneed_gifts> mine = tap(index, R.id.gridview, 0, myneed_gifts.class);
		waitRows(mine.get(), R.id.listview, 1);
		ActivityController<WishwallActivity> wall = tap(index, R.id.gridview, 1, WishwallActivity.class);
		ActivityController<Viewwishlist> view = tap(wall.get(), R.id.listview, 0, Viewwishlist.class);
		waitRows(view.get(), R.id.listview_modify_state, 1);
		// A new list and a new item are added behind the open screens, so each should reload to
		// two rows.
		wishOf(Login.Getloginid(), "新年", "围巾");
		post("addwishlistitem.php", "pid", "" + pid, "str", "[{\"pm\":\"蛋糕\",\"num\":\"1\"}]");
		// Read before the UI thread runs the reload's post: the old single row must still be
		// shown.
		assertEquals(1, rowsBeforeUiRuns(mine, R.id.listview));
		waitRows(mine.get(), R.id.listview, 2);
		assertEquals(1, rowsBeforeUiRuns(wall, R.id.listview));
		waitRows(wall.get(), R.id.listview, 2);
		assertEquals(1, rowsBeforeUiRuns(view, R.id.listview_modify_state));
		waitRows(view.get(), R.id.listview_modify_state, 2);
	}
}
