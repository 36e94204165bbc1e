/*
 * Holder with fields id, pid, pm, rs, tm and pos alongside the user_xq columns; no field holds the
 * state column.
 */
package bbl.db;

public class xqnode {
	private Integer id;
	/**
	 * A primitive long, so it reads 0 when never set, while id is an Integer and reads null.
	 */
	private long pid;
	private String pm;
	private String rs;
	private String tm;
	private String pos;

	public Integer getid() {
		return this.id;
	}

	public void setid(Integer id) {
		this.id = id;
	}

	public long getpid() {
		return this.pid;
	}

	public void setpid(long value) {
		this.pid = value;

	}

	public String getpm() {
		return this.pm;
	}

	public void setpm(String value) {
		this.pm = value;

	}

	public String getrs() {
		return this.rs;
	}

	public void setrs(String value) {
		this.rs = value;

	}

	public String gettm() {
		return this.tm;
	}

	public void settm(String value) {
		this.tm = value;

	}

	public String getpos() {
		return this.pos;
	}

	public void setpos(String value) {
		this.pos = value;

	}

}
