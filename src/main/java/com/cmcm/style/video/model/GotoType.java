package com.cmcm.style.video.model;

/**
 * Where the locker goes when the style is tapped.
 */
public final class GotoType {
    /**
     * A tap on the style takes the locker to weather.
     */
    public static final int GOTO_WEATHER = 1;
}
