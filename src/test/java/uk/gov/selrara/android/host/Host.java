/*
 * Keeps one replacement server per JVM. Each Robolectric sandbox loads this class afresh, so the
 * running server is stored in the system properties under SERVER. startServer starts a server only
 * when none is stored. stopServer removes the stored server and calls its stop method.
 */
package uk.gov.selrara.android.host;

import java.io.IOException;

import uk.gov.selrara.server.ReplacementServer;

/**
 * The test host's part: the replacement web server, started once and stopped on demand. Each Robolectric sandbox
 * loads this class anew, so the running server is kept in the JVM-wide system properties.
 */
public final class Host {

	private static final String SERVER = "uk.gov.selrara.server";

	private Host() {
	}

	public static synchronized void startServer() throws IOException {
		if (!System.getProperties().containsKey(SERVER)) {
			System.getProperties().put(SERVER, ReplacementServer.start());
		}
	}

	public static synchronized void stopServer() {
		// Removing the entry first means a second stop call finds nothing and does nothing.
		Object server = System.getProperties().remove(SERVER);
		if (server != null) {
			try {
				// The object may come from another sandbox's class loader, so stop is called by
				// reflection rather than through a cast.
				server.getClass().getMethod("stop").invoke(server);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
