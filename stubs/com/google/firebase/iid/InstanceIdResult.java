/* Stand-in for Firebase's InstanceIdResult: what FirebaseInstanceId.getInstanceId answers. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
