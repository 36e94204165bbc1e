package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * History tests: the time machine, gifts friends sent me, pledging to a friend's need, and hidden
 * OK buttons.
 */
public class HistoryTest extends AppTest {

	/**
	 * Opens 我的 (grid position 3) and returns the first row's content once one row shows; the date
	 * is checked only for being filled.
	 */
	private static String history(IndexPage index) {
		Mysendfriend_list list = tap(index, R.id.gridview, 3, Mysendfriend_list.class).get();
		waitRows(list, R.id.listview_time_machine, 1);
		View r = row(list, R.id.listview_time_machine, 0);
		assertFalse(text(r, R.id.txt_date_time).isEmpty());
		return text(r, R.id.txt_date_content);
	}

	/** 我的 opens the time machine (friend_help), whose row names the friend who helped, my wish and its state. */
	@Test
	public void timeMachineShowsWhoHelpedWithWhat() {
		IndexPage index = signInNamed("qq-me", "小明");
		int pid = publish(index, "新年愿望");
		// Hua pledges to my wish; otherUser's id is the fid.
		post("addpresend.php", "fid", "" + otherUser("qq-hua", "阿花"), "pid", "" + pid);
		// The row's content joins friend, wish and state with single spaces.
		assertEquals("阿花 新年愿望 未确定", history(index));
	}

	/** A friend's pledge is listed (getfriendsend_list), confirming it (rev_gift_confirm) turns it 已确定. */
	@Test
	public void confirmAGiftAFriendSent() {
		IndexPage index = signInNamed("qq-me", "小明");
		int pid = publish(index, "新年愿望");
		post("addpresend.php", "fid", "" + otherUser("qq-hua", "阿花"), "pid", "" + pid);
		ActivityController<Friend_SendMe_Lst> list = launch(Friend_SendMe_Lst.class);
		waitRows(list.get(), R.id.listview, 1);
		View r = row(list.get(), R.id.listview, 0);
		assertEquals("阿花", text(r, R.id.tv_id));
		assertEquals("新年愿望", text(r, R.id.tv_name));
		assertEquals("未确定", text(r, R.id.tv_state));
		Friend_sendme_confirm confirm = tap(list.get(), R.id.listview, 0, Friend_sendme_confirm.class).get();
		waitUntil(() -> text(confirm, R.id.user_xq_id).equals("阿花"));
		assertEquals("新年愿望", text(confirm, R.id.user_xq_pm));
		assertTrue(confirm.findViewById(R.id.ok_btn).isShown());
		confirm.findViewById(R.id.ok_btn).performClick();
		waitUntil(confirm::isFinishing);
		assertEquals("完成！", ShadowToast.getTextOfLatestToast());
		// Going back reloads the list, so the row's state comes from the server.
		assertEquals("已确定", text(row(back(list, R.id.listview), R.id.listview, 0), R.id.tv_state));
	}

	/** A friend's need is shown (getmyfriendneed_detail); OK pledges (addpresend) and my history says 我已帮. */
	@Test
	public void pledgeToHelpAFriendsNeed() {
		int pid = wishOf(otherUser("qq-hua", "阿花"), "生日");
		IndexPage index = signInNamed("qq-me", "小明");
		// An empty state leaves OK shown for a need not yet helped.
		Mysendfriend_Detail need = launch(Mysendfriend_Detail.class, "FRIEND_PID", pid, "state", "").get();
		waitUntil(() -> text(need, R.id.user_xq_id).equals("阿花"));
		assertEquals("生日", text(need, R.id.user_xq_pm));
		// The date is shown with a trailing space.
		assertEquals("2030-1-1 ", text(need, R.id.user_xq_time));
		assertTrue(need.findViewById(R.id.ok_btn).isShown());
		need.findViewById(R.id.ok_btn).performClick();
		waitUntil(need::isFinishing);
		assertEquals("完成！", ShadowToast.getTextOfLatestToast());
		assertEquals("阿花 生日 我已帮", history(index));
	}

	/** The OK button is hidden for what is already done: a gift 已确定, a need 我已帮. */
	@Test
	public void okHiddenOnceDone() {
		IndexPage index = signInNamed("qq-me", "小明");
		int hua = otherUser("qq-hua", "阿花");
		int mine = publish(index, "新年愿望");
		post("addpresend.php", "fid", "" + hua, "pid", "" + mine);
		Friend_sendme_confirm gift = launch(Friend_sendme_confirm.class,
				"FRIEND_ID", "" + hua, "FRIEND_PID", "" + mine, "state", "已确定").get();
		waitUntil(() -> text(gift, R.id.user_xq_id).equals("阿花"));
		assertEquals(View.GONE, gift.findViewById(R.id.ok_btn).getVisibility());
		Mysendfriend_Detail need = launch(Mysendfriend_Detail.class,
				"FRIEND_PID", wishOf(hua, "生日"), "state", "我已帮").get();
		waitUntil(() -> text(need, R.id.user_xq_pm).equals("生日"));
		assertEquals(View.GONE, need.findViewById(R.id.ok_btn).getVisibility());
		assertTrue(need.findViewById(R.id.close_btn).isShown());
	}

	/** A reload of the gifts friends sent me or of the time machine changes no shown row until the UI thread takes the new rows. */
	@Test
	public void reloadedListsChangeOnlyOnTheUiThread() {
		IndexPage index = signInNamed("qq-me", "小明");
		int hua = otherUser("qq-hua", "阿花");
		// wishOf on the signed-in id makes a wish of mine that Hua pledges to.
		post("addpresend.php", "fid", "" + hua, "pid", "" + wishOf(Login.Getloginid(), "新年愿望"));
		ActivityController<Friend_SendMe_Lst> sent = launch(Friend_SendMe_Lst.class);
		waitRows(sent.get(), R.id.listview, 1);
		ActivityController<Mysendfriend_list> history = tap(index, R.id.gridview, 3, Mysendfriend_list.class);
		waitRows(history.get(), R.id.listview_time_machine, 1);
		post("addpresend.php", "fid", "" + hua, "pid", "" + wishOf(Login.Getloginid(), "生日"));
		// The server already has the second pledge; the shown rows change only when the UI thread
		// runs.
		assertEquals(1, rowsBeforeUiRuns(sent, R.id.listview));
		waitRows(sent.get(), R.id.listview, 2);
		assertEquals(1, rowsBeforeUiRuns(history, R.id.listview_time_machine));
		waitRows(history.get(), R.id.listview_time_machine, 2);
	}

	/** A need that fails to load says 失败，网络错误！ and closes the wait dialog. */
	@Test
	public void needThatFailsToLoadSaysSo() throws Exception {
		// Failing before launch makes the first load of the need fail.
		failing("getmyfriendneed_detail.php");
		launch(Mysendfriend_Detail.class, "FRIEND_PID", 1, "state", "");
		waitUntil(() -> "失败，网络错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
