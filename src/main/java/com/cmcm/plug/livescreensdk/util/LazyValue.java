/*
 * Holds a value built by create() on the first get(); later calls return the same value while
 * locking on this object.
 */
package com.cmcm.plug.livescreensdk.util;

public abstract class LazyValue<T> {

    protected abstract T create();

    private T value;

    public final T get() {
        synchronized (this) {
            // A null result from create() is not remembered, so create() runs again on the next
            // get().
            if (value == null) {
                value = create();
            }
            return value;
        }
    }

}
