/*
 * Holder whose fields mirror the users table columns (id, qq, wq, mail, pwd, mobile, name), each
 * with a getter and a setter.
 */
package bbl.db;

public class usernode {
	/**
	 * Starts at 0 rather than null, so getId returns null only after setId(null); the string
	 * fields start as null.
	 */
	private Integer id = 0;
	private String qq;
	private String wq;
	private String mail;
	private String pwd;
	private String mobile;
	private String name;

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getname() {
		return this.name;
	}

	public void setname(String value) {
		this.name = value;

	}

	public String getqq() {
		return this.qq;
	}

	public void setqq(String value) {
		this.qq = value;

	}

	public String getwq() {
		return this.wq;
	}

	public void setwq(String value) {
		this.wq = value;

	}

	public String getmail() {
		return this.mail;
	}

	public void setmail(String value) {
		this.mail = value;

	}

	public String getpwd() {
		return this.pwd;
	}

	public void setpwd(String value) {
		this.pwd = value;

	}

	public String getmobile() {
		return this.mobile;
	}

	public void setmobile(String value) {
		this.mobile = value;

	}
}
