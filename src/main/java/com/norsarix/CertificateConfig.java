package com.norsarix;

import android.graphics.Typeface;
import android.renderscript.RenderScript;

/**
 * App configuration: certificate folders, analyser reply timeouts, flags, and the shared
 * typefaces and RenderScript once set up. Every field is static; INSTANCE lets the same fields be
 * read through an instance as well.
 */
public final class CertificateConfig {
	public static final CertificateConfig INSTANCE = new CertificateConfig();

	/** Set once the shared typefaces are loaded; until then the views keep their own typeface. */
	public static boolean initialized;
	public static Typeface boldTypeface;
	public static Typeface italicTypeface;

	/** Null when RenderScript is not available; the blur then falls back. */
	public static RenderScript renderScript;

	/** Offers the "Make shortcut" item for bonded analysers when pin shortcuts are supported. */
	public static boolean certCheckEnabled = true;
	/** Limits a log download to 2 entries. */
	public static boolean debugMode = false;

	/** Waiting time in ms for the analyser's identity reply (cr1). */
	public static Integer connectTimeoutMs = 2000;
	/** Waiting time in ms for the analyser's sensor reply (cr4). */
	public static Integer readTimeoutMs = 4000;

	// Folders under the app's files directory
	public static String debugKacsPath = "kacs_debug";
	public static String franceCertDirectory = "cert_templates_fr";
	public static String ukCertDirectory = "cert_templates_uk";
	public static String ukCertDataPath = "cert_data";

	/** The certificate and KAC download server the code names. */
	public static final String DEFAULT_DOWNLOAD_SERVER = "https://downloads.example";
	/** The server downloads are fetched from; a run or test points it at another host (e.g. http://127.0.0.1:8080). */
	public static String downloadServer = DEFAULT_DOWNLOAD_SERVER;

	/** Moves a url on the code's download server to downloadServer; other urls are returned as they are. */
	public static String onDownloadServer(String url) {
		if (url != null && url.startsWith(DEFAULT_DOWNLOAD_SERVER + "/")) {
			return downloadServer + url.substring(DEFAULT_DOWNLOAD_SERVER.length());
		}
		return url;
	}

	private CertificateConfig() {
	}
}
