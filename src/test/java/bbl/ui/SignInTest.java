package bbl.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignInTest extends AppTest {

	@Test
	public void qqSignInReachesIndexPageWithTheChosenName() {
		IndexPage index = signInNamed("qq-alice", "阿丽");
		assertEquals("阿丽", text(index, R.id.result));
		assertEquals(1, Login.Getlogintype());
	}
}
