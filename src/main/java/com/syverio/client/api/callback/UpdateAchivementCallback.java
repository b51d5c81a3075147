/*
 * Declares no methods, so any class can implement this callback type.
 */
package com.syverio.client.api.callback;

public interface UpdateAchivementCallback {
}
