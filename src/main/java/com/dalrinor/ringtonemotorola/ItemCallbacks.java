/*
 * Runs one status-page fetch per task. doInBackground derives the page address from the stream url
 * and reads the page, parse turns the page body into StreamMetadata, and fail records an error
 * code and returns null. The url and errorCode fields carry the outcome from the worker thread to
 * onPostExecute, which reports the error before the result.
 */
package com.dalrinor.ringtonemotorola;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status page over HTTP and reads it into {@link StreamMetadata}.
 * <p>
 * The status page is the stream server's {@code /7.html} (same scheme, host and port as the stream
 * url, any path dropped): an HTML page whose body is one line of seven comma separated fields,
 * <pre>
 * &lt;html&gt;&lt;body&gt;currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,streamTitle&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * for example {@code <body>12,1,40,100,9,128,Artist - Song</body>}. The stream status is 1 while
 * the stream is on the air and 0 when it is not; the bitrate is in kbps; the title is the rest of
 * the line (it may hold commas, and may be empty); the unique listener count is not kept.
 * <p>
 * The listener hears {@link ResultListener#onResult} with the metadata. A page that cannot be read
 * is first reported to {@link ResultListener#onError} with the stream url it was fetched for (the
 * screens keep it as their last bad page and do not fetch it again) and a code, then
 * {@link ResultListener#onResult} hears null, so that the screen still shows the track. Codes:
 * <ul>
 * <li>-1: the answer is not a status page (no body of at least six fields)</li>
 * <li>-2: no answer (bad url, connection or read failure)</li>
 * <li>-3: a status page whose numbers cannot be read</li>
 * <li>an HTTP status code: the server answered other than 200 OK</li>
 * </ul>
 * Only -1 and -3 say that the server has no readable status page; the others may pass.
 */
public class ItemCallbacks extends MetadataLoadTask<String, StreamMetadata> {

    /**
     * Hears the result of one fetch on the main thread.
     */
    public interface ResultListener {

        /**
         * @param metadata the stream's metadata, or null when the page could not be read
         */
        void onResult(StreamMetadata metadata);

        /**
         * @param url  the stream url whose status page could not be read
         * @param code why it could not be read (see {@link ItemCallbacks})
         */
        void onError(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public ItemCallbacks(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Stored first, so an error on any following line still reaches onError with this url.
            url = params[0];
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // 15 s limits on both connecting and reading, so a dead server ends in -2 instead of
            // blocking the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Stream servers answer a player with the stream itself; a browser gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is reported as that status code.
                return fail(status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The whole answer is read into memory before parsing.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return parse(bytes.toString("UTF-8"));
        } catch (IOException e) {
            // Malformed urls and timeouts are IOExceptions too, so they all become -2.
            return fail(-2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private StreamMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas of the title inside the seventh field; e.g.
        // "12,1,40,100,9,128,A, B" gives the title "A, B". With no body the array is empty.
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        // Six fields suffice: without a seventh, description stays unset.
        if (fields.length < 6) {
            return fail(-1);
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            // fields[4], the unique listener count, is skipped.
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(-3);
        }
        if (fields.length > 6) {
            // Html.fromHtml turns entities in the title into text, e.g. &amp; into &.
            metadata.description = Html.fromHtml(fields[6].trim()).toString();
        }
        return metadata;
    }

    private StreamMetadata fail(int code) {
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // errorCode is read only for a null result; fail set it on the worker thread before this
        // runs.
        if (metadata == null) {
            listener.onError(url, errorCode);
        }
        listener.onResult(metadata);
    }
}
