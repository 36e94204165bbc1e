/*
 * Column names of the users table; localdb makes id an autoincrement integer primary key and the
 * rest text.
 */
package bbl.db;

public interface users_fieldnames {

	static final String USERS_ID  = "id";
	static final String USERS_QQ  = "qq";
	static final String USERS_WQ  = "wq";
	static final String USERS_MAIL  = "mail";
	static final String USERS_PWD  = "pwd";
	static final String USERS_MOBILE  = "mobile";
	static final String USERS_NAME = "name";
}
