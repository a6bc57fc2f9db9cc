// A plain stand-in for the push server, which cannot be had here: an HTTP proxy on 127.0.0.1 that
// answers the plug-in's requests in the forms that it parses, from a data file (pushserver.txt).
package com.velvelia.pushservice.stub;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushServerStub {

	static final String BOM = "\uFEFF", END = "|";
	public static final String BASE_URL = "http://push.example/PushService/";
	/** Each request that it got: the path and the query. */
	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

	/** Starts the stand-in on the given port (0: a free one) and returns the port. */
	public static int start(int port, Path data) throws IOException {
		List<String> rows = Files.readAllLines(data, StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
			query = query == null ? "" : query;
			System.out.println("push server stand-in: " + path + "?" + query);
			REQUESTS.add(path + "?" + query);
			String answer = answer(path.substring(path.lastIndexOf('/') + 1), query, rows);
			byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	static String answer(String page, String query, List<String> rows) {
		StringBuilder sb = new StringBuilder();
		switch (page) {
			case "psgeturl.php":
				return BASE_URL + "\n";
			case "psregistrar.php": case "pssendclick.php": case "pssendstat.php":
				return "";
			case "psgetdata.php": // push;id;package;muid;title;text;url;version;flag;icon;group
				sb.append(BOM);
				for (String[] f : rows("push", rows)) {
					for (int i = 1; i <= 10; i++) // every field but id and flag carries END
						sb.append(f[i]).append(i == 1 || i == 8 ? "" : END).append(i < 10 ? ";" : "\n");
				}
				return sb.toString();
			case "psgetgroup.php": // group;name;package;package…
				sb.append(BOM);
				String group = param(query, "psgroup=");
				for (String[] f : rows("group", rows))
					if (f[1].equals(group))
						for (int i = 2; i < f.length; i++) sb.append(f[i]).append('\n');
				return sb.length() > 1 ? sb.toString() : BOM + "\n";
			case "psgetpmdata.php": // store;package;title;image url;description
				String pkg = param(query, "?id=");
				for (String[] f : rows("store", rows))
					if (f[1].equals(pkg))
						return f[2] + END + "\n//" + f[3] + END + "\n" + f[4] + END + "\n";
		}
		return null;
	}

	static List<String[]> rows(String kind, List<String> rows) {
		return rows.stream().filter(r -> r.startsWith(kind + ";")).map(r -> r.split(";", -1)).toList();
	}

	static String param(String query, String name) {
		int start = query.indexOf(name) + name.length(), end = query.indexOf('&', start);
		return query.substring(start, end < 0 ? query.length() : end);
	}
}
