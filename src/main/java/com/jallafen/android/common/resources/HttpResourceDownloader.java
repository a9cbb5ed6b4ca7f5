/*
 * Downloads one URL into a named file under cache/resources. It fires the start callback at once
 * on the caller's thread, then runs the request asynchronously. Every result, success or error, is
 * posted back to the main looper. On any failure the partial file is deleted before the error is
 * reported.
 */
package com.jallafen.android.common.resources;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a file into the app's cache directory (cache/resources/), so it can be shared through
 * the FileProvider. The listener is called on the main thread.
 */
public class HttpResourceDownloader {

    public interface Listener {
        void onStartDownloading();

        void onReceived(String localFilePath);

        void onErrorReceived(Throwable error);
    }

    /**
     * One client is shared by every downloader instance.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void download(Activity activity, String url, String fileName, final Listener listener) {
        File directory = new File(activity.getCacheDir(), "resources");
        directory.mkdirs();
        // An existing file with the same name is overwritten by the next download.
        final File file = new File(directory, fileName);

        listener.onStartDownloading();

        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes both the response and the sink. Opening the sink
                // creates or truncates the file even when the reply turns out to be an error.
                try (Response body = response; BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    if (!body.isSuccessful()) {
                        // Throwing here sends a non-2xx reply through the same delete-and-report
                        // path as an I/O failure.
                        throw new IOException("Download failed: HTTP " + body.code());
                    }
                    sink.writeAll(body.body().source());
                } catch (IOException e) {
                    // Removes whatever was partly written or truncated, so no broken file is left
                    // behind.
                    file.delete();
                    fail(e);
                    return;
                }

                // Reached only after the try block has closed the sink, so the file is fully
                // flushed before the listener reads it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(file.getAbsolutePath());
                    }
                });
            }

            private void fail(final Throwable error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onErrorReceived(error);
                    }
                });
            }
        });
    }
}
