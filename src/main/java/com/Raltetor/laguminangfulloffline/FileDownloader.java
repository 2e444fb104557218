/*
 * Runs queued download intents one at a time on the IntentService worker thread. Each body is
 * streamed into a sibling .part file, which is renamed to TO_PATH only once it is complete. A
 * CANCEL intent enters cancelled as soon as it is started, and the copy loop checks that set after
 * every read. The result helper copies the request's extras onto every broadcast so that listeners
 * can match it to its download.
 */
package com.Raltetor.laguminangfulloffline;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports each step as a local
 * broadcast that carries every extra of the request. CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.sampledev.laguminangfulloffline.extra.";
    private static final String BROADCAST = "com.sampledev.laguminangfulloffline.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.sampledev.laguminangfulloffline.FileDownloader.action.CANCEL";

    /**
     * URLs whose CANCEL has arrived. Handled on the main thread so that it reaches the running
     * download; the CANCEL intent's own turn in the queue, after every download queued before it,
     * clears its URL again.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // For example, with the queue [download A, download A, CANCEL A], the running A stops at
        // its next read. The second A is answered CANCELLED without any request, and CANCEL's own
        // turn then lets later downloads of A run.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.remove(fromUri);
        else if (cancelled.contains(fromUri))
            send("CANCELLED", intent);
        else
            download(intent, fromUri, intent.getStringExtra(EXTRA + "TO_PATH"));
    }

    private void download(Intent request, String fromUri, String toPath) {
        send("DOWNLOADING", request);
        // Writing to a .part file means TO_PATH never holds a partial download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 ends in ERROR before a .part file is created; the finally
            // block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.download_http_error, code));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" is checked as
            // "text/html", while the error message reports the full header.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                sendError(request, getString(R.string.download_refused, type));
                return;
            }
            // getContentLength is -1 when the server sends no length, and that value is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // The read runs before the cancel check, so a chunk read after a cancel is
                // dropped, and end of stream (-1) also ends the loop. One PROGRESS broadcast
                // follows each chunk: a 40000-byte body read in full buffers reports 16384, 32768,
                // then 40000.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(fromUri); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // This is checked again because the loop also ends at end of stream; a cancel that
            // arrives after the last read still discards the file.
            if (cancelled.contains(fromUri)) {
                part.delete();
                send("CANCELLED", request);
            } else if (part.renameTo(new File(toPath)))
                send("DOWNLOADED", request);
            else
                throw new IOException(toPath);
        } catch (IOException e) {
            part.delete();
            // String.valueOf turns a null message into "null", so the broadcast always carries an
            // ERROR_MESSAGE.
            sendError(request, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(String name, Intent request) {
        broadcastManager.sendBroadcast(result(name, request));
    }

    private void sendError(Intent request, String message) {
        broadcastManager.sendBroadcast(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
