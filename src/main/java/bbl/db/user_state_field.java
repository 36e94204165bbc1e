/*
 * Column names of the user_state table; localdb types login and logout as timestamp, and x and y
 * as float.
 */
package bbl.db;

public interface user_state_field {


	static final String USER_STATE_ID  = "id";
	static final String USER_STATE_LOGIN  = "login";
	static final String USER_STATE_LOGOUT  = "logout";
	static final String USER_STATE_CELLID  = "cellid";
	static final String USER_STATE_X  = "x";
	static final String USER_STATE_Y  = "y";
}
