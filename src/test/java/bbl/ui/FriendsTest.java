package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends tests: requests, accepting and refusing them, remark names, removal, and list reloads
 * seen only on the UI thread.
 */
public class FriendsTest extends AppTest {

	/** Taps an item of 好友's pop-up menu (0 添加好友, 1 邀请好友). */
	private static void menu(friend_list friends, int item) {
		// The pop-up only exists after friend_new is clicked, so popup() must come second.
		friends.findViewById(R.id.friend_new).performClick();
		tap(popup(), item);
	}

	/** From 好友's menu, searches a 雄宝 name in addfriend and returns that screen. */
	private static addfriend search(IndexPage index, String uname) {
		// Search starts from 好友's menu item 0, the way a user reaches addfriend.
		friend_list friends = friends(index);
		menu(friends, 0);
		addfriend add = follow(friends, addfriend.class);
		((EditText) add.findViewById(R.id.srhuser)).setText(uname);
		add.findViewById(R.id.add_friend_ok_btn).performClick();
		return add;
	}

	/** Searches a name and taps 加为好友 on the Friends_Info it opens. */
	private static Friends_Info request(IndexPage index, String uname) {
		addfriend add = search(index, uname);
		// The search answer comes back asynchronously, so Friends_Info is followed only once it
		// has been started.
		waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		Friends_Info info = follow(add, Friends_Info.class);
		info.findViewById(R.id.add_friendlists).performClick();
		return info;
	}

	/** A pending request opens addfriend_confirm and 接受 lists the friend; the menu opens addfriend and invites by QQ. */
	@Test
	public void requestIsAcceptedAndMenuAddsOrInvites() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		// Bob asks Alice, so her next screen opens the pending request.
		asks(otherUser("qq-bob", "鲍勃"));
		addfriend_confirm confirm = confirmScreen(index);
		assertEquals("鲍勃", text(confirm, R.id.user_info));
		confirm.findViewById(R.id.accp_button).performClick();
		// The toast is checked after the screen finishes, since 接受 shows it on its way out.
		waitUntil(confirm::isFinishing);
		assertEquals("完成！", ShadowToast.getTextOfLatestToast());
		friend_list friends = friends(index);
		assertEquals("鲍勃", text(row(friends, R.id.listview, 0), R.id.tv_name));
		menu(friends, 0);
		follow(friends, addfriend.class);
		// Item 1 invites by QQ, which shows a dialog that must close by itself.
		menu(friends, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** addfriend finds a user by 雄宝 name, Friends_Info shows them, and 加为好友 sends the request that their phone shows. */
	@Test
	public void searchFindsUserAndSendsRequest() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		otherUser("qq-bob", "鲍勃");
		addfriend add = search(index, "鲍勃");
		waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		Friends_Info info = follow(add, Friends_Info.class);
		assertEquals("鲍勃", text(info, R.id.friends_name));
		info.findViewById(R.id.add_friendlists).performClick();
		waitUntil(info::isFinishing);
		assertEquals("已发出好友添加请求 ,待好友确认", ShadowToast.getTextOfLatestToast());
		assertEquals("阿丽", text(confirmScreen(otherPhone("qq-bob")), R.id.user_info));
	}

	/** A friend's page sets a remark name that 好友 then shows, and lists the friend's wishes, which open WishaspirationActivity. */
	@Test
	public void friendPageSetsRemarkAndShowsWishes() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		// befriend returns Bob's id, which is passed straight to wishOf.
		wishOf(befriend(index, otherUser("qq-bob", "鲍勃")), "新年", "围巾");
		ChangNoteActivity page = friendPage(index).get();
		assertEquals("鲍勃", text(page, R.id.tv_local_name));
		assertEquals("新年", text(row(page, R.id.listView_gife, 0), R.id.friendgift_pm));
		((EditText) page.findViewById(R.id.edit_note_edit)).setText("老鲍");
		page.findViewById(R.id.btn_edit).performClick();
		// The friends list is reopened only after the save toast, or it could still show the old
		// name.
		waitUntil(() -> "修改成功！！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("老鲍", text(row(friends(index), R.id.listview, 0), R.id.tv_name));
		assertEquals("新年", text(tap(page, R.id.listView_gife, 0, WishaspirationActivity.class).get(), R.id.text_wish_info));
	}

	/** Searching a name nobody has answers 没有该用户 and opens nothing. */
	@Test
	public void searchingAnUnknownNameSaysNoSuchUser() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		addfriend add = search(index, "无名氏");
		waitUntil(() -> "没有该用户！！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	/** A second request answers that it waits for the friend; a request to a friend answers 已经是好友 and stays. */
	@Test
	public void requestingTwiceOrAFriendGetsItsAnswer() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		int bob = otherUser("qq-bob", "鲍勃");
		// The first request must finish before the same name is asked again.
		waitUntil(request(index, "鲍勃")::isFinishing);
		// Clearing toasts makes the next check read the second request's answer, not the first's.
		ShadowToast.reset();
		Friends_Info again = request(index, "鲍勃");
		waitUntil(again::isFinishing);
		assertEquals("已发出好友添加请求 ,待好友确认", ShadowToast.getTextOfLatestToast());
		// Bob (id) accepts Alice's (fid) request on the server, so the third request goes to a
		// friend.
		post("addfriend_confirm.php", "id", "" + bob, "fid", me());
		Friends_Info friend = request(index, "鲍勃");
		waitUntil(() -> "已经是好友".equals(ShadowToast.getTextOfLatestToast()));
		// 已经是好友 leaves Friends_Info open.
		assertFalse(friend.isFinishing());
	}

	/** A long press on a friend removes the friend (delfriend): gone from both users' lists after reload. */
	@Test
	public void longPressRemovesFriendFromBothLists() throws Exception {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		befriend(index, otherUser("qq-bob", "鲍勃"));
		friend_list friends = friends(index);
		View bob = row(friends, R.id.listview, 0);
		ListView list = friends.findViewById(R.id.listview);
		// The long-click listener is called directly on row 0 rather than through a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, bob, 0, 0);
		// Half a second gives the delete time to finish off the UI thread, so the check below
		// shows the row is not dropped from there.
		Thread.sleep(500);
		assertEquals(1, list.getAdapter().getCount()); // the row goes on the UI thread
		// The row goes only once the UI thread runs; then both users' lists are reloaded to show
		// the server forgot the pair.
		waitUntil(() -> rows(friends, R.id.listview) == 0);
		assertEquals(0, rows(friends(index), R.id.listview));
		assertEquals(0, rows(friends(otherPhone("qq-bob")), R.id.listview));
	}

	/** 拒绝 closes the request screen; the request is not shown again and no friend is added. */
	@Test
	public void refusingARequestAddsNoFriendAndAsksNoMore() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		asks(otherUser("qq-bob", "鲍勃"));
		addfriend_confirm confirm = confirmScreen(index);
		confirm.findViewById(R.id.refuse_button).performClick();
		waitUntil(confirm::isFinishing);
		friend_list friends = friends(index);
		// Pending work is run first, so a re-shown request would already have been started when
		// checked.
		settle();
		assertNull(shadowOf(friends).getNextStartedActivity());
		assertEquals(0, rows(friends, R.id.listview));
	}

	/** Scrolling the list, only the friend with an avatar shows one, not the rows that reuse its row's view. */
	@Test
	public void onlyTheFriendWithAnAvatarShowsOneAfterScrolling() throws Exception {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		// Twelve friends make scrolled rows reuse views; only the first has an avatar.
		for (int fid : othersFirstWithAvatar(12)) {
			asks(fid);
			// Each friend asks, then Alice (id) accepts them (fid).
			post("addfriend_confirm.php", "id", me(), "fid", "" + fid);
		}
		friend_list friends = friends(index);
		// The avatar must be loaded in row 0 before scrolling, or a reused view could not carry it
		// over.
		waitUntil(() -> hasImage(row(friends, R.id.listview, 0), R.id.img_friend_head));
		for (View r : swipeUp(friends, R.id.listview))
			assertFalse(text(r, R.id.tv_name), hasImage(r, R.id.img_friend_head));
	}

	/** Coming back to a friend's page, its lists change only when the UI thread shows the reload. */
	@Test
	public void friendPageReloadChangesRowsOnlyOnTheUiThread() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		int bob = befriend(index, otherUser("qq-bob", "鲍勃"));
		wishOf(bob, "新年", "围巾");
		ActivityController<ChangNoteActivity> page = friendPage(index);
		wishOf(bob, "生日", "书");
		// The new wish is on the server, but the shown list must keep 1 row until the UI thread
		// takes the reload.
		assertEquals(1, rowsBeforeUiRuns(page, R.id.listView_gife));
		waitRows(page.get(), R.id.listView_gife, 2);
	}

	/** A long press whose delfriend fails keeps the friend and says 失败！网络错误。 */
	@Test
	public void failedRemovalKeepsTheFriend() throws Exception {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		befriend(index, otherUser("qq-bob", "鲍勃"));
		friend_list friends = friends(index);
		ListView list = friends.findViewById(R.id.listview);
		// Only delfriend fails; the friend was already made.
		failing("delfriend.php");
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		waitUntil(() -> "失败！网络错误。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(friends, R.id.listview));
	}

	/** A reload of 好友 changes no shown row until the UI thread takes the new rows. */
	@Test
	public void reloadedFriendsChangeOnlyOnTheUiThread() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		befriend(index, otherUser("qq-bob", "鲍勃"));
		// Grid position 2 is 好友; the controller is kept so rows can be checked before the UI
		// thread runs.
		ActivityController<friend_list> friends = tap(index, R.id.gridview, 2, friend_list.class);
		waitRows(friends.get(), R.id.listview, 1);
		int carol = otherUser("qq-carol", "卡萝");
		// Carol asks and Alice accepts on the server alone, with no screen involved.
		post("addfriend.php", "id", "" + carol, "fid", me());
		post("addfriend_confirm.php", "id", me(), "fid", "" + carol);
		assertEquals(1, rowsBeforeUiRuns(friends, R.id.listview));
		waitRows(friends.get(), R.id.listview, 2);
	}
}
