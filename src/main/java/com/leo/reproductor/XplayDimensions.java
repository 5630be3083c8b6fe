/*
 * Touch, artwork and search sizes as plain integer constants.
 */
package com.leo.reproductor;

final class XplayDimensions {
	static final int TOUCH = 48;
	static final int ARTWORK = 56;
	static final int SEARCH = 52;
}
