package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {
	private ActivityController<ChattingActivity> chat;

	/** Ends the chat screen and lets its one-second poll die out without running it again. */
	@After
	public void closeChat() throws Exception {
		if (chat == null)
			return;
		chat.pause().stop().destroy();
		// The 2500 ms window spans more than two periods of the one-second poll, so a poll
		// re-posted just before destroy is still caught.
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			// Reset drops the queued messages without running them, so a poll left over from this
			// test cannot reach the server during the next one.
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper().getQueue()).reset();
		}
	}

	private static String line(ChattingActivity c, int i) {
		return text(row(c, R.id.chat_listview, i), R.id.text_dialog);
	}

	/** I ask about a friend's wish (addwlqa), my line and the owner's later reply come in by the poll. */
	@Test
	public void chatAboutAFriendsWish() {
		IndexPage index = signInNamed("qq-me", "小明");
		int fid = otherUser("qq-hua", "阿花");
		int pid = wishOf(fid, "生日", "耳机");
		befriend(index, fid);
		WishaspirationActivity wish = tap(friendPage(index).get(), R.id.listView_gife, 0, WishaspirationActivity.class).get();
		wish.findViewById(R.id.btn_chatting).performClick();
		chat = open(wish, ChattingActivity.class);
		ChattingActivity c = chat.get();
		// The adapter exists only once the history load has run, so the line sent below becomes
		// row 0 after that load rather than before it.
		waitUntil(() -> ((ListView) c.findViewById(R.id.chat_listview)).getAdapter() != null);
		((EditText) c.findViewById(R.id.edit_chat_info)).setText("要什么颜色？");
		c.findViewById(R.id.btn_save_info).performClick();
		waitRows(c, R.id.chat_listview, 1);
		assertEquals("要什么颜色？", line(c, 0));
		// A successful send empties the input box.
		assertEquals("", text(c, R.id.edit_chat_info));
		// This post writes as 阿花 (id) to me (fid), the way her phone would. Nothing on this screen
		// triggers a reload, so only the unread poll can bring the line in.
		post("addwlqa.php", "id", "" + fid, "pid", "" + pid, "ans", "白色", "fid", me());
		waitRows(c, R.id.chat_listview, 2);
		assertEquals("白色", line(c, 1));
		View mine = row(c, R.id.chat_listview, 0), theirs = row(c, R.id.chat_listview, 1);
		// My line shows only my head and her line only hers; a row showing both heads fails here.
		assertTrue(shown(mine, R.id.mehead) && !shown(mine, R.id.friendhead));
		assertTrue(shown(theirs, R.id.friendhead) && !shown(theirs, R.id.mehead));
	}

	/** 发布 → my list → chat button lists who asked (return_user_news) and opens that thread. */
	@Test
	public void ownerSeesWhoAskedAndOpensTheirChat() {
		IndexPage index = signInNamed("qq-me", "小明");
		int pid = publish(index, "新年愿望");
		int fid = otherUser("qq-hua", "阿花");
		post("addwlqa.php", "id", "" + fid, "pid", "" + pid, "ans", "想要几个？", "fid", me());
		myneed_gifts mine = tap(index, R.id.gridview, 0, myneed_gifts.class).get();
		waitRows(mine, R.id.listview, 1);
		Modify_gifts gift = tap(mine, R.id.listview, 0, Modify_gifts.class).get();
		gift.findViewById(R.id.btn_chatting).performClick();
		GiftsChattingAvtivity askers = open(gift, GiftsChattingAvtivity.class).get();
		waitRows(askers, R.id.list_frind_info, 1);
		View r = row(askers, R.id.list_frind_info, 0);
		assertEquals("阿花", text(r, R.id.friend_name));
		assertEquals("想要几个？", text(r, R.id.friend_info));
		chat = tap(askers, R.id.list_frind_info, 0, ChattingActivity.class);
		waitRows(chat.get(), R.id.chat_listview, 1);
		assertEquals("想要几个？", line(chat.get(), 0));
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The owner's unread badges (发布 list, Modify_gifts, GiftsChattingAvtivity) show 1, then 0 once the chat was read. */
	@Test
	public void ownerBadgesClearAfterReadingTheChat() {
		IndexPage index = signInNamed("qq-me", "小明");
		int pid = publish(index, "新年愿望");
		int fid = otherUser("qq-hua", "阿花");
		post("addwlqa.php", "id", "" + fid, "pid", "" + pid, "ans", "想要几个？", "fid", me());
		ActivityController<myneed_gifts> mine = tap(index, R.id.gridview, 0, myneed_gifts.class);
		waitRows(mine.get(), R.id.listview, 1);
		assertEquals("1", text(row(mine.get(), R.id.listview, 0), R.id.text_no_num));
		Modify_gifts gift = tap(mine.get(), R.id.listview, 0, Modify_gifts.class).get();
		assertEquals("1", text(gift, R.id.text_local_num));
		gift.findViewById(R.id.btn_chatting).performClick();
		ActivityController<GiftsChattingAvtivity> askers = open(gift, GiftsChattingAvtivity.class);
		waitRows(askers.get(), R.id.list_frind_info, 1);
		assertTrue(shown(row(askers.get(), R.id.list_frind_info, 0), R.id.text_info_num));
		chat = tap(askers.get(), R.id.list_frind_info, 0, ChattingActivity.class);
		waitRows(chat.get(), R.id.chat_listview, 1);
		// back returns to the askers list, which reloads, so reading the chat must already have
		// cleared the badge on the server.
		assertFalse(shown(row(back(askers, R.id.list_frind_info), R.id.list_frind_info, 0), R.id.text_info_num));
		myneed_gifts list = back(mine, R.id.listview);
		assertFalse(shown(row(list, R.id.listview, 0), R.id.text_no_num));
		assertFalse(tap(list, R.id.listview, 0, Modify_gifts.class).get().findViewById(R.id.text_local_num).isShown());
	}

	/** The friend's unread badge (ChangNoteActivity row, WishaspirationActivity) shows the owner's reply, then 0 after reading it. */
	@Test
	public void friendBadgeClearsAfterReadingTheReply() {
		IndexPage index = signInNamed("qq-me", "小明");
		int fid = otherUser("qq-hua", "阿花");
		int pid = wishOf(fid, "生日", "耳机");
		befriend(index, fid);
		post("addwlqa.php", "id", "" + fid, "pid", "" + pid, "ans", "要白色的", "fid", me());
		ActivityController<ChangNoteActivity> note = friendPage(index);
		assertEquals("1", text(row(note.get(), R.id.listView_gife, 0), R.id.local_num));
		WishaspirationActivity wish = tap(note.get(), R.id.listView_gife, 0, WishaspirationActivity.class).get();
		assertEquals("1", text(wish, R.id.text_info_num));
		assertTrue(wish.findViewById(R.id.text_info_num).isShown());
		wish.findViewById(R.id.btn_chatting).performClick();
		// The badge hides on the tap itself, before the chat screen has loaded anything.
		assertFalse(wish.findViewById(R.id.text_info_num).isShown());
		chat = open(wish, ChattingActivity.class);
		waitRows(chat.get(), R.id.chat_listview, 1);
		assertEquals("要白色的", line(chat.get(), 0));
		ChangNoteActivity again = back(note, R.id.listView_gife);
		assertFalse(shown(row(again, R.id.listView_gife, 0), R.id.local_num));
		WishaspirationActivity reopened = tap(again, R.id.listView_gife, 0, WishaspirationActivity.class).get();
		assertFalse(reopened.findViewById(R.id.text_info_num).isShown());
	}

	/** Scrolling who asked about my wish, only the asker with an avatar shows one, not the rows that reuse its row's view. */
	@Test
	public void onlyTheAskerWithAnAvatarShowsOneAfterScrolling() throws Exception {
		signInNamed("qq-me", "小明");
		int pid = wishOf(Integer.parseInt(me()), "新年愿望", "耳机");
		// Only askers[0] has an avatar. Twelve rows overflow the screen, so scrolling reuses row
		// views.
		int[] askers = othersFirstWithAvatar(12);
		// Posting in reverse makes askers[0] the newest, so the one avatar lands in row 0, whose
		// view is the first to be reused.
		for (int i = 11; i >= 0; i--) // the newest first: 朋友0 heads the list
			post("addwlqa.php", "id", "" + askers[i], "pid", "" + pid, "ans", "问" + i, "fid", me());
		GiftsChattingAvtivity list = launch(GiftsChattingAvtivity.class, "pid", "" + pid).get();
		// Waiting for row 0's avatar makes sure an image exists that a reused view could carry
		// over.
		waitUntil(() -> hasImage(row(list, R.id.list_frind_info, 0), R.id.friend_image_head));
		// A reused view that kept row 0's avatar fails here under that row's name.
		for (View r : swipeUp(list, R.id.list_frind_info))
			assertFalse(text(r, R.id.friend_name), hasImage(r, R.id.friend_image_head));
	}

	/** Signs in as 小明 and has 阿花 publish a wish; returns {pid, fid} for a chat with her about it. */
	private static int[] herWish() {
		signInNamed("qq-me", "小明");
		int fid = otherUser("qq-hua", "阿花");
		return new int[] { wishOf(fid, "生日", "耳机"), fid };
	}

	/** 阿花's phone writes ans to me in the chat t (herWish). */
	private static void sheWrites(int[] t, String ans) {
		post("addwlqa.php", "id", "" + t[1], "pid", "" + t[0], "ans", ans, "fid", me());
	}

	private static void send(ChattingActivity c, String ans) {
		((EditText) c.findViewById(R.id.edit_chat_info)).setText(ans);
		c.findViewById(R.id.btn_save_info).performClick();
	}

	/** Runs what the UI thread has pending, then counts the unread polls that reach the server in 1.5 s while it waits. */
	private int polls() throws InterruptedException {
		// Running the pending UI work first starts any sends queued before the window, so their
		// requests fall inside the count.
		shadowOf(Looper.getMainLooper()).idle();
		// computeIfAbsent lets the count start from zero when the script has not been hit yet.
		AtomicInteger n = hits.computeIfAbsent("get_wlqa_unread.php", k -> new AtomicInteger());
		int before = n.get();
		Thread.sleep(1500);
		return n.get() - before;
	}

	/** Sending adds no poll to the one that runs, and closing the chat ends it. */
	@Test
	public void oneUnreadPollRunsUntilTheChatCloses() throws Exception {
		int[] t = herWish();
		failing();
		chat = launch(ChattingActivity.class, "pid", "" + t[0], "fid", "" + t[1]);
		ChattingActivity c = chat.get();
		waitUntil(() -> ((ListView) c.findViewById(R.id.chat_listview)).getAdapter() != null);
		for (int i = 1; i <= 3; i++) {
			send(c, "第" + i + "句");
			waitRows(c, R.id.chat_listview, i);
		}
		assertTrue(polls() <= 1);
		c.findViewById(R.id.add_chat_close_btn).performClick();
		// closeChat skips a null chat, so this test ends the screen itself and then measures the
		// silence.
		chat.pause().stop().destroy();
		chat = null;
		// settle lets a poll already in flight finish before the window, so it is not counted.
		settle();
		assertEquals(0, polls());
	}

	/** Coming back to the chat reloads it; the list changes only on the UI thread, and the poll runs again. */
	@Test
	public void chatReloadChangesItsListOnTheUiThread() {
		int[] t = herWish();
		sheWrites(t, "在吗");
		chat = launch(ChattingActivity.class, "pid", "" + t[0], "fid", "" + t[1]);
		waitRows(chat.get(), R.id.chat_listview, 1);
		sheWrites(t, "白色");
		// The reload has fetched the second line, but the list must still hold one row until the
		// main looper runs.
		assertEquals(1, rowsBeforeUiRuns(chat, R.id.chat_listview));
		waitRows(chat.get(), R.id.chat_listview, 2);
		sheWrites(t, "谢谢");
		waitRows(chat.get(), R.id.chat_listview, 3);
		assertEquals("谢谢", line(chat.get(), 2));
	}

	/**
	 * A line sent before the history has loaded (the screen is only created, so no load has made the adapter)
	 * shows once it has; a line that addwlqa fails to save stays typed.
	 */
	@Test
	public void sendBeforeTheLoadAndAFailedSend() throws Exception {
		int[] t = herWish();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
				.putExtra("pid", "" + t[0]).putExtra("fid", "" + t[1]);
		// Only create() runs, so the resume that loads the history has not happened and the
		// adapter is still absent when sending.
		chat = Robolectric.buildActivity(ChattingActivity.class, i).create();
		ChattingActivity c = chat.get();
		send(c, "在吗？");
		// The send has to reach the server before start() loads the history, or the loaded list
		// could not contain it.
		settle();
		chat.start().resume().visible();
		waitRows(c, R.id.chat_listview, 1);
		assertEquals("在吗？", line(c, 0));
		failing("addwlqa.php");
		send(c, "要什么颜色？");
		waitUntil(() -> "失败，网络错误！".equals(ShadowToast.getTextOfLatestToast()));
		// A failed save leaves the typed line in the box so it can be sent again.
		assertEquals("要什么颜色？", text(c, R.id.edit_chat_info));
		settle();
		// After settle the failed line still has not been added as a row.
		assertEquals(1, rows(c, R.id.chat_listview));
	}

	/** Coming back to who asked reloads return_user_news; the list changes only on the UI thread. */
	@Test
	public void askersReloadChangesItsListOnTheUiThread() {
		signInNamed("qq-me", "小明");
		// The wish belongs to the signed-in user, so the askers list is the owner's view.
		int pid = wishOf(Login.Getloginid(), "新年愿望", "耳机");
		post("addwlqa.php", "id", "" + otherUser("qq-hua", "阿花"), "pid", "" + pid, "ans", "想要几个？", "fid", me());
		ActivityController<GiftsChattingAvtivity> askers = launch(GiftsChattingAvtivity.class, "pid", "" + pid);
		waitRows(askers.get(), R.id.list_frind_info, 1);
		post("addwlqa.php", "id", "" + otherUser("qq-bo", "阿波"), "pid", "" + pid, "ans", "什么颜色？", "fid", me());
		assertEquals(1, rowsBeforeUiRuns(askers, R.id.list_frind_info));
		waitRows(askers.get(), R.id.list_frind_info, 2);
	}
}
