package bbl.ui;

/**
 * The signed-in user's session, kept in static fields for every screen. StartoverActivity fills it
 * after a QQ or WeChat sign-in and empties it again on logout.
 */
public class Login {
	public static final String QQ_APPID = "1100000000";
	public static final String WEIXIN_APP_ID = "wx0000000000000000";
	public static final String XBDOWNLOADURL = "http://xb.example/download.html";

	// SharedPreferences file and the keys of its one-time prompts.
	public static final String USER_LOGIN_TAG = "xb_login";
	public static final String LOGIN_PROMPT_SHARE = "prompt_share";
	public static final String LOGIN_PROMPT_FIRST = "prompt_first";

	/**
	 * 0 means nobody is signed in; Clear puts it back, and dologin treats an id of 0 or less as a
	 * failed sign-in.
	 */
	private static int m_loginid = 0;
	private static int m_logintype = 0; // 1 QQ, 2 WeChat
	private static String m_nickname = "";
	private static String m_qqimgurl = "";
	private static String m_helpname = "";
	private static Boolean m_canshareQzone = false;
	private static int m_enter_wishlist = 0;
	private static int m_enter_walllist = 0;
	private static int m_enter_historylist = 0;
	private static int m_enter_friendlist = 0;
	private static int m_scrwidth = 0;
	private static int m_scrheight = 0;

	/** The backend's address, with a trailing slash; the system property xb.host overrides it. */
	public static String GetHost() {
		return System.getProperty("xb.host", "http://127.0.0.1:8080/");
	}

	/** Fills the session after a sign-in; an avatar url of null is kept as "". */
	public static void SetLogin(int id, int type, String nickname, String imgurl) {
		m_loginid = id;
		m_logintype = type;
		m_nickname = nickname == null ? "" : nickname;
		m_qqimgurl = imgurl == null ? "" : imgurl;
		// Set on every sign-in and reset only by Clear.
		m_canshareQzone = true;
	}

	/** Empties the session on logout. */
	public static void Clear() {
		m_loginid = 0;
		m_logintype = 0;
		m_nickname = "";
		m_qqimgurl = "";
		m_helpname = "";
		m_canshareQzone = false;
		// The screen width and height are not touched; they outlive a logout.
		m_enter_wishlist = m_enter_walllist = m_enter_historylist = m_enter_friendlist = 0;
	}

	public static int Getloginid() {
		return m_loginid;
	}

	public static int Getlogintype() {
		return m_logintype;
	}

	public static String Getnickname() {
		return m_nickname;
	}

	public static void Setnickname(String nickname) {
		m_nickname = nickname;
	}

	public static String Getqqimgurl() {
		return m_qqimgurl;
	}

	public static String GetXbImgurl() {
		return GetHost() + "bbl_logo.png";
	}

	public static String GetHelpName() {
		return m_helpname;
	}

	public static void SetHelpName(String name) {
		m_helpname = name;
	}

	/** True once the wish-list screen was entered in this session. */
	public static Boolean GetEntrywishlist() {
		// Only the value 1 counts; any other number set through SetEnter_wishlist reads as false.
		return m_enter_wishlist == 1;
	}

	/** True once a QQ or WeChat sign-in succeeded. */
	public static Boolean GetCanshareＱzone() {
		return m_canshareQzone;
	}

	public static void SetEnter_wishlist(int n) {
		m_enter_wishlist = n;
	}

	public static void SetEnter_walllist(int n) {
		m_enter_walllist = n;
	}

	public static void SetEnter_historylist(int n) {
		m_enter_historylist = n;
	}

	public static void SetEnter_friendlist(int n) {
		m_enter_friendlist = n;
	}

	public static void SetSCRWH(int width, int height) {
		m_scrwidth = width;
		m_scrheight = height;
	}
}
