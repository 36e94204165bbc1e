/*
 * Column names pid and fid of the user_presend table in localdb.
 */
package bbl.db;

public interface user_presend_field {
	static final String USER_PRESEND_PID = "pid";
	static final String USER_PRESEND_FID = "fid";

}
