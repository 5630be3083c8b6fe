package com.leo.reproductor;

/** Shared Xplay corner radius roles. */
final class XplayShapes {
    /**
     * Corner radii in dp, passed through dp() before use.
     */
    static final int CARD = 16, DIALOG = 24, PILL = 28;
}
