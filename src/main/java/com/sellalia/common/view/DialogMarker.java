/*
 * Declares an empty marker interface; implementing it adds no methods.
 */
package com.sellalia.common.view;

public interface DialogMarker {
}
