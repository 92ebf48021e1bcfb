/*
 * Runs each request on the IntentService worker: it fetches FROM_URI into TO_PATH and broadcasts
 * DOWNLOADING, then PROGRESS updates, then one of DOWNLOADED, CANCELLED or ERROR, each carrying
 * the request's extras. An existing target is reported as downloaded without fetching unless
 * OVERWRITE is set. A CANCELLED or ERROR outcome deletes the target file.
 */
package com.meldarex.sabou3;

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
 * Downloads a URL over HTTP(S) into a file and reports its progress and result by local broadcasts
 */
public class FileDownloader extends IntentService {

    /**
     * Set by onDestroy; the read loop checks it before each read, so a stopped service ends the
     * transfer within one more buffer.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent broadcast(String action, Intent request) {
        // Every broadcast carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the rest
        return new Intent("com.example.sabou3.FileDownloader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra("com.example.sabou3.extra.TO_PATH"));
        // Built up front so the skip path and the success path send the same broadcast.
        Intent downloaded = broadcast("DOWNLOADED", request);
        // Without OVERWRITE an existing file counts as already downloaded, and no connection is
        // opened.
        if (!request.getBooleanExtra("com.example.sabou3.extra.OVERWRITE", false) && file.exists()) {
            send(downloaded);
            return;
        }
        send(broadcast("DOWNLOADING", request));

        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.example.sabou3.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.example.sabou3.extra.ACCEPT_HEADER");
            if (accept!=null) connection.setRequestProperty("Accept", accept);

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.sabou3.extra.UNACCEPTABLE_MIME_TYPES");
            // Codes of 400 and up become messages such as "HTTP 404 Not Found"; nothing is
            // written, and the delete below then removes any file already at the target path.
            if (connection.getResponseCode() >= 400) {
                error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            } else if ((type!=null) && (unacceptable!=null)
                    && unacceptable.contains(type.replaceFirst(";.*", "").trim().toLowerCase(Locale.ROOT))) {
                // The type is compared without its parameters and in lower case, so "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg".
                error = "Unacceptable content type " + type;
            } else {
                // getContentLength gives -1 when the length is unknown; then bytes never equals
                // total, and progress is reported only every 64 KiB.
                long total = connection.getContentLength();
                long bytes = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Ends at end of stream or on cancel; a cancel leaves the loop with error
                    // still null.
                    for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Reports after at least 65536 new bytes, and once more at the exact end:
                        // with full 8192-byte reads and a total of 150000, reports come at 65536,
                        // 131072 and 150000.
                        if ((bytes - reported >= 65536) || (bytes == total)) {
                            reported = bytes;
                            send(broadcast("PROGRESS", request)
                                    .putExtra("com.example.sabou3.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.example.sabou3.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // A finished transfer keeps the file and returns before the delete below.
                if (!cancelled) {
                    send(downloaded);
                    return;
                }
            }
        } catch (IOException e) {
            // The exception's text becomes the ERROR_MESSAGE extra.
            error = e.toString();
        } finally {
            if (connection!=null) connection.disconnect();
        }

        // Reached after HTTP errors, rejected types, exceptions and cancels, so no partial or
        // rejected file stays at the target path.
        file.delete();
        // Only a cancel reaches this point with no error set.
        if (error==null) {
            send(broadcast("CANCELLED", request));
        } else {
            send(broadcast("ERROR", request).putExtra("com.example.sabou3.extra.ERROR_MESSAGE", error));
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
