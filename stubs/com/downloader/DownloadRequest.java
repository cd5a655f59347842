// Stands in for the PRDownloader library, which no registry here serves: one download of url into dirPath/fileName,
// resumed with a Range request where the server answers 206, else started over.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadRequest {
    /**
     * This stub runs every download in turn on one shared thread, while PRDownloader spreads
     * downloads over a pool of several threads.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final String url;
    private final File file;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;
    private int downloadId;
    private long currentBytes;
    volatile Status status;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public DownloadRequest build() {
        return this;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        downloadId = PRDownloader.add(this);
        resume();
        return downloadId;
    }

    void resume() {
        status = Status.RUNNING;
        worker.execute(this::run);
    }

    void pause() {
        status = Status.PAUSED;
    }

    void cancel() {
        boolean paused = status == Status.PAUSED;
        status = Status.CANCELLED;
        if (paused) {
            cancelled();
        }
    }

    private void cancelled() {
        PRDownloader.requests.remove(downloadId);
        file.delete();
        mainThread.post(onCancelListener::onCancel);
    }

    private void run() {
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (currentBytes > 0) {
                connection.setRequestProperty("Range", "bytes=" + currentBytes + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                currentBytes = 0;
            }
            long totalBytes = currentBytes + connection.getContentLengthLong();
            mainThread.post(onStartOrResumeListener::onStartOrResume);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, currentBytes > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; status == Status.RUNNING && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    currentBytes += n;
                    Progress progress = new Progress(currentBytes, totalBytes);
                    mainThread.post(() -> onProgressListener.onProgress(progress));
                }
            }
            if (status == Status.PAUSED) {
                mainThread.post(onPauseListener::onPause);
            } else if (status == Status.CANCELLED) {
                cancelled();
            } else {
                PRDownloader.requests.remove(downloadId);
                mainThread.post(onDownloadListener::onDownloadComplete);
            }
        } catch (IOException e) {
            PRDownloader.requests.remove(downloadId);
            // This stub's onError passes no argument, while PRDownloader's onError receives an
            // Error that describes the failure.
            mainThread.post(onDownloadListener::onError);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
