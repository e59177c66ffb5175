// Stand-in for the download server the code names (CertificateConfig.DEFAULT_DOWNLOAD_SERVER: the
// certificate template lists, the template files and the KAC lists), which is not reachable here:
// a small HTTP server on this machine that answers GET with the file at the same path under a
// folder (404 when there is none). Point the app at it with
// CertificateConfig.downloadServer = server.getAddress(). The folder it serves on this machine,
// site/ beside this file, holds the certificate lists and templates of the Reports page.
package com.norsarix.standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TemplateServer implements Closeable {
	private final File root;
	private final ServerSocket serverSocket;

	/** Serves root on a free port of the loopback address until closed. */
	public TemplateServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::acceptLoop, "TemplateServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** The base address, e.g. "http://127.0.0.1:40123". */
	public String getAddress() {
		return "http://" + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				answer(socket);
			} catch (IOException e) {
				// closed, or the client went away: take the next one
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String request = reader.readLine();
		// skip the headers
		for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
		}
		String[] parts = request == null ? new String[0] : request.split(" ");
		File file = null;
		if (parts.length >= 2 && ("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
			String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8");
			File candidate = new File(root, path).getCanonicalFile();
			if (candidate.isFile() && candidate.getPath().startsWith(root.getPath() + File.separator)) {
				file = candidate;
			}
		}
		OutputStream out = socket.getOutputStream();
		byte[] body = file != null ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.US_ASCII);
		String status = file != null ? "200 OK" : "404 Not Found";
		out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length
				+ "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		if (parts.length > 0 && !"HEAD".equals(parts[0])) {
			out.write(body);
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
