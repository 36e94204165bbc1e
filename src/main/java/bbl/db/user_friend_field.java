/*
 * Column names of the user_friend table, used by localdb's create statement.
 */
package bbl.db;

public interface user_friend_field {

	static final String USER_FRIEND_ID  = "id";
	static final String USER_FRIEND_FID = "fid";
	static final String USER_FRIEND_STATE = "state";
	static final String USER_FRIEND_MEMO = "memo";
}
