/*
 * Declares no methods; AppContext.attach returns its instance as this type.
 */
package com.cmcm.plug.livescreensdk.core;

public interface Sdk {

}
