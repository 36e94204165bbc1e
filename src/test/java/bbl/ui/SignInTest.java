package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;

import bbl.ui.wxapi.WXEntryActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Sign-in tests: QQ and WeChat login, the 雄宝 name dialog, the home screen and signing out.
 */
public class SignInTest extends AppTest {

	/** QQ sign-in from the launcher reaches IndexPage, whose title shows the chosen name. */
	@Test
	public void qqSignInReachesIndexPageWithTheChosenName() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		assertEquals("阿丽", text(index, R.id.result));
		// Login type 1 is QQ.
		assertEquals(1, Login.Getlogintype());
	}

	/** WeChat sign-in comes back through WXEntryActivity and opens IndexPage as login type 2. */
	@Test
	public void weChatSignInReachesIndexPage() {
		IndexPage index = signInWX("wx-bob", "阿宝");
		assertEquals("阿宝", text(index, R.id.result));
		assertEquals(2, Login.Getlogintype());
	}

	/** The picked name is shown, and getxbname finds it at the next sign-in without the dialog. */
	@Test
	public void pickedNameIsFoundAgainAtTheNextSignIn() {
		signInNamed("qq-carl", "卡尔");
		// QQ gives another nickname this time; the saved name must still be shown.
		IndexPage again = signInQQ("qq-carl", "QQcarl");
		waitUntil(() -> "卡尔".equals(text(again, R.id.result)));
	}

	/** The name dialog ignores an empty name and answers a taken one with 名称重复，请重新输入 beside the name, also when saved again. */
	@Test
	public void nameDialogRefusesEmptyAndTakenNames() {
		// The first user takes 大雄 so the second finds it taken.
		otherUser("qq-first", "大雄");
		IndexPage index = signInQQ("qq-second", "二号");
		Dialog d = nameDialog();
		EditText name = d.findViewById(R.id.edit_username);
		d.findViewById(R.id.btn_saveusername).performClick();
		settle();
		// Saving an empty name neither closes the dialog nor shows an error.
		assertTrue(d.isShowing());
		name.setText("大雄");
		d.findViewById(R.id.btn_saveusername).performClick();
		waitUntil(() -> "名称重复，请重新输入".equals(String.valueOf(name.getError())));
		// A second save of the taken name must also keep the dialog and the text typed.
		d.findViewById(R.id.btn_saveusername).performClick();
		settle();
		assertTrue(d.isShowing());
		assertEquals("大雄", name.getText().toString());
		assertEquals("二号", text(index, R.id.result));
	}

	/** A name that savexbname fails to save keeps the dialog open with the name typed, and 失败，网络错误！. */
	@Test
	public void nameDialogStaysWhenTheSaveFails() throws Exception {
		IndexPage index = signInQQ("qq-new", "新人");
		Dialog d = nameDialog();
		failing("savexbname.php");
		EditText name = d.findViewById(R.id.edit_username);
		name.setText("新名");
		d.findViewById(R.id.btn_saveusername).performClick();
		waitUntil(() -> "失败，网络错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		assertEquals("新名", name.getText().toString());
		assertEquals("新人", text(index, R.id.result));
	}

	/** The grid and top button open their screens, the invite share runs once per install,
	 *  and 注销帐号 goes back to the launcher while updateLogout records the time. */
	@Test
	public void homeOpensItsScreensSharesOnceAndSignsOut() {
		// Removing the share flag makes this sign-in count as the first on the install, so the
		// invite share runs.
		RuntimeEnvironment.getApplication().getSharedPreferences(Login.USER_LOGIN_TAG, Activity.MODE_PRIVATE)
				.edit().remove(Login.LOGIN_PROMPT_SHARE).commit();
		IndexPage index = signInWX("wx-home", "小家");
		// The first screen opened is the WeChat share.
		assertEquals(WXEntryActivity.class.getName(), opened(index));
		GridView grid = index.findViewById(R.id.gridview);
		String[] labels = { "发布", "广场", "好友", "我的" };
		Class<?>[] screens = { myneed_gifts.class, WishwallActivity.class, friend_list.class, Mysendfriend_list.class };
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], text(row(grid, i), R.id.setting_text));
			tap(grid, i);
			assertEquals(screens[i].getName(), opened(index));
		}
		index.findViewById(R.id.indexPage_setting_btn).performClick();
		assertEquals(addmygift.class.getName(), opened(index));

		int id = Login.Getloginid();
		index.findViewById(R.id.back_btn).performClick();
		assertEquals("注销帐号", text(row(popup(), 0), R.id.textView));
		tap(popup(), 0);
		assertEquals(StartoverActivity.class.getName(), opened(index));
		// The logout time is awaited only after the pause is delivered.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(index);
		waitUntil(() -> !logoutTime(id).isEmpty());

		// A null name means no name dialog is expected; the saved name is found.
		IndexPage again = signInWX("wx-home", null);
		waitUntil(() -> "小家".equals(text(again, R.id.result)));
		// The share flag is set now, so no share starts again.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** The time updateLogout.php stored for user id ("" when none). */
	private String logoutTime(int id) {
		try {
			// The logout time is read from the server's private users map by reflection, holding
			// the server's lock.
			Field users = BackendServer.class.getDeclaredField("users");
			users.setAccessible(true);
			synchronized (server) {
				Object u = ((Map<?, ?>) users.get(server)).get(id);
				Field t = u.getClass().getDeclaredField("logoutTime");
				t.setAccessible(true);
				return (String) t.get(u);
			}
		} catch (ReflectiveOperationException e) {
			// Reflection errors fail the test as an assertion.
			throw new AssertionError(e);
		}
	}
}
