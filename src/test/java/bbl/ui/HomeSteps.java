package bbl.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import bbl.ui.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the sign-in, register and publish tests. */
public abstract class HomeSteps extends AppTest {

	/** Starts the launcher and signs in with WeChat as openid; returns the IndexPage that opens. */
	protected IndexPage signInWX(String openid) {
		System.setProperty("wx.openid", openid);
		StartoverActivity start = Robolectric.buildActivity(StartoverActivity.class).setup().get();
		start.findViewById(R.id.WXLogin).performClick();
		follow(start, WXEntryActivity.class);
		waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
		return follow(start, IndexPage.class);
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
		waitUntil(() -> uname.equals(text(index, R.id.result)));
		return index;
	}

	/** Row i of a list or grid as its adapter draws it. */
	protected static View row(AdapterView<?> list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** Taps row i of a list or grid. */
	protected static void tap(AdapterView<?> list, int i) {
		list.performItemClick(row(list, i), i, i);
	}

	/** Waits until the list shows n rows. */
	protected static void rows(AdapterView<?> list, int n) {
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
	}

	/** Class name of the screen that a started last (taken off its queue). */
	protected static String opened(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i.getComponent().getClassName();
	}
}
