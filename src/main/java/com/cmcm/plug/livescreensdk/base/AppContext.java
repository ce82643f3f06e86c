/*
 * Keeps one process-wide AppContext, built through LazyValue, and stores the Android Context
 * handed to attach so currentContext can return it later.
 */
package com.cmcm.plug.livescreensdk.base;

import android.content.Context;

import com.cmcm.plug.livescreensdk.core.Sdk;
import com.cmcm.plug.livescreensdk.util.LazyValue;

/**
 * 应用上下文,全局保存
 *
 */
public final class AppContext extends BaseSdk {

    private static final Object lock = new Object();

    private static LazyValue<AppContext> instanceHolder = new LazyValue<AppContext>() {
        @Override
        protected AppContext create() {
            return new AppContext();
        }
    };

    public static Sdk attach(Context context) {
        AppContext app = instanceHolder.get();
        // If LazyValue.get yields null, no context is stored and attach returns null.
        if (app != null) {
            app.setContext(context);
        }
        return app;
    }

    public static Context currentContext() {
        return instanceHolder.get().getContext();
    }


}
