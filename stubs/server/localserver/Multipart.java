// Helper of the local server stand-ins: splits a multipart/form-data request body into its parts.
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Multipart {
	private Multipart() {
	}

	/** The parts of the body by name; a file part also gives "&lt;name&gt;.ext", its file name's extension with the dot. */
	public static Map<String, byte[]> parse(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0)
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"[^\"]*?(\\.[^.\"]*)?\"").matcher(headers);
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
				if (file.find() && file.group(1) != null)
					parts.put(name.group(1) + ".ext", file.group(1).getBytes(StandardCharsets.UTF_8));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
