package com.leo.reproductor;

/** Shared Xplay density independent spacing roles. */
final class XplaySpacing {
    /**
     * Spacing in dp, scaled by display density where used, e.g. LG 16 gives 32 px at density 2.
     */
    static final int XS = 4, SM = 8, MD = 12, LG = 16, XL = 24;
}
