/*
 * Column names of the user_xq table; localdb makes pid its autoincrement primary key and time a
 * date column.
 */
package bbl.db;

public interface user_xq_field {


	static final String USER_XQ_ID  = "id";
	static final String USER_XQ_PID  = "pid";
	static final String USER_XQ_PM  = "pm";
	static final String USER_XQ_RS = "rs";
	static final String USER_XQ_TIME = "time";
	static final String USER_XQ_POS = "pos";
	static final String USER_XQ_STATE = "state";
}
