/*
 * Downloads queued requests one by one on the worker thread. The request's extras give the source
 * URL, the target path, an optional Accept header and a list of refused MIME types. It reports the
 * start, progress after every buffer, and then one of downloaded, cancelled or error, each through
 * broadcast, which copies the request's extras onto the outgoing intent. onDestroy raises a
 * volatile flag that the copy loop checks between reads. A cancelled or failed download deletes
 * its partial file.
 */
package com.ralronia.alkahefmoaqly44;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches one URL at a time over HTTP into the path it is given. Every broadcast of a download
 * carries back the extras it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_DOWNLOADED = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.ralronia.alkahefmoaqly44.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralronia.alkahefmoaqly44.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralronia.alkahefmoaqly44.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralronia.alkahefmoaqly44.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralronia.alkahefmoaqly44.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralronia.alkahefmoaqly44.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralronia.alkahefmoaqly44.extra.TOTAL_BYTES";

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent request, Intent broadcastIntent) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied after the broadcast's own, so they override any extra of the
        // same name.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Sent before connecting, so receivers learn of the attempt even when the connection then
        // fails.
        broadcast(intent, new Intent(BROADCAST_DOWNLOADING));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299, including a 3xx that was not followed, is treated as
            // a failure.
            if (code < 200 || code > 299) {
                throw new IOException(url + ": HTTP " + code);
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, trimmed and lower-cased: Audio/MPEG; charset=x
            // becomes audio/mpeg. The refused list must therefore hold lower-case types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(url + ": " + type);
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as the total unchanged.
            final long total = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            long done = 0;
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy within one
                // buffer of up to 8192 bytes.
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // One progress broadcast per read: a 1 MB file read in 8192-byte chunks sends
                    // at least 128 of them.
                    broadcast(intent, new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast(intent, new Intent(BROADCAST_CANCELLED));
            } else {
                broadcast(intent, new Intent(BROADCAST_DOWNLOADED));
            }
        } catch (IOException e) {
            file.delete();
            broadcast(intent, new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
