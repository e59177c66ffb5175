// Stand-in for Firebase Performance's OkHttp wrapper (com.google.firebase:firebase-perf), which
// needs a Firebase project's credentials: it hands the call on to OkHttp unchanged.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class FirebasePerfOkHttpClient {
	private FirebasePerfOkHttpClient() {
	}

	public static Response execute(Call call) throws IOException {
		return call.execute();
	}
}
