package com.cmcm.style.video.model;

import android.os.Bundle;

/**
 * A widget of the style that the locker keeps up to date.
 */
public interface IBaseWidget {
    void onInitialize();

    void onRecycle();

    /**
     * Each update brings one bundle of keyed values, such as key.date.settime.
     */
    void onUpdate(Bundle values);
}
