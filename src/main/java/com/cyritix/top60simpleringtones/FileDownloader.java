/*
 * Each request opens an HTTP connection to FROM_URI and turns away an error status or a refused
 * content type, then copies the body to TO_PATH in 64 KiB chunks. It broadcasts DOWNLOADING before
 * copying, PROGRESS after each chunk, and DOWNLOADED at the end. A cancel during copying
 * broadcasts CANCELLED instead. Any IO or runtime failure broadcasts ERROR with the exception's
 * message. Both of these outcomes delete the partly written file.
 */
package com.cyritix.top60simpleringtones;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/*
* Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time. Each broadcast that it
* sends carries the request's extras back.
*/
public class FileDownloader extends AudioCacheWorker {
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // With no TO_PATH, String.valueOf yields the text "null", so the failure paths still have
        // a File to delete.
        File file = new File(String.valueOf(intent.getStringExtra(EXTRA_TO_PATH)));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status of 400 or more becomes an IOException and so an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refusedTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any ';' is compared, after lowercasing, so "Text/HTML;
            // charset=utf-8" matches a list entry "text/html".
            if (type != null && refusedTypes != null
                    && refusedTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Refused content type " + type);
            // This is -1 when the server sends no length, and it goes into every PROGRESS
            // broadcast as it stands.
            long total = connection.getContentLengthLong();
            reply(new Intent(BROADCAST_DOWNLOADING), intent);
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // cancelled is set when the service is destroyed and is checked before each
                    // chunk is written. The stream is closed before the file is deleted, and
                    // return skips DOWNLOADED.
                    if (cancelled) {
                        out.close();
                        file.delete();
                        reply(new Intent(BROADCAST_CANCELLED), intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // done is cumulative: reads of 65536 and then 34464 bytes send 65536, then
                    // 100000.
                    reply(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, done)
                            .putExtra(EXTRA_TOTAL_BYTES, total), intent);
                }
            }
            reply(new Intent(BROADCAST_DOWNLOADED), intent);
        } catch (IOException | RuntimeException e) {
            file.delete();
            // A message-less exception sends the text "null" here.
            reply(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())), intent);
        } finally {
            // This runs on every path, including the early return after a cancel.
            if (connection != null)
                connection.disconnect();
        }
    }
}
