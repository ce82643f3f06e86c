/*
 * Abstract base for Sdk implementations that holds the Android Context and fields for a component,
 * module, config, provider, logger and callback, each starting as null.
 */
package com.cmcm.plug.livescreensdk.base;

import android.content.Context;

import com.cmcm.plug.livescreensdk.core.Callback;
import com.cmcm.plug.livescreensdk.core.Component;
import com.cmcm.plug.livescreensdk.core.Config;
import com.cmcm.plug.livescreensdk.core.Logger;
import com.cmcm.plug.livescreensdk.core.Module;
import com.cmcm.plug.livescreensdk.core.Provider;
import com.cmcm.plug.livescreensdk.core.Sdk;

public abstract class BaseSdk implements Sdk {
    protected Context context = null;

    protected Component component = null;
    protected Module module = null;
    protected Config config = null;

    protected Provider provider = null;
    protected Logger logger = null;
    protected Callback callback = null;

    /**
     * setContext and getContext lock the same instance, so a context written on one thread is seen
     * by a reader on another.
     */
    protected synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized Context getContext() {
        return context;
    }
}
