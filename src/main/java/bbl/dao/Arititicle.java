/*
 * Plain value holder pairing two strings, arit and num, with getters, setters, a constructor that
 * sets both and an empty one.
 */
package bbl.dao;

public class Arititicle {
	private   String arit;
	private   String num;
	public String getArit() {
		return arit;
	}
	public void setArit(String arit) {
		this.arit = arit;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public Arititicle(String arit, String num) {
		super();
		this.arit = arit;
		this.num = num;
	}

	public Arititicle() {
		super();
	}
	
	
}
