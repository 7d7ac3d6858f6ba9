package com.ixrovo.myapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one after another on a thread of its own, and reports each through
 * local FileDownloader broadcasts that echo the request's extras. The CANCEL action stops the
 * downloads of a URL that were requested before it.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.ixrovo.myapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixrovo.myapp.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.ixrovo.myapp.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixrovo.myapp.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.ixrovo.myapp.extra.TIMESTAMP";
    /** Progress broadcasts are at most this often, besides the first and the last. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private LocalBroadcastManager broadcastManager;
    private ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Time of the latest CANCEL for each URL; requests stamped no later than it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /** Requests not yet finished; read and written on the main thread only. */
    private int pending;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // One thread, so downloads run strictly one after another in the order they were
        // requested.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdown() does not interrupt; a download already queued or running goes on to its end.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every start, a cancel included, records its id; stopSelf(lastStartId) then stops the
        // service only if no later start has arrived.
        lastStartId = startId;

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP, the cancel is stamped now, so it covers every request of that
            // URL made before it.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            // With nothing in flight a cancel stops the service here; otherwise the last finishing
            // download stops it.
            if (pending == 0)
                stopSelf(startId);
        } else {
            // Counted before queueing, so the service cannot stop between queueing and running
            // this request.
            pending++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // The decrement is posted to the main thread because pending is not
                    // synchronized and may be touched only there.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--pending == 0)
                                stopSelf(lastStartId);
                        }
                    });
                }
            });
        }

        // A killed service is not restarted and its lost requests are not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Fetches one request into a partial file beside TO_PATH and renames it to TO_PATH when it is
     * complete. The partial file is removed on cancel or error. An existing TO_PATH is kept unless
     * OVERWRITE is set.
     */
    private void download(Intent request) {
        // TO_PATH is required; the File constructor takes no null path.
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));

        // A request cancelled while it waited in the queue replies CANCELLED without touching the
        // network.
        if (isCancelled(request)) {
            send(reply(request, "CANCELLED"));
            return;
        }

        // An existing target counts as done, and the server is not contacted.
        if (target.exists() && !request.getBooleanExtra("com.ixrovo.myapp.extra.OVERWRITE", false)) {
            send(reply(request, "DOWNLOADED"));
            return;
        }

        send(reply(request, "DOWNLOADING"));
        // Writing to a separate file means TO_PATH only ever appears complete.
        File part = new File(target.getPath() + ".part");

        try {
            if (!fetch(request, part)) {
                part.delete();
                send(reply(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(reply(request, "DOWNLOADED"));
            } else {
                // A failed rename goes down the error path, so the partial file is removed there.
                throw new IOException("Unable to rename " + part + " to " + target);
            }
        } catch (IOException e) {
            part.delete();
            Intent error = reply(request, "ERROR");
            error.putExtra("com.ixrovo.myapp.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        }
    }

    /**
     * GETs FROM_URI with the ACCEPT_HEADER into part, refusing the UNACCEPTABLE_MIME_TYPES.
     * Returns false when the request was cancelled on the way.
     */
    private boolean fetch(Intent request, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();

        try {
            String accept = request.getStringExtra("com.ixrovo.myapp.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Only 200 counts as success; any other status becomes an ERROR broadcast that carries
            // the status line.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.ixrovo.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare media type is compared, lower-cased: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg". Entries of the refused list must therefore be lower case to
            // match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);

            // An unknown length goes out as 0, the value AudioCacheService reads when it is absent.
            long total = Math.max(connection.getContentLength(), 0);
            part.getParentFile().mkdirs();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0, nextReport = 0;
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect within one 16 KiB read.
                    // The finally blocks close the streams before download() deletes the part.
                    if (isCancelled(request))
                        return false;

                    out.write(buffer, 0, count);
                    done += count;

                    long now = SystemClock.elapsedRealtime();
                    // nextReport starts at 0, so the first chunk reports at once; after that,
                    // reports come at most every 250 ms.
                    if (now >= nextReport) {
                        sendProgress(request, done, total);
                        nextReport = now + PROGRESS_INTERVAL_MS;
                    }
                }

                // Always sent, so receivers see the final byte count even when the last chunk fell
                // inside the interval.
                sendProgress(request, done, total);
                return true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A cancel in the same millisecond as the request still cancels it. A request without a
        // TIMESTAMP reads 0, so any cancel of its URL applies to it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = reply(request, "PROGRESS");
        progress.putExtra("com.ixrovo.myapp.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.ixrovo.myapp.extra.TOTAL_BYTES", total);
        send(progress);
    }

    /** A broadcast of the given kind carrying all the extras of the request. */
    private static Intent reply(Intent request, String kind) {
        Intent i = new Intent(BROADCAST + kind);
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's extras lets receivers tell downloads apart by FROM_URI or TO_PATH.
        i.putExtras(request);
        return i;
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast);
    }
}
