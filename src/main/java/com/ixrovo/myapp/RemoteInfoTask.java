package com.ixrovo.myapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the status of a SHOUTcast-style stream server from its /7.html page, whose body is the
 * CSV line current,status,peak,max,unique,bitrate,songtitle.
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** Receives the lookup's outcome on the main thread. */
    public interface SelectionListener {

        /** The server's status, or StreamInfo.empty() after a failure. */
        void onResult(StreamInfo info);

        /** A failure, just before onResult(StreamInfo.empty()): the page read and one of the codes below. */
        void onError(String html, int code);
    }

    /** The page is no CSV line (no comma) or a number field is not a number; html is the page. */
    static final int ERROR_NOT_STATUS = -1;
    /** The request failed (network, timeout, HTTP error); html is null. */
    static final int ERROR_IO = -2;
    /** The CSV line has fewer than seven fields; html is the page. */
    static final int ERROR_FIELD_COUNT = -3;

    /**
     * Used for both connecting and reading, so a dead server fails within about 10 s per phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Some servers wrap the CSV line in HTML. DOTALL lets the body span lines, and the lazy match
     * stops at the first </body>.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final SelectionListener listener;
    /** The page read; kept for onError. */
    private String html;
    private int errorCode;

    public RemoteInfoTask(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 answers clients that are not browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
        Matcher body = BODY.matcher(html);
        // A limit of 7 keeps commas inside the song title. For example, "3,1,9,100,5,128,A, B"
        // gives the title "A, B". Without a body tag the whole page is parsed.
        String[] fields = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (fields.length < 7) {
            // A single field means the page holds no CSV line at all.
            errorCode = fields.length == 1 ? ERROR_NOT_STATUS : ERROR_FIELD_COUNT;
            return null;
        }
        try {
            // The song title is kept untrimmed; only the number fields are trimmed.
            StreamInfo info = new StreamInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Every null return has set errorCode first, so onError always gets a code, then onResult
        // gets the shared empty value.
        if (info == null) {
            listener.onError(html, errorCode);
            info = StreamInfo.empty();
        }
        listener.onResult(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
