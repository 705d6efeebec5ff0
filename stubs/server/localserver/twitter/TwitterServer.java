// Stand-in for the Twitter API: a local OAuth 1.0a sign-in (PIN) and status server for the calls twitter4j makes.
package localserver.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import localserver.Multipart;

/**
 * Serves POST /oauth/request_token, GET /oauth/authorize (the page showing the PIN in the element
 * "oauth_pin"), POST /oauth/access_token and POST /1.1/statuses/update_with_media.json. Every POST
 * must be signed (HMAC-SHA1) by the registered app, the status post with an access token it issued.
 * A posted status is kept in the folder as &lt;id&gt;.txt (its text) and &lt;id&gt;.&lt;ext&gt; (its image).
 */
public class TwitterServer {

	/** The one app registered here; R.raw.twitter_property names the same key and secret. */
	static final String CONSUMER_KEY = "zb2-local-key";
	static final String CONSUMER_SECRET = "zb2-local-secret";

	private final File mFolder;
	private final HttpServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	/** request token -> secret, and -> the PIN its authorization page shows */
	private final Map<String, String> mRequestTokens = new HashMap<>();
	private final Map<String, String> mPins = new HashMap<>();
	/** access token -> secret */
	private final Map<String, String> mAccessTokens = new HashMap<>();
	private long mLastStatusId;

	public TwitterServer(File folder, int port) throws IOException {
		mFolder = folder;
		mFolder.mkdirs();
		for (String name : mFolder.list())
			if (name.endsWith(".txt"))
				mLastStatusId = Math.max(mLastStatusId, Long.parseLong(name.substring(0, name.length() - 4)));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/oauth/authorize") && ex.getRequestMethod().equals("GET")) {
				authorizePage(ex);
			} else if (!ex.getRequestMethod().equals("POST")) {
				send(ex, 404, "text/plain", "Not found");
			} else if (path.equals("/oauth/request_token")) {
				if (checkSignature(ex, null, null) == null)
					return;
				String token = newSecret(), secret = newSecret();
				mRequestTokens.put(token, secret);
				mPins.put(token, String.format("%07d", mRandom.nextInt(10000000)));
				send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/access_token")) {
				Map<String, String> params = checkSignature(ex, mRequestTokens, null);
				if (params == null)
					return;
				if (!mPins.get(params.get("oauth_token")).equals(params.get("oauth_verifier"))) {
					send(ex, 401, "text/plain", "Invalid oauth_verifier parameter");
					return;
				}
				mRequestTokens.remove(params.get("oauth_token"));
				mPins.remove(params.get("oauth_token"));
				String token = "1-" + newSecret(), secret = newSecret();
				mAccessTokens.put(token, secret);
				// Every sign-in gets the same user id 1 and screen name, while Twitter answers
				// with the account that signed in.
				send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=zb2user");
			} else if (path.equals("/1.1/statuses/update_with_media.json")) {
				Map<String, byte[]> parts = new HashMap<>();
				if (checkSignature(ex, mAccessTokens, parts) == null)
					return;
				postStatus(ex, parts);
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 400, "text/plain", "Bad request: " + e);
		}
	}

	/**
	 * Unlike Twitter, no sign-in or consent step comes first: any live request token shows its PIN
	 * at once, and the page stays valid until that token is exchanged.
	 */
	private void authorizePage(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String token = query == null ? null : formParams(query).get("oauth_token");
		String pin = token == null ? null : mPins.get(token);
		if (pin == null) {
			send(ex, 404, "text/html", "<html><body><p>This page is no longer valid.</p></body></html>");
			return;
		}
		send(ex, 200, "text/html", "<html><head><title>Authorize app</title></head><body>"
				+ "<p>You have authorized the app. Its PIN:</p>"
				+ "<code id=\"oauth_pin\">" + pin + "</code></body></html>");
	}

	private void postStatus(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
		byte[] text = parts.get("status");
		byte[] media = parts.get("media[]");
		if (text == null || media == null) {
			send(ex, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"status and media[] are required\"}]}");
			return;
		}
		long id = ++mLastStatusId;
		String ext = parts.containsKey("media[].ext") ? new String(parts.get("media[].ext"), StandardCharsets.UTF_8) : "";
		Files.write(new File(mFolder, id + ext).toPath(), media);
		Files.write(new File(mFolder, id + ".txt").toPath(), text);
		SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The answer holds only id, id_str, created_at, text and a fixed user; Twitter's status
		// object carries many more fields.
		send(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"created_at\":\"" + date.format(new Date())
				+ "\",\"text\":\"" + json(new String(text, StandardCharsets.UTF_8)) + "\",\"user\":{\"id\":1,\"screen_name\":\"zb2user\"}}");
	}

	/**
	 * Checks the request's OAuth signature with the registered app's secret and the secret of the
	 * token it names, which must be one of tokens (no token when tokens is null). Returns the signed
	 * parameters, or null after sending 401. A multipart body goes into parts and, as OAuth says, is
	 * not signed.
	 */
	private Map<String, String> checkSignature(HttpExchange ex, Map<String, String> tokens, Map<String, byte[]> parts) throws IOException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		List<String[]> signed = new ArrayList<>();
		Map<String, String> params = new HashMap<>();
		String signature = null;
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				String name = decode(m.group(1)), value = decode(m.group(2));
				if (name.equals("oauth_signature"))
					signature = value;
				else if (!name.equals("realm"))
					signed.add(new String[] { name, value });
			}
		}
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			addAll(signed, query);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data") && parts != null)
			parts.putAll(Multipart.parse(body, type));
		else if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			addAll(signed, new String(body, StandardCharsets.UTF_8));
		for (String[] p : signed)
			params.put(p[0], p[1]);

		String token = params.get("oauth_token");
		String tokenSecret = tokens == null ? (token == null ? "" : null) : (token == null ? null : tokens.get(token));
		// oauth_timestamp and oauth_nonce are only signed, never checked for age or reuse, unlike
		// Twitter, which rejects a timestamp too far from its clock.
		if (signature == null || tokenSecret == null || !CONSUMER_KEY.equals(params.get("oauth_consumer_key"))
				|| !"HMAC-SHA1".equals(params.get("oauth_signature_method"))) {
			send(ex, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
			return null;
		}
		Collections.sort(signed, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : signed)
			normalized.append(normalized.length() == 0 ? "" : "&").append(encode(p[0])).append('=').append(encode(p[1]));
		// The base string uses http and the Host header, where Twitter signs its https URLs, so a
		// client must sign the plain http URL it actually called.
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
		String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(signature)) {
				send(ex, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
				return null;
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	private static void addAll(List<String[]> list, String form) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			list.add(new String[] { decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)) });
		}
	}

	private static Map<String, String> formParams(String form) {
		List<String[]> list = new ArrayList<>();
		addAll(list, form);
		Map<String, String> map = new HashMap<>();
		for (String[] p : list)
			map.put(p[0], p[1]);
		return map;
	}

	private String newSecret() {
		byte[] bytes = new byte[18];
		mRandom.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs the server on this machine: java ... localserver.twitter.TwitterServer &lt;folder&gt; &lt;port&gt; */
	public static void main(String[] args) throws IOException {
		TwitterServer server = new TwitterServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("Twitter stand-in on http://localhost:" + args[1] + "/, posts in " + args[0]);
	}
}
