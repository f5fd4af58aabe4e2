/*
 * Mutable pair of ints, _vL and _position, set together by the constructor and changed
 * independently through setters.
 */
package com.bm.nfccitycard.tools;

public class LPositon {

	private int _vL;

	private int _position;

	public LPositon(int vL, int position) {
		this._vL = vL;
		this._position = position;
	}

	public int get_vL() {
		return _vL;
	}

	public void set_vL(int _vL) {
		this._vL = _vL;
	}

	public int get_position() {
		return _position;
	}

	public void set_position(int _position) {
		this._position = _position;
	}

}
