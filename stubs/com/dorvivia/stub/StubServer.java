/*
 * Stand-in for the app's outside servers: the update check of wap.lockapp.example
 * (URLManage, GetUpdateInfo), the plugin list of plugins.example (PluginsManager), and the
 * icon and APK files their answers point to. The app reaches it through the JVM proxy settings
 * http.proxyHost=127.0.0.1, http.proxyPort=<port>; the host names never resolve.
 *
 * Data directory (default stubs/server-data):
 *   app.properties  versionCode (newest app version) and apk (its file name in files/)
 *   plugins.xml     the plugin catalogue; "${now}" is replaced by the current time in seconds
 *   files/          icons and APKs, served with Range support (206, Content-Range)
 *
 * Start: java -cp <classes> com.dorvivia.stub.StubServer <port> [dataDir]   (port 0 = any free)
 */
package com.dorvivia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer implements HttpHandler {
	private final File dataDir;
	private HttpServer server;

	public StubServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/server-data");
		StubServer stub = new StubServer(dataDir);
		stub.start(port);
		System.out.println("StubServer listening on 127.0.0.1:" + stub.getPort() + " data " + dataDir.getAbsolutePath());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/data.php")) {
				Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
				String softid = query.get("softid");
				if ("check".equals(softid)) {
					sendText(ex, checkVersion(ex, query.get("data")), "text/plain");
				} else if ("new_lock_pluginList".equals(softid)) {
					String xml = new String(Files.readAllBytes(new File(dataDir, "plugins.xml").toPath()), "UTF-8");
					xml = xml.replace("${now}", String.valueOf(System.currentTimeMillis() / 1000L));
					sendText(ex, xml, "text/xml");
				} else {
					sendStatus(ex, 404);
				}
			} else {
				sendFile(ex, new File(new File(dataDir, "files"), path.substring(path.lastIndexOf('/') + 1)));
			}
		} finally {
			ex.close();
		}
	}

	/** data = appId#model#IMEI#versionCode; answers newVerCode,isUpdate,updateType,url */
	private String checkVersion(HttpExchange ex, String data) throws IOException {
		String[] fields = new String(Base64.getUrlDecoder().decode(data), "UTF-8").split("#");
		int clientVersion = Integer.parseInt(fields[fields.length - 1].trim());
		Properties app = new Properties();
		FileInputStream in = new FileInputStream(new File(dataDir, "app.properties"));
		app.load(in);
		in.close();
		int newest = Integer.parseInt(app.getProperty("versionCode").trim());
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + app.getProperty("apk").trim();
		return newest + "," + (newest > clientVersion ? 1 : 2) + ",1," + url;
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			sendStatus(ex, 404);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		int start = 0;
		int end = bytes.length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", 2);
			start = Integer.parseInt(se[0].trim());
			if (se.length > 1 && se[1].trim().length() > 0) {
				end = Math.min(end, Integer.parseInt(se[1].trim()));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
				sendStatus(ex, 416);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
		ex.sendResponseHeaders(status, end - start + 1);
		OutputStream out = ex.getResponseBody();
		out.write(bytes, start, end - start + 1);
		out.close();
	}

	private void sendText(HttpExchange ex, String text, String type) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private void sendStatus(HttpExchange ex, int status) throws IOException {
		ex.sendResponseHeaders(status, -1);
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}
}
