/*
 * Receives download progress: bytes written so far and the expected total.
 */
package com.welnemex.crm.util;

public interface NetworkUtilCallback {

	void onProgress(int position, int total);
}
