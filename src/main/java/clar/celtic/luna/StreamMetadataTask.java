/*
 * Makes two requests in order: first the statistics page, then, unless the task was cancelled in
 * the meantime, a header-only request to the stream. A failed statistics page or a malformed
 * number fails the whole fetch, while a failed name request only leaves the name empty. Both
 * connections are set up through open.
 */
package clar.celtic.luna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server statistics from the server's /7.html page (same scheme, host and
 * port as the stream). Its body holds one comma-separated line: current listeners, status
 * (1 online), peak listeners, max listeners, unique listeners, bitrate and song title, e.g.
 * {@code <html><body>3,1,10,100,5,128,Some song</body></html>}. The server name is the stream's
 * icy-name header, or "" when the server sends none. A page that cannot be fetched or read gives
 * failed and TrackMetadata.empty().
 */
public class StreamMetadataTask extends TrackInfoFetcher<String> {

    private static final int TIMEOUT_MS = 10000;

    public StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Only the first parameter is used, and it must be the stream URL; it is stored before any
        // request, so it is set even when the fetch fails.
        url = params[0];
        try {
            URL streamUrl = new URL(url);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            String[] fields = readStats(statsUrl);
            String serverName = isCancelled() ? "" : readServerName(streamUrl);
            // Example: 3,1,10,100,5,128,Some song gives the title Some song, then 1, 3, 10, 100,
            // 5, 128, so status goes ahead of current listeners; six fields give an empty title.
            return new TrackMetadata(fields.length > 6 ? fields[6].trim() : "", serverName,
                    parse(fields[1]), parse(fields[0]), parse(fields[2]), parse(fields[3]),
                    parse(fields[4]), parse(fields[5]));
        } catch (IOException | NumberFormatException e) {
            failed = true;
            return TrackMetadata.empty();
        }
    }

    /** The statistics line split at its first six commas (a song title may hold commas). */
    private static String[] readStats(URL statsUrl) throws IOException {
        HttpURLConnection connection = open(statsUrl);
        try {
            // Servers answer a non-browser client on this path with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + statsUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reading stops once 8192 bytes are held, so a server sending audio here cannot fill
            // memory; because the size is checked before each write, the body never exceeds 9215
            // bytes.
            while ((count = in.read(buffer)) != -1 && body.size() < 8192) {
                body.write(buffer, 0, count);
            }
            String line = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps commas inside the title: 3,1,10,100,5,128,Hi, there gives the
            // seventh field Hi, there.
            String[] fields = line.split(",", 7);
            if (fields.length < 6) throw new IOException("No statistics line in " + statsUrl);
            return fields;
        } finally {
            connection.disconnect();
        }
    }

    /** Reads only the stream's response headers; the endless body is never read. */
    private static String readServerName(URL streamUrl) {
        try {
            HttpURLConnection connection = open(streamUrl);
            try {
                connection.setRequestProperty("Icy-MetaData", "1");
                String name = connection.getHeaderField("icy-name");
                return name != null ? name.trim() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return "";
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static int parse(String field) {
        // Trims first so a padded field such as " 128" parses; text or an empty field throws
        // NumberFormatException, which fails the fetch.
        return Integer.parseInt(field.trim());
    }
}
