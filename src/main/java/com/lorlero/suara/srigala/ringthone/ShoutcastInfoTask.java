package com.lorlero.suara.srigala.ringthone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (7.html) of the Shoutcast server of a stream URI and hands its figures to the
 * listener on the main thread. When there are none the listener gets onLoadError(uri, code), then
 * onLoaded(ShoutcastInfo.empty()) so that the screen still shows the track.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The server could not be reached or gave no status page. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The status page did not hold a valid status line. */
    static final int ERROR_MALFORMED = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final PageLoader.LoaderListener listener;
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(PageLoader.LoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            page = fetchStatusPage(uri);
        } catch (IOException e) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        }
        // current listeners, status, peak, max, unique, bitrate, song title (which may hold commas)
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length != 7) {
            errorCode = ERROR_MALFORMED;
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_MALFORMED;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onLoadError(uri, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onLoaded(info);
    }

    /** Reads http://host:port/7.html of the stream's server. */
    private static String fetchStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast answers with the stream itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1 && page.size() < 65536) {
                page.write(buffer, 0, count);
            }
            in.close();
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
