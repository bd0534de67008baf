package com.common.android.moregame.moregameanimation;

/**
 * How the more-games dialog comes in.
 */
public enum MoreGameAnimation {
    /**
     * MoreGames compares against ordinal(), so reordering the values changes which int means
     * bounce.
     */
    MGAT_BOUNCE
}
