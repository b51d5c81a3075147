/*
 * Declares a callback interface with no methods at all to implement.
 */
package com.syverio.client.api.callback;

public interface RequestChallengeCallback {
}
