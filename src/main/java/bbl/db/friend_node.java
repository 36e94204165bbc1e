/*
 * Holder whose fields mirror the user_friend columns (id, fid, state, memo); id defaults to 0 and
 * the other fields stay null until set.
 */
package bbl.db;

public class friend_node {
	private Integer id = 0;
	private Integer fid;
	private Integer state;
	private String memo;

	public Integer getid() {
		return this.id;
	}

	public void setid(Integer id) {
		this.id = id;
	}

	public Integer getfid() {
		return this.fid;
	}

	public void setfid(Integer value) {
		this.fid = value;

	}

	public Integer getstate() {
		return this.state;
	}

	public void setstate(Integer value) {
		this.state = value;

	}

	public String getmemo() {
		return this.memo;
	}

	public void setmemo(String value) {
		this.memo = value;

	}
}
