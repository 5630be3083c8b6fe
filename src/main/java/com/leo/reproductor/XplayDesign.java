/*
 * Shared spacing, touch-target, card, search-bar and dialog-corner sizes as plain integers; the
 * private constructor prevents instances.
 */
package com.leo.reproductor;

final class XplayDesign {
	/** Espaciado compartido. */
	static final int SPACE_XS = 4;
	static final int SPACE_SM = 8;
	static final int SPACE_MD = 12;
	static final int SPACE_LG = 16;
	static final int SPACE_XL = 24;

	/** Areas tactiles y jerarquia visual reutilizables. */
	static final int TOUCH_TARGET = 48;
	static final int CARD_RADIUS = 12;
	static final int SEARCH_HEIGHT = 52;
	static final int DIALOG_RADIUS = 22;

	private XplayDesign() { }
}
