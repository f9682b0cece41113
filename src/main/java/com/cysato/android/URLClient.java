/*
 * Sends HTTP requests on Android through HttpURLConnection, plus a hand-built PUT over a raw or
 * TLS socket. Each request method opens its own connection, sets 7.5-second connect and read
 * timeouts and the stored user agent, then does one of three things: returns the body as text,
 * streams it into a caller's stream, or hands back the open response stream; the PUT methods
 * report success as a boolean. Only status 200 counts as success. Resources are released through
 * the two closeQuietly overloads, which swallow close errors, except where a stream is returned
 * and the caller must close it.
 */
package com.cysato.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class URLClient {
    /**
     * Sent as the User-Agent header on every request, including the socket-based PUT.
     */
    private String userAgent;
    /**
     * Set to the platform default verifier; only the socket PUT consults it, after its TLS
     * handshake, since a raw SSLSocket does no hostname check of its own.
     */
    private HostnameVerifier hostnameVerifier;

    public URLClient(String ua) {
        userAgent = ua;
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Swallows every Throwable so cleanup in finally blocks cannot mask the method's own result or
     * exception; null is ignored.
     */
    void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Connections are released by disconnect rather than close, with the same null and error
     * handling as the Closeable overload.
     */
    void closeQuietly(HttpURLConnection c) {
        if (c != null) {
            try {
                c.disconnect();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Posts body as UTF-8 and returns the whole response as one string when the status is 200,
     * otherwise null. A failure to open the input stream is swallowed so the status can still be
     * checked. Timeouts and I/O errors while connecting or writing propagate to the caller.
     */
    String executePost(String url, String body) throws IOException {
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        InputStream is = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(7500);
            urlConnection.setReadTimeout(7500);
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            out = urlConnection.getOutputStream();
            // send the data in
            out.write(body.getBytes("UTF-8"));
            // read response
            try {
                is = urlConnection.getInputStream();
            } catch (IOException ie) {
            }
            // fromInputStream closes the stream it reads; the connection is disconnected in
            // finally.
            if (urlConnection.getResponseCode() == 200) return fromInputStream(is);
            return null;
        } finally {
            closeQuietly(out);
            closeQuietly(urlConnection);
        }
    }

    /**
     * Same request as executePost, but on status 200 the live response stream is returned and the
     * connection is left open, so the caller must close that stream. On any other status or a read
     * failure the connection is disconnected and null is returned.
     */
    InputStream executePostForStream(String url, String body) throws IOException {
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        InputStream is = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(7500);
            urlConnection.setReadTimeout(7500);
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            out = urlConnection.getOutputStream();
            // send the data in
            out.write(body.getBytes("UTF-8"));
            // read response; the connection stays open for the caller
            try {
                is = urlConnection.getInputStream();
                if (urlConnection.getResponseCode() == 200) return is;
            } catch (IOException ie) {
            }
            closeQuietly(urlConnection);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    StringBuilder buildGetParameters(HashMap<String, Object> httpArgs) {
        return new StringBuilder(httpArgs.size() * 20);
    }

    int executeGet(String url, OutputStream os) throws IOException {
        return executeGet(url, os, null);
    }

    /**
     * Streams a GET response into os and returns the status code. When response is non-null, the
     * Content-Type header is stored in it under the key format. getResponseCode connects
     * implicitly, so no explicit connect call is needed.
     */
    int executeGet(String url, OutputStream os, JSONObject response) throws IOException {
        int code = 0;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(7500);
            urlConnection.setReadTimeout(7500);
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            try {
                // Code is 0 if the status or the body cannot be read. The output stream is written
                // and closed for a 200 response, closed after a failed read, and the caller keeps
                // ownership of it otherwise.
                code = urlConnection.getResponseCode();
                if (code == 200) {
                    if (response != null) {
                        String contentType = urlConnection.getHeaderField("Content-Type");
                        if (contentType != null) {
                            try {
                                response.put("format", contentType);
                            } catch (Exception e) {
                            }
                        }
                    }
                    is = urlConnection.getInputStream();
                    byte[] buff = new byte[8 * 1024];
                    int count;
                    // Copies in 8 KB chunks until read reports end of stream.
                    while ((count = is.read(buff)) > 0) {
                        os.write(buff, 0, count);
                    }
                    is.close();
                    os.flush();
                    os.close();
                }
            } catch (IOException ie) {
                // Any read or write failure closes os and reports code 0, even if the status was
                // already 200.
                closeQuietly(os);
                code = 0;
            }
            return code;
        } finally {
            closeQuietly(is);
            closeQuietly(urlConnection);
        }
    }

    /**
     * Same flow as executePost but with GET: returns the body as text for status 200, otherwise
     * null. Whatever buildGetParameters produces is appended directly to the URL.
     */
    String executeGet(String url, HashMap<String, Object> httpArgs) throws IOException {
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        InputStream is = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url + buildGetParameters(httpArgs)).openConnection();
            urlConnection.setConnectTimeout(7500);
            urlConnection.setReadTimeout(7500);
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            try {
                is = urlConnection.getInputStream();
            } catch (IOException ie) {
            }
            if (urlConnection.getResponseCode() == 200) return fromInputStream(is);
            return null;
        } finally {
            closeQuietly(out);
            closeQuietly(urlConnection);
        }
    }

    /**
     * Returns the open response stream for status 200, otherwise null. For error statuses
     * getInputStream throws, which is caught, so those also yield null. The connection is never
     * disconnected here; closing the returned stream is the caller's job.
     */
    InputStream executeGetForStream(String url) throws IOException {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(7500);
            urlConnection.setReadTimeout(7500);
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            try {
                int code = urlConnection.getResponseCode();
                InputStream is = urlConnection.getInputStream();
                if (code == 200) return is;
            } catch (IOException ie) {
            }
            return null;
        } finally {
            // NOOP
        }
    }

    /**
     * Converts an InputStream into a String.
     *
     * @param is the stream to read
     * @return the String to return
     * @throws IOException
     */
    static String fromInputStream(InputStream is) throws IOException {
        // A null stream, for example from a swallowed getInputStream failure, yields null rather
        // than an empty string.
        if (is == null) return null;
        BufferedReader inr = null;
        try {
            inr = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so lines are joined with no separator: a body of a,
            // newline, b becomes ab.
            while ((line = inr.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            if (inr != null) try {
                inr.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Uploads a file through the socket-based PUT, using the file length as Content-Length; that
     * method closes the FileInputStream.
     */
    boolean executePut(String url, HashMap<String, String> headers, File data) throws IOException {
        return executePutOverSocket(url, headers, new FileInputStream(data), data.length());
    }

    /**
     * PUTs len bytes from data via HttpURLConnection and returns true only for status 200; data is
     * closed on every path by the finally block.
     */
    boolean executePut(String url, HashMap<String, String> headers, InputStream data, long len) throws IOException {
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(7500);
            urlConnection.setReadTimeout(7500);
            urlConnection.setRequestMethod("PUT");
            if (headers != null) {
                for (String k : headers.keySet()) {
                    urlConnection.setRequestProperty(k, headers.get(k));
                }
            }
            // Set after the caller's headers, so it replaces any User-Agent given in headers.
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Fixed-length mode sends len as Content-Length and streams the body without buffering
            // it all in memory; writing a different number of bytes makes the connection fail.
            urlConnection.setFixedLengthStreamingMode((int) len);
            try {
                out = urlConnection.getOutputStream();

                byte[] buf = new byte[8192];
                int count;
                while ((count = data.read(buf)) > 0) {
                    out.write(buf, 0, count);
                }
                data.close();
                out.flush();
            } catch (IOException ie) {
                // A failure while sending the body is logged and reported as false instead of
                // thrown.
                Log.v("URLClient", "Exception [" + ie.getMessage() + "]", ie);
                return false;
            }

            int code = 0;
            try {
                code = urlConnection.getResponseCode();
            } catch (IOException ie) {
                // When the status cannot be read, the error body is logged and code stays 0, so
                // the result is false.
                String result = fromInputStream(urlConnection.getErrorStream());
                Log.v("URLClient", "---->[" + result + "]");
            }
            Log.v("URLClient", "---->[" + code + "][" + urlConnection.getResponseMessage() + "]");
            return (code == 200);
        } finally {
            closeQuietly(data);
            closeQuietly(out);
            closeQuietly(urlConnection);
        }
    }

    /**
     * Writes a PUT request by hand over a plain or TLS socket and reads the status line itself.
     * Returns true only when a response line starts with HTTP/1.1 200. The data, both socket
     * streams and the socket are closed in finally.
     */
    boolean executePutOverSocket(String url, HashMap<String, String> headers, InputStream data, long len) throws IOException {
        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            URL u = new URL(url);
            if ("https".equals(u.getProtocol())) {
                // Uses the URL's port, or the protocol default from getDefaultPort when the URL
                // gives none (port -1).
                SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(u.getHost(), (u.getPort() != -1 ? u.getPort() : u.getDefaultPort()));
                socket = sslSocket;
                sslSocket.startHandshake();
                // The handshake must finish before the session can be checked; a host mismatch
                // aborts with SSLPeerUnverifiedException.
                if (!hostnameVerifier.verify(u.getHost(), sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname " + u.getHost() + " not verified");
                }
            } else
                socket = new Socket(u.getHost(), (u.getPort() != -1 ? u.getPort() : u.getDefaultPort()));
            // Every blocking read on the socket, including the wait for the response, times out
            // after 7.5 seconds.
            socket.setSoTimeout(7500);
            os = socket.getOutputStream();
            PrintWriter out = new PrintWriter(os);
            out.write("PUT ");
            // getFile gives the path plus any query string, which forms the request target.
            out.write(u.getFile());
            out.write(" HTTP/1.1\n");
            out.write("Host: ");
            out.write(u.getHost());
            out.write("\n");
            out.write("User-Agent: ");
            out.write(userAgent);
            out.write("\n");
            if (headers != null) {
                for (String k : headers.keySet()) {
                    out.write(k);
                    out.write(": ");
                    out.write(headers.get(k));
                    out.write("\n");
                }
            }
            // Content-Length comes from len, so data must supply exactly that many bytes for the
            // server to read a complete body.
            out.write("Content-Length: ");
            out.write(String.valueOf(len));
            out.write("\n");
            out.write("\n");
            // The PrintWriter buffers the header text; flushing it here puts the headers on the
            // wire before the body bytes written straight to os.
            out.flush();

            try {
                byte[] buf = new byte[8192];
                int count;
                while ((count = data.read(buf)) > 0) {
                    os.write(buf, 0, count);
                }
                data.close();
                os.flush();
            } catch (IOException ie) {
                Log.v("URLClient", "Exception [" + ie.getMessage() + "]", ie);
                return false;
            }

            LineNumberReader in = null;
            boolean ok = false;
            is = socket.getInputStream();
            in = new LineNumberReader(new InputStreamReader(is));
            String line = null;
            // Lines are scanned until a success status appears; for any other line, the rest of
            // the raw stream is read and logged.
            while ((line = in.readLine()) != null) {
                if (line.startsWith("HTTP/1.1 200")) {
                    // success!
                    ok = true;
                    break;
                } else {
                    String result = fromInputStream(is);
                    Log.v("URLClient", "---->[" + result + "]");
                }
            }
            in.close();
            return ok;
        } finally {
            closeQuietly(data);
            closeQuietly(os);
            if (is != null) try {
                is.close();
            } catch (Exception ignore) {
            }
            if (socket != null) try {
                socket.close();
            } catch (Exception ignore) {
            }

        }
    }
}
