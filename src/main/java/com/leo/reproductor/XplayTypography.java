package com.leo.reproductor;

/** Shared Xplay text-size roles in sp. */
final class XplayTypography {
    /**
     * Sizes in sp, so setTextSize also follows the user's font scale.
     */
    static final int TITLE = 24, SECTION = 18, BODY = 15, CAPTION = 12;
}
