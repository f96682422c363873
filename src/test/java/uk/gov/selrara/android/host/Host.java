package uk.gov.selrara.android.host;

import java.io.IOException;

import uk.gov.selrara.server.ReplacementServer;

/** The test host's part: the replacement web server, started once and stopped on demand. */
public final class Host {

	private static ReplacementServer server;

	private Host() {
	}

	public static synchronized void startServer() throws IOException {
		if (server == null) {
			server = ReplacementServer.start();
		}
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
