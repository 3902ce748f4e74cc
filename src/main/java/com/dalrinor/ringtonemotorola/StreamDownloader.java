/*
 * Makes one HTTP request per call and streams the body into a file, checking the status and
 * content type before the file is created. The listener sizes the buffer, is told the length, then
 * gets the running byte count after each buffer is written and can stop the copy at any report.
 * The connection is always disconnected, and the file is deleted unless the whole body was
 * written.
 */
package com.dalrinor.ringtonemotorola;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class StreamDownloader {

    /**
     * Follows a download: told the total size, then the bytes written after each buffer; it
     * answers true when the download is to stop.
     */
    public interface DownloadListener {
        int getBufferSize();

        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private StreamDownloader() {
    }

    /**
     * Sends the accept header (if any), and throws an IOException for an answer other than 2xx or
     * of an unacceptable MIME type, before the file is touched. The body is read in buffers of the
     * listener's buffer size; progress is reported after each one is written. A stopped or failed
     * download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // The request is sent here, so the Accept header has to be set before this call.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so the collection must hold lowercase types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength is -1 when the server gives no length.
            listener.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int n = 0;
                while (n >= 0) {
                    int filled = 0;
                    // Fills the whole buffer before writing, since one read may return fewer
                    // bytes; n becomes -1 at the end of the stream, which also ends the outer
                    // loop.
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += n;
                    }
                    // The last buffer can be partial or empty: a 20000-byte body with an 8192-byte
                    // buffer reports 8192, 16384 and 20000, while a 16384-byte body reports 16384
                    // twice.
                    out.write(buffer, 0, filled);
                    progress += filled;
                    if (listener.reportProgress(progress)) {
                        // Returning skips complete = true, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
