// Stand-in for the Facebook Graph API server, run on this machine: albums and photos from a folder, posts stored there.
package localserver.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import localserver.Multipart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The folder is the local user's photos: each subfolder an album (id and name = folder name), each
 * image file in it a photo (id = "album/file"). Answers, as the Graph API does:
 * GET /me/albums (id, name, count, cover_photo; an album without photos has no count),
 * GET /{album}/photos and GET /{photo} (id, images with the photo's source URL), the photo files
 * themselves under /files/{album}/{file}, and POST /me/photos (multipart picture and caption), which
 * stores the picture and a .txt file with its caption in the posts subfolder (so an album too).
 */
public class GraphServer implements HttpHandler {
	private static final String POSTS = "posts";

	private final File mRoot;

	private GraphServer(File root) {
		mRoot = root;
	}

	public static HttpServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new GraphServer(root));
		server.start();
		return server;
	}

	/** Arguments: the folder, the port (18180 if left out). */
	public static void main(String[] args) throws IOException {
		File root = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18180;
		root.mkdirs();
		start(root, port);
		System.out.println("Facebook Graph API stand-in on http://localhost:" + port + "/ with the photos of " + root.getAbsolutePath());
	}

	/**
	 * Unlike the Graph API, which needs an access token, no token is checked here, and the query
	 * string, such as fields or limit, is ignored, so lists come whole with no paging.
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			List<String> path = new ArrayList<String>();
			for (String segment : exchange.getRequestURI().getPath().split("/")) {
				if (segment.length() > 0) {
					path.add(segment);
				}
			}
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			boolean post = "POST".equals(exchange.getRequestMethod());
			if (post && path.equals(Arrays.asList("me", "photos"))) {
				sendJSON(exchange, 200, postPhoto(exchange));
			} else if (post) {
				sendError(exchange, 405, "unsupported post");
			} else if (path.size() == 3 && path.get(0).equals("files") && photoFile(path.get(1), path.get(2)) != null) {
				File file = photoFile(path.get(1), path.get(2));
				exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else if (path.equals(Arrays.asList("me", "albums"))) {
				JSONArray data = new JSONArray();
				for (File album : list(mRoot, true)) {
					JSONObject entry = new JSONObject().put("id", album.getName()).put("name", album.getName());
					List<File> photos = list(album, false);
					if (!photos.isEmpty()) {
						entry.put("count", photos.size()).put("cover_photo", album.getName() + "/" + photos.get(0).getName());
					}
					data.put(entry);
				}
				sendJSON(exchange, 200, new JSONObject().put("data", data));
			} else if (path.size() == 2 && path.get(1).equals("photos") && album(path.get(0)) != null) {
				JSONArray data = new JSONArray();
				for (File photo : list(album(path.get(0)), false)) {
					data.put(photo(base, path.get(0), photo));
				}
				sendJSON(exchange, 200, new JSONObject().put("data", data));
			} else if (path.size() == 2 && photoFile(path.get(0), path.get(1)) != null) {
				sendJSON(exchange, 200, photo(base, path.get(0), photoFile(path.get(0), path.get(1))));
			} else {
				sendError(exchange, 404, "unknown path " + path);
			}
		} catch (Exception e) {
			sendError(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	/** Subfolders (albums) or image files (photos) of a folder, by name. */
	private static List<File> list(File dir, boolean folders) {
		List<File> found = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String type = URLConnection.guessContentTypeFromName(file.getName());
				if (folders ? file.isDirectory() : file.isFile() && type != null && type.startsWith("image/")) {
					found.add(file);
				}
			}
		}
		return found;
	}

	private File album(String name) {
		for (File album : list(mRoot, true)) {
			if (album.getName().equals(name)) {
				return album;
			}
		}
		return null;
	}

	private File photoFile(String albumName, String fileName) {
		File album = album(albumName);
		if (album != null) {
			for (File photo : list(album, false)) {
				if (photo.getName().equals(fileName)) {
					return photo;
				}
			}
		}
		return null;
	}

	/**
	 * Graph API photos list several sizes, each with width and height; here the single image entry
	 * carries only its source.
	 */
	private static JSONObject photo(String base, String albumName, File photo) throws Exception {
		String source = base + "files/" + encode(albumName) + "/" + encode(photo.getName());
		return new JSONObject().put("id", albumName + "/" + photo.getName())
				.put("images", new JSONArray().put(new JSONObject().put("source", source)));
	}

	private synchronized JSONObject postPhoto(HttpExchange exchange) throws Exception {
		Map<String, byte[]> parts = Multipart.parse(exchange.getRequestBody().readAllBytes(),
				exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] picture = parts.get("picture");
		if (picture == null) {
			throw new IOException("no picture");
		}
		String caption = parts.containsKey("caption") ? new String(parts.get("caption"), StandardCharsets.UTF_8) : "";
		String extension = parts.containsKey("picture.ext") ? new String(parts.get("picture.ext"), StandardCharsets.UTF_8) : ".jpg";
		File posts = new File(mRoot, POSTS);
		posts.mkdirs();
		int number = 1;
		while (new File(posts, number + ".txt").exists()) {
			number++;
		}
		Files.write(new File(posts, number + extension).toPath(), picture);
		Files.write(new File(posts, number + ".txt").toPath(), caption.getBytes(StandardCharsets.UTF_8));
		// The Graph API also answers a post_id for an uploaded photo; only the id is given here.
		return new JSONObject().put("id", POSTS + "/" + number + extension);
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/**
	 * Graph API errors also carry a type and a code; these carry only a message.
	 */
	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		try {
			sendJSON(exchange, status, new JSONObject().put("error", new JSONObject().put("message", message)));
		} catch (Exception e) {
			send(exchange, status, message.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void sendJSON(HttpExchange exchange, int status, JSONObject json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
