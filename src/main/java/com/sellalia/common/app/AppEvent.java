/*
 * Declares an empty interface with no methods or contract.
 */
package com.sellalia.common.app;

public interface
AppEvent {
}
