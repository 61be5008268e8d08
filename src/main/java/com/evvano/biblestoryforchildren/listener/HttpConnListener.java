/*
 * Callback contract delivering either a remote call's string result or its exception.
 */
package com.evvano.biblestoryforchildren.listener;

public interface HttpConnListener {

	void onRemoteCallComplete(String result, int totalrec);

	void onException(Exception e);
}
