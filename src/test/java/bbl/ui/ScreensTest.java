package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import bbl.db.localdb;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTest {

	/** Price_parity lists each shop's price for the item (compareprice). */
	@Test
	public void priceComparisonListsTheShops() {
		// pinming is the item whose prices are compared.
		Price_parity prices = launch(Price_parity.class, "pinming", "耳机").get();
		waitRows(prices, R.id.list_priceparity, 3);
		View r = row(prices, R.id.list_priceparity, 0);
		assertEquals("耳机", text(r, R.id.tv_title));
		assertEquals("89.00", text(r, R.id.price));
		assertEquals("某商城", text(r, R.id.price_source));
		assertEquals("蓝牙耳机", text(row(prices, R.id.list_priceparity, 2), R.id.tv_title));
	}

	/** An item no shop sells: the wait dialog closes and no rows show. */
	@Test
	public void priceComparisonWithNoMatchShowsNoRows() {
		Price_parity prices = launch(Price_parity.class, "pinming", "独角兽").get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows(prices, R.id.list_priceparity));
	}

	/** PreviewActivity shows the list it is given, and 发布 publishes it: 发布 on the home page then lists it. */
	@Test
	public void olderPreviewPublishesTheList() {
		IndexPage index = signInNamed("qq-me", "小明");
		PreviewActivity preview = launch(PreviewActivity.class, "pm", "毕业礼物", "time", "2030-6-1 ",
				"m_itemlist_jsonString", "[{\"pm\":\"书\",\"num\":\"2\"},{\"pm\":\"台灯\",\"num\":\" 1\"}]").get();
		assertEquals("毕业礼物", text(preview, R.id.text_preview_info));
		assertEquals("2030-6-1 ", text(preview, R.id.text_preview_time));
		assertEquals(2, rows(preview, R.id.listview_preview));
		assertEquals("书", text(row(preview, R.id.listview_preview, 0), R.id.preview_pm));
		assertEquals("2", text(row(preview, R.id.listview_preview, 0), R.id.text_num));
		preview.findViewById(R.id.preview_addsave_btn).performClick();
		// Waits on the server itself until the list holds items, before 发布 is opened.
		waitUntil(() -> post("getxbuserneed_item_list.php", "pid", "1").contains("wid")); // the fresh server's first list
		myneed_gifts mine = tap(index, R.id.gridview, 0, myneed_gifts.class).get();
		waitRows(mine, R.id.listview, 1);
		assertEquals("毕业礼物", text(row(mine, R.id.listview, 0), R.id.textView_name));
		Modify_gifts gift = tap(mine, R.id.listview, 0, Modify_gifts.class).get();
		waitRows(gift, R.id.listview_modify_state, 2);
		assertEquals("台灯", text(row(gift, R.id.listview_modify_state, 1), R.id.modify_text_pm));
	}

	/** PreviewActivity: when the items are refused, 发布 shows 发布失败！！ and shares nothing. */
	@Test
	public void olderPreviewShowsAFailedItemUpload() throws Exception {
		PreviewActivity preview = launch(PreviewActivity.class, "pm", "毕业礼物", "time", "2030-6-1 ",
				"m_itemlist_jsonString", "[{\"pm\":\"书\",\"num\":\"2\"}]").get();
		failing("addwishlistitem.php");
		assertEquals("发布失败！！", toastOf(preview.findViewById(R.id.preview_addsave_btn)));
	}

	private static void press(AddAriticleActivity a, int i, int button) {
		row(a, R.id.listview, i).findViewById(button).performClick();
	}

	/** 添加 adds item rows, and a row's +/− count up and down. */
	@Test
	public void itemRowEditorAddsRowsAndCounts() {
		AddAriticleActivity editor = launch(AddAriticleActivity.class).get();
		// The editor starts with one row.
		assertEquals(1, rows(editor, R.id.listview));
		editor.findViewById(R.id.btn_additem).performClick();
		editor.findViewById(R.id.btn_additem).performClick();
		assertEquals(3, rows(editor, R.id.listview));
		press(editor, 2, R.id.btn_add);
		press(editor, 2, R.id.btn_add);
		press(editor, 2, R.id.btn_delete);
		// Counts start at 0; two + and one − on row 2 give 1.
		assertEquals("1", text(row(editor, R.id.listview, 2), R.id.tv_show));
	}

	/** New rows show their names, not "null"; − and + change only the count of the row pressed, each row its own. */
	@Test
	public void itemRowsShowNamesAndCountOnTheirOwnRow() {
		AddAriticleActivity editor = launch(AddAriticleActivity.class).get();
		editor.findViewById(R.id.btn_additem).performClick();
		assertEquals("张三", text(row(editor, R.id.listview, 0), R.id.edit));
		assertEquals("找刘", text(row(editor, R.id.listview, 1), R.id.edit));
		press(editor, 0, R.id.btn_add);
		press(editor, 0, R.id.btn_add);
		press(editor, 1, R.id.btn_add);
		assertEquals("2", text(row(editor, R.id.listview, 0), R.id.tv_show));
		assertEquals("1", text(row(editor, R.id.listview, 1), R.id.tv_show));
		press(editor, 1, R.id.btn_delete);
		// Row 1's single + and − bring it back to 0 while row 0 keeps 2.
		assertEquals("0", text(row(editor, R.id.listview, 1), R.id.tv_show));
		assertEquals("2", text(row(editor, R.id.listview, 0), R.id.tv_show));
		assertEquals("张三", text(row(editor, R.id.listview, 0), R.id.edit));
		assertEquals("找刘", text(row(editor, R.id.listview, 1), R.id.edit));
	}

	/** Scrolling a long list down and back leaves the first row its own name. */
	@Test
	public void scrollingKeepsEachRowsName() {
		AddAriticleActivity editor = launch(AddAriticleActivity.class).get();
		for (int i = 0; i < 12; i++)
			editor.findViewById(R.id.btn_additem).performClick();
		row(editor, R.id.listview, 0);
		swipeUp(editor, R.id.listview);
		assertEquals("张三", text(row(editor, R.id.listview, 0), R.id.edit));
	}

	/** localdb.getInstance().open() creates the six tables; close() closes the database. */
	@Test
	public void localDatabaseCreatesItsSixTables() {
		localdb db = localdb.getInstance();
		db.setContext(RuntimeEnvironment.getApplication());
		SQLiteDatabase sql = db.open();
		List<String> tables = new ArrayList<>();
		// Only tables named like user% are listed, sorted by name.
		try (Cursor c = sql.rawQuery("select name from sqlite_master where type='table' and name like 'user%' order by name", null)) {
			while (c.moveToNext())
				tables.add(c.getString(0));
		}
		// users sorts last because '_' comes before 's'.
		assertEquals("[user_friend, user_presend, user_send, user_state, user_xq, users]", tables.toString());
		db.close();
		// close() must close the very handle open() returned.
		assertFalse(sql.isOpen());
	}
}
