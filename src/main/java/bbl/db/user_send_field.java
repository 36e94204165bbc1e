/*
 * Package-private column names of the user_send table, used by localdb.
 */
package bbl.db;

interface user_send_field {
	static final String USER_SEND_PID = "pid";
	static final String USER_SEND_FID = "fid";

}
