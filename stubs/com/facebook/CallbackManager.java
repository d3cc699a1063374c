/*
 * Stand-in for the Facebook SDK's CallbackManager: what logins and dialogs register their result
 * callbacks on (see internal.CallbackManagerImpl).
 */
package com.facebook;

public interface CallbackManager {
}
