// Stand-in for Firebase Performance's URLConnection wrapper (com.google.firebase:firebase-perf),
// which needs a Firebase project's credentials: it hands the calls on to URL/URLConnection unchanged.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FirebasePerfUrlConnection {
	private FirebasePerfUrlConnection() {
	}

	public static InputStream openStream(URL url) throws IOException {
		return url.openStream();
	}

	public static Object instrument(Object connection) throws IOException {
		return connection;
	}
}
