/*
 * Card and sheet elevation levels as plain integer constants.
 */
package com.leo.reproductor;

final class XplayElevation {
	static final int CARD = 2;
	static final int SHEET = 8;
}
