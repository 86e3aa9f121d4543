/*
 * Stub server: stands in for the app's data server (Utils.SERVER_DATA: hall lists, images,
 * uploads) and config server (Utils.SERVER_CONFIG: campaigns and their icons), both served under
 * /Tools/<folder>/ as Utils builds their URLs when IsLocalServer is set. It reads its bases and
 * campaigns from <data>/index.txt at start and builds every answer from them; an upload stores its
 * image in the data folder and adds the base to its hall.
 * Run: java stubs/stub/StubServer.java stubs/data 8080
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	File Data;
	List<String[]> Bases = new ArrayList<>();
	List<String[]> Campaigns = new ArrayList<>();
	HttpServer Server;

	public StubServer(File data, int port) throws IOException {
		Data = data;
		for (String line : Files.readAllLines(new File(data, "index.txt").toPath())) {
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals("base"))
				Bases.add(fields);
			else if (fields[0].equals("campaign"))
				Campaigns.add(fields);
		}
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Server.createContext("/Tools/", this::Handle);
		Server.start();
	}

	public int Port() {
		return Server.getAddress().getPort();
	}

	public void Stop() {
		Server.stop(0);
	}

	synchronized void Handle(HttpExchange exchange) throws IOException {
		// The first folder names the server (the app's folder or Common); both answer from Data
		String path = exchange.getRequestURI().getPath().replaceFirst("^/Tools/[^/]+/", "");
		Matcher hall = Pattern.compile("json_data/data_hall_(\\d+)\\.php").matcher(path);
		File file = new File(Data, path);
		byte[] body;
		int code = 200;
		if (hall.matches())
			body = HallList(hall.group(1));
		else if (path.equals("campaign.php"))
			body = CampaignList();
		else if (path.equals("upload.php") && exchange.getRequestMethod().equals("POST"))
			body = Upload(Query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
		else if (!path.contains("..") && file.isFile())
			body = Files.readAllBytes(file.toPath());
		else {
			code = 404;
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	byte[] HallList(String hall) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < Bases.size(); i++) {
			String[] b = Bases.get(i);
			if (b[1].equals(hall))
				items.add(String.format("{\"id\":%d,\"hall\":%s,\"title\":%s,\"user\":%s,\"image\":%s,\"icon\":%s,\"vote\":%s,\"view\":%s}",
						i + 1, b[1], Quote(b[2]), Quote(b[3]), Quote(b[4]), Quote(b[5]), b[6], b[7]));
		}
		return ("{\"data\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8);
	}

	byte[] CampaignList() {
		List<String> items = new ArrayList<>();
		for (String[] c : Campaigns)
			items.add("{\"name\":" + Quote(c[1]) + ",\"package\":" + Quote(c[2]) + ",\"icon\":" + Quote(c[3]) + "}");
		return ("{\"data\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8);
	}

	// Stores the image under images/<hall>/image/ and adds the base to that hall, in memory and in index.txt
	byte[] Upload(Map<String, String> query, byte[] image) throws IOException {
		String hall = String.valueOf(Integer.parseInt(query.get("hall")));
		String name = "upload" + (Bases.size() + 1) + ".png";
		File dir = new File(Data, "images/" + hall + "/image");
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), image);
		String[] base = {"base", hall, Clean(query.get("title")), Clean(query.get("user")), name, "", "0", "0"};
		Bases.add(base);
		Files.write(new File(Data, "index.txt").toPath(), (String.join("|", base) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		return "OK".getBytes(StandardCharsets.UTF_8);
	}

	static Map<String, String> Query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	// Keeps a field on its line of index.txt
	static String Clean(String value) {
		return value == null ? "" : value.replaceAll("[|\\r\\n]", " ");
	}

	static String Quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "stubs/data"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Stub server on http://127.0.0.1:" + server.Port() + "/Tools/");
	}
}
