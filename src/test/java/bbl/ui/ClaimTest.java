package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;

import bbl.adapter.DetailedtemAdapter;
import bbl.ui.wxapi.WXEntryActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClaimTest extends AppTest {
	private ChangNoteActivity page;

	/** Makes 鲍勃 my friend with a wish list of these items and opens it from his page; returns WishaspirationActivity. */
	private WishaspirationActivity friendsWish(IndexPage index, String... items) {
		// befriend returns the id it was given, so the wish list is made for 鲍勃.
		wishOf(befriend(index, otherUser("qq-bob", "鲍勃")), "新年", items);
		page = friendPage(index).get();
		WishaspirationActivity wish = tap(page, R.id.listView_gife, 0, WishaspirationActivity.class).get();
		// Fetching row 0 makes sure the items have loaded before the caller ticks any box.
		row(wish, R.id.listview_wish_state, 0);
		return wish;
	}

	/** The check box of the row that the list shows at pos (DetailedtemAdapter gives it the row's position as id). */
	private static CheckBox box(WishaspirationActivity wish, int pos) {
		ViewGroup row = (ViewGroup) row(wish, R.id.listview_wish_state, pos);
		for (int i = 0;; i++)
			if (row.getChildAt(i) instanceof CheckBox)
				return (CheckBox) row.getChildAt(i);
	}

	/** A ticked item is claimed: 领取成功！！, the thank-you dialog whose WeChat share closes the screen, and the owner's list marks it. */
	@Test
	public void claimingThanksSharesAndMarksTheOwnersList() {
		IndexPage index = signInWX("wx-alice", "阿丽");
		WishaspirationActivity wish = friendsWish(index, "围巾", "手套");
		box(wish, 0).performClick();
		assertEquals("你选择了1项", text(wish, R.id.text_wish_num));
		wish.findViewById(R.id.btn_lq).performClick();
		waitUntil(() -> "领取成功！！".equals(ShadowToast.getTextOfLatestToast()));
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("感谢你帮助鲍勃实现心愿，TA一定很开心！分享一下吧。", text(thanks.getWindow().getDecorView(), R.id.text_info));
		thanks.findViewById(R.id.btn_close_dialog).performClick();
		follow(wish, WXEntryActivity.class);
		assertTrue(wish.isFinishing());
		myneed_gifts bobs = tap(otherPhone("qq-bob"), R.id.gridview, 0, myneed_gifts.class).get();
		Modify_gifts gifts = tap(bobs, R.id.listview, 0, Modify_gifts.class).get();
		// getCreatedFromResId tells which drawable the state image came from: the claimed first
		// item is marked check_draw.
		assertEquals(R.drawable.check_draw, shadowOf(row(gifts, R.id.listview_modify_state, 0).findViewById(R.id.imageview_state).getBackground()).getCreatedFromResId());
		// The unclaimed second item keeps no_draw.
		assertEquals(R.drawable.no_draw, shadowOf(row(gifts, R.id.listview_modify_state, 1).findViewById(R.id.imageview_state).getBackground()).getCreatedFromResId());
	}

	/** 领取 with nothing ticked shows the 没有选中任何记录 alert and no thank-you dialog. */
	@Test
	public void nothingTickedAlertsAndThanksNobody() {
		WishaspirationActivity wish = friendsWish(signInNamed("qq-alice", "阿丽"), "围巾");
		wish.findViewById(R.id.btn_lq).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有选中任何记录", shadowOf(alert).getMessage().toString());
		settle();
		// The same dialog is still the latest after settle, so no thank-you dialog followed the
		// alert.
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Claiming an item that someone claimed meanwhile answers 已领取, and no thank-you dialog shows. */
	@Test
	public void claimingAnItemAlreadyClaimedSaysSo() {
		WishaspirationActivity wish = friendsWish(signInNamed("qq-alice", "阿丽"), "围巾");
		int carol = otherUser("qq-carol", "小卡");
		// 小卡 claims item wid 1 of the same owner on the server while 阿丽's screen still shows it as
		// free.
		post("addfriendclaim_wishlistitem.php", "wid", "1", "fid", wish.getIntent().getStringExtra("fid"), "id", String.valueOf(carol));
		box(wish, 0).performClick();
		// Remembering the latest dialog lets the test prove that the claim opens none.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		wish.findViewById(R.id.btn_lq).performClick();
		waitUntil(() -> "已领取，或网络链接错误！！".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** 领取 tapped while the items are still loading answers 没有选中任何记录. */
	@Test
	public void claimingBeforeTheItemsLoadAlerts() throws IOException {
		signInNamed("qq-alice", "阿丽");
		// Port 0 takes any free port. The socket accepts the connection through its backlog but
		// never reads or answers, so the item load stays pending.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The app builds its request URLs from xb.host, so every request goes to the silent
			// socket.
			System.setProperty("xb.host", "http://127.0.0.1:" + silent.getLocalPort() + "/"); // takes the request, never answers
			WishaspirationActivity wish = launch(WishaspirationActivity.class, "pid", "1", "fid", "2").get();
			wish.findViewById(R.id.btn_lq).performClick();
			assertEquals("没有选中任何记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	/** With rows recycled by scrolling, the boxes show what was ticked and exactly the ticked items get claimed. */
	@Test
	public void severalTickedAcrossRecycledRowsClaimExactlyThose() {
		// Sixteen items overflow the screen, so the list recycles rows as it scrolls.
		String[] items = new String[16];
		for (int i = 0; i < items.length; i++)
			items[i] = "物品" + i;
		WishaspirationActivity wish = friendsWish(signInNamed("qq-alice", "阿丽"), items);
		box(wish, 1).performClick();
		box(wish, 14).performClick();
		for (int i = 0; i < items.length; i++)
			assertEquals("row " + i, i == 1 || i == 14, box(wish, i).isChecked());
		wish.findViewById(R.id.btn_lq).performClick();
		waitUntil(() -> "领取成功！！".equals(ShadowToast.getTextOfLatestToast()));
		WishaspirationActivity again = tap(page, R.id.listView_gife, 0, WishaspirationActivity.class).get();
		for (int i = 0; i < items.length; i++)
			assertEquals("row " + i, i == 1 || i == 14, !box(again, i).isEnabled());
	}

	/** Ticking a row's box tells the screen that row's view and position, not those of the row bound last. */
	@Test
	public void tickingARowReportsThatRow() {
		ArrayList<HashMap<String, String>> items = new ArrayList<>();
		for (String pm : new String[] { "围巾", "手套" })
			items.add(new HashMap<>(Map.of("pm", pm, "num", "1", "state", "0")));
		Object[] told = new Object[2];
		DetailedtemAdapter adapter = new DetailedtemAdapter(RuntimeEnvironment.getApplication(), items,
				(row, ticked, pos, id) -> { told[0] = row; told[1] = pos; });
		ViewGroup first = (ViewGroup) adapter.getView(0, null, null);
		// Binding row 1 after row 0 makes row 1 the last one bound, which is what a stale report
		// would name.
		adapter.getView(1, null, null);
		// The box is the row's last child.
		first.getChildAt(first.getChildCount() - 1).performClick();
		assertSame(first, told[0]);
		assertEquals(0, told[1]);
	}
}
