/* Stand-in for IconicDroid's FontAwesomeIcon (not served by any reachable registry): the icons the app draws, each with a glyph that the system fonts hold. */
package com.atermenji.android.iconicdroid.icon;

public enum FontAwesomeIcon {
	BOOKMARK('\u2605'), BOOKMARK_EMPTY('\u2606'), EYE_OPEN('\u25c9'), EYE_CLOSE('\u25cc');

	private final char glyph;

	FontAwesomeIcon(char glyph) {
		this.glyph = glyph;
	}

	public char getGlyph() {
		return glyph;
	}
}
