/*
 * Names of the six SQLite tables that localdb creates in onCreate and drops in onUpgrade.
 */
package bbl.db;

public interface tablenames {
	static final String USERS_TABLE = "users";
	static final String USERS_STATE_TABLE = "user_state";
	static final String USERS_FRIEND_TABLE = "user_friend";
	static final String USERS_XQ_TABLE = "user_xq";
	static final String USERS_PRESEND_TABLE = "user_presend";
	static final String USERS_SEND_TABLE = "user_send";
	
}
