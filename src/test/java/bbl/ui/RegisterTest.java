package bbl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

	/** Opens Register from the launcher, fills its fields (name, QQ, WeChat, mail, password, confirmation) and submits. */
	private Register submit(String... fields) {
		StartoverActivity start = launch(StartoverActivity.class).get();
		start.findViewById(R.id.loginRegister).performClick();
		Register reg = follow(start, Register.class);
		int[] ids = { R.id.username, R.id.registerqq, R.id.registerwq, R.id.registermail, R.id.registerPassword,
				R.id.registerPasswordConfirm };
		for (int i = 0; i < fields.length; i++)
			((EditText) reg.findViewById(ids[i])).setText(fields[i]);
		reg.findViewById(R.id.registerSubmit).performClick();
		return reg;
	}

	/** A filled form is saved by adduser, answered 完成！, and Register closes. */
	@Test
	public void registerFromTheLauncher() {
		Register reg = submit("bob", "12345", "", "", "pw", "pw");
		waitUntil(reg::isFinishing);
		assertEquals("完成！", ShadowToast.getTextOfLatestToast());
	}

	/** Each validation message: empty name, no QQ/WeChat/mail, empty password, then a mismatched confirmation. */
	@Test
	public void registerValidationMessages() {
		submit();
		// All failed rules are shown at once, one per line.
		assertEquals("用户名不能为空\nQQ、微信、邮箱至少填写一项\n密码不能为空", ShadowToast.getTextOfLatestToast());
		// A mail alone meets the QQ/WeChat/mail rule, so only the differing passwords are refused.
		Register reg = submit("bob", "", "", "b@x.cn", "pw", "pv");
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		// Pending work is run so a wrongful close would already show.
		settle();
		assertFalse(reg.isFinishing());
	}

	/** adduser refusing a name that another phone registered answers 失败！网络错误。 and keeps the form. */
	@Test
	public void registerTakenNameFails() {
		// Another phone takes the name bob first.
		post("adduser.php", "name", "bob", "qq", "1", "wq", "", "mail", "", "pwd", "x");
		Register reg = submit("bob", "", "wx9", "", "pw", "pw");
		waitUntil(() -> "失败！网络错误。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
	}
}
