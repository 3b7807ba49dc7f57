/*
 * Runs one status-page request for a stream URL: doInBackground fetches and parses the page or
 * records an error code, and onPostExecute reports to the single DownloadListener. The url and
 * error fields carry a failure from the first method to the second, so each task instance serves
 * one request.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a live stream's server. Its seven fields are the
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and song title.
 * When the page can't be had or read, onError gets the stream URL and a code, and then the empty
 * info is delivered all the same, so the screen always closes its progress dialog.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {

    /** The page came, but it does not hold the seven fields. */
    static final int BAD_HTML = -1;
    /** No connection could be made; a later try may work. */
    static final int NO_CONNECTION = -2;
    /** The server has no status page: an HTTP error, or a URL that names no server. */
    static final int NO_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    interface DownloadListener {

        void onTrackInfo(TrackInfo2 info);

        void onError(String badUrl, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        // Kept for onPostExecute, which hands it to onError when the fetch fails.
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port but swaps its path for /7.html; a URL
            // without a port gives -1, which URL takes as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast v1 serves the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200 counts as no status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NO_STATUS_PAGE;
                    return null;
                }
                // The title comes last and may hold commas of its own.
                String[] fields = Html.fromHtml(read(connection.getInputStream())).toString().trim().split(",", 7);
                // Html.fromHtml drops the markup first, e.g. a body of 12,1,40,100,9,128,Artist -
                // Song, Part 2 splits into six numbers and the title Artist - Song, Part 2.
                if (fields.length < 7) {
                    error = BAD_HTML;
                    return null;
                }
                // A non-numeric field throws NumberFormatException here; it passes through the
                // finally and is caught below as BAD_HTML.
                return new TrackInfo2(number(fields[0]), number(fields[1]), number(fields[2]),
                        number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
            } finally {
                // Runs on every path out of the inner try, including the early returns and
                // exceptions.
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            error = BAD_HTML;
        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so it has to be caught before the general
            // IOException case.
            error = NO_STATUS_PAGE;
        } catch (IOException e) {
            error = NO_CONNECTION;
        }
        return null;
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            // The whole page is decoded as UTF-8, whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // The error is reported before the empty info, so for a failed fetch onError always
        // precedes onTrackInfo.
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo2.empty();
        }
        listener.onTrackInfo(info);
    }
}
