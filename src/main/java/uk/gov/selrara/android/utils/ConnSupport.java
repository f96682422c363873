/*
 * Probes a URL over HTTP off the main thread and reports the outcome to a Handler as a message
 * whose what is NETWORK_AVAILABLE or NETWORK_UNAVAILABLE. Every failure, including a malformed or
 * non-HTTP URL, maps to unavailable instead of throwing.
 */
package uk.gov.selrara.android.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;

/**
 * Network reachability checks.
 */
public final class ConnSupport {

	/** Message.what sent when the server answered. */
	public static final int NETWORK_AVAILABLE = 1;
	/** Message.what sent when it could not be reached. */
	public static final int NETWORK_UNAVAILABLE = 0;

	private ConnSupport() {
	}

	/**
	 * Requests the URL on a background thread and sends the handler an empty message:
	 * NETWORK_AVAILABLE when the server answers with a 2xx or 3xx status within the timeout,
	 * NETWORK_UNAVAILABLE otherwise.
	 */
	public static void isNetworkAvailable(final Handler handler, final int timeoutMillis, final String url) {
		// Each call gets a new thread because getResponseCode blocks for up to the connect and
		// read timeouts. The message is handled on the handler's own looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(isReachable(url, timeoutMillis) ? NETWORK_AVAILABLE : NETWORK_UNAVAILABLE);
			}
		}, "ConnSupport").start();
	}

	private static boolean isReachable(String url, int timeoutMillis) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setUseCaches(false);
			int status = conn.getResponseCode();
			QLog.d("Probe " + url + " answered " + status);
			// Redirect and success codes count as reachable. For example, 200 or 301 gives true,
			// while 404 or 500 gives false.
			return status >= 200 && status < 400;
		} catch (IOException e) {
			QLog.w("Probe failed: " + url, e);
			return false;
		} catch (RuntimeException e) {
			// not an http(s) URL
			QLog.w("Probe failed: " + url, e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
