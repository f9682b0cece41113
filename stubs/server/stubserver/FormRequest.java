/*
 * Builds every field in the constructor from the HttpExchange, which reads the whole body at once.
 * The Content-Type decides whether the body is parsed by the byte-level multipart scanner or, when
 * it is not empty, by the same urlencoded splitter used for the query. The method is set last
 * because the `_method` override can only be seen once both the query and the body fields are in
 * params.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request to the dispatch stand-in, as the app sent it: the method (a POSTed `_method` field
 * replaces it, e.g. "put" gives PUT), the path under the API prefix without a trailing slash, the
 * query string, the fields of the query, of an application/x-www-form-urlencoded body and of a
 * multipart/form-data body (later ones win), the file parts, and the Authorization header.
 */
public class FormRequest {

	/** A file part of a multipart body. */
	public record Upload(String contentType, byte[] bytes) {
	}

	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public final String method, path, query, auth;
	public final Map<String, String> params = new LinkedHashMap<>();
	public final Map<String, Upload> files = new LinkedHashMap<>();

	FormRequest(HttpExchange ex, String prefix) throws IOException {
		String raw = ex.getRequestURI().getRawPath().substring(prefix.length());
		path = decode(raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw);
		query = ex.getRequestURI().getRawQuery();
		auth = ex.getRequestHeaders().getFirst("Authorization");
		urlEncoded(query, params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (!m.find())
				throw new IOException("multipart without boundary");
			multipart(body, m.group(1));
		} else if (body.length > 0) {
			urlEncoded(new String(body, StandardCharsets.ISO_8859_1), params);
		}
		String m = ex.getRequestMethod();
		method = m.equals("POST") && params.containsKey("_method") ? params.get("_method").toUpperCase(Locale.ROOT) : m;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Puts the fields of an application/x-www-form-urlencoded string into fields; answers fields. */
	static Map<String, String> urlEncoded(String s, Map<String, String> fields) {
		if (s == null || s.isEmpty())
			return fields;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				fields.put(decode(pair), "");
			else
				fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return fields;
	}

	/**
	 * Parts lie between "--boundary" lines; each has headers, a blank line and its content. A part
	 * whose Content-Disposition names a filename is a file, any other a field (UTF-8 text).
	 */
	private void multipart(byte[] body, String boundary) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				return;
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, blank, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				throw new IOException("malformed multipart body");
			String name = null, contentType = "application/octet-stream";
			boolean file = false;
			for (String header : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = header.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-type:"))
					contentType = header.substring(13).trim();
				if (lower.startsWith("content-disposition:")) {
					Matcher m = PARAM.matcher(header);
					while (m.find()) {
						if (m.group(1).equalsIgnoreCase("name"))
							name = m.group(2);
						else if (m.group(1).equalsIgnoreCase("filename"))
							file = true;
					}
				}
			}
			// The content ends with the CRLF that comes before the next delimiter.
			byte[] content = Arrays.copyOfRange(body, headersEnd + blank.length, next - 2);
			if (name != null) {
				if (file)
					files.put(name, new Upload(contentType, content));
				else
					params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
