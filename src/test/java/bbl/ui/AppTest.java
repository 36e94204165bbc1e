package bbl.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BackendServer;

/**
 * Base of the tests: a fresh replacement server on a free loopback port for every test, and the
 * steps a person takes (sign in from the launcher, tap, type, follow the screen that opens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("xb.host", "http://127.0.0.1:" + server.port() + "/");
		Login.Clear();
		RuntimeEnvironment.getApplication().getSharedPreferences(Login.USER_LOGIN_TAG, Activity.MODE_PRIVATE)
				.edit().putString(Login.LOGIN_PROMPT_SHARE, "OK").commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, while the app's worker threads run. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets worker threads that need no visible result finish, then runs what they posted. */
	protected static void settle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts form fields (name, value, ...) to the replacement server, as another user's phone would. */
	protected String post(String endpoint, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Login.GetHost() + endpoint).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Signs a user up on the server directly and returns the id: another user's phone. */
	protected int otherUser(String openid, String uname) throws Exception {
		int id = Integer.parseInt(post("login.php", "openid", openid, "imgurl", "").replaceAll("\\D", ""));
		post("savexbname.php", "openid", openid, "uname", uname, "id", String.valueOf(id));
		return id;
	}

	/** The activity that the given one started last, created and shown. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return start(type, intent);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Starts the launcher and signs in with QQ as openid; returns IndexPage once its title shows. */
	protected IndexPage signInQQ(String openid, String nickname) {
		System.setProperty("qq.openid", openid);
		System.setProperty("qq.nickname", nickname);
		StartoverActivity start = Robolectric.buildActivity(StartoverActivity.class).setup().get();
		start.findViewById(R.id.QQLogin).performClick();
		waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
		return follow(start, IndexPage.class);
	}

	/** Signs in with QQ and picks the 雄宝 name uname in the first-sign-in dialog. */
	protected IndexPage signInNamed(String openid, String uname) {
		IndexPage index = signInQQ(openid, "QQ" + openid);
		waitUntil(() -> index.findViewById(R.id.result) != null && (uname.equals(text(index, R.id.result))
				|| org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
		if (!uname.equals(text(index, R.id.result))) {
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.edit_username)).setText(uname);
			dialog.findViewById(R.id.btn_saveusername).performClick();
			waitUntil(() -> uname.equals(text(index, R.id.result)));
		}
		return index;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
