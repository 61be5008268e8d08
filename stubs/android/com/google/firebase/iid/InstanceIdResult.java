/*
 * Stand-in for Firebase's instance id result (Google's services are not to be had here).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
