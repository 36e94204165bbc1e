package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import bbl.ui.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends HomeSteps {

	/** Opens addmygift from the home's top button and fills the title, a picked date, and the items typed in Editmygift, the first counted up once. */
	private addmygift writeList(IndexPage index, String title, String... items) {
		index.findViewById(R.id.indexPage_setting_btn).performClick();
		addmygift add = follow(index, addmygift.class);
		((EditText) add.findViewById(R.id.edit_info_title)).setText(title);
		add.findViewById(R.id.btn_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2099, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.btn_happy_qd).performClick();
		Intent request = shadowOf(add).peekNextStartedActivity();
		Editmygift edit = follow(add, Editmygift.class);
		ListView lv = edit.findViewById(R.id.listview);
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				edit.findViewById(R.id.add).performClick();
			int n = i + 1;
			waitUntil(() -> lv.getChildCount() == n);
			EditText e = lv.getChildAt(i).findViewById(R.id.edit);
			e.requestFocus();
			e.setText(items[i]);
		}
		lv.getChildAt(0).findViewById(R.id.add).performClick();
		edit.findViewById(R.id.add_mygift_close_btn).performClick();
		shadowOf(add).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		return add;
	}

	/** Opens 发布 from the home grid and returns its first row once the list shows n rows. */
	private View myFirstList(IndexPage index, int n) {
		tap(index.findViewById(R.id.gridview), 0);
		ListView lists = follow(index, myneed_gifts.class).findViewById(R.id.listview);
		rows(lists, n);
		return row(lists, 0);
	}

	/** Job 6: a WeChat user publishes a new list, shares it to WeChat and comes back through WXEntryActivity;
	 *  the list is in 发布 and on the wall, whose page shows its items. */
	@Test
	public void publishShareToWeChatAndSeeTheListInMineAndOnTheWall() {
		IndexPage index = named(signInWX("wx-dan"), "阿丹");
		addmygift add = writeList(index, "生日礼物", "乐高", "围巾");
		add.findViewById(R.id.btn_publish).performClick();
		waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		follow(add, WXEntryActivity.class);
		assertTrue(add.isFinishing());

		View mine = myFirstList(index, 1);
		assertEquals("生日礼物", text(mine, R.id.textView_name));
		assertEquals("2099-5-20 ", text(mine, R.id.textView_date));
		tap(index.findViewById(R.id.gridview), 1);
		WishwallActivity wall = follow(index, WishwallActivity.class);
		ListView wishes = wall.findViewById(R.id.listview);
		rows(wishes, 1);
		assertEquals("阿丹:生日礼物", text(row(wishes, 0), R.id.text_friend_name));
		tap(wishes, 0);
		ListView items = follow(wall, Viewwishlist.class).findViewById(R.id.listview_modify_state);
		rows(items, 2);
		assertEquals("乐高", text(row(items, 0), R.id.modify_text_pm));
		assertEquals("围巾", text(row(items, 1), R.id.modify_text_pm));
	}

	/** Job 7: 预览 shows the new list's title, date and items with counts; publishing there shares to Qzone and
	 *  closes both screens, and the list is in 发布. */
	@Test
	public void previewThenPublish() {
		IndexPage index = signInNamed("qq-eve", "伊芙");
		addmygift add = writeList(index, "毕业礼物", "乐高", "围巾");
		add.findViewById(R.id.btn_preview).performClick();
		PreViewwishlist pre = follow(add, PreViewwishlist.class);
		assertEquals("毕业礼物", text(pre, R.id.text_modify_info));
		assertEquals("2099-5-20 ", text(pre, R.id.text_modify_time));
		ListView items = pre.findViewById(R.id.listview_modify_state);
		assertEquals(2, items.getAdapter().getCount());
		assertEquals("乐高", text(row(items, 0), R.id.preview_pm));
		assertEquals("2", text(row(items, 0), R.id.text_num));
		assertEquals("围巾", text(row(items, 1), R.id.preview_pm));
		pre.findViewById(R.id.btn_publish).performClick();
		waitUntil(() -> pre.isFinishing() && add.isFinishing());
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("毕业礼物", text(myFirstList(index, 1), R.id.textView_name));
	}
}
