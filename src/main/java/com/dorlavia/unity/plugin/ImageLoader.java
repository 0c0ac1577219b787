/*
 * Each load call queues a download on a fixed pool. The worker fetches the URL and decodes the
 * stream to a Bitmap, then posts exactly one callback to the activity's UI thread: success with
 * the bitmap, or failure. Each callback is tagged with the caller's id, so several loads can share
 * one listener.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on a pool of threads and reports each one, by its id, on the activity's UI thread.
 */
public class ImageLoader {
    public interface Listener {
        void onImageLoaded(String id, Bitmap bitmap);

        void onImageFailedToLoad(String id);
    }

    private Activity _activity;
    private ExecutorService _executor;
    private Listener _listener;

    public ImageLoader(Activity activity, int threads, Listener listener) {
        _activity = activity;
        // With one thread, downloads run one at a time in call order, which ImageLoaderTest relies
        // on for the order of its results.
        _executor = Executors.newFixedThreadPool(threads);
        _listener = listener;
    }

    public void load(final String id, final String url) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // A failed request or an error answer throws, and a body that is no image decodes
                // to null: both are reported as a failure.
                try (InputStream stream = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                }
                // The anonymous Runnable below can only capture a variable that is not reassigned,
                // so the result is copied here.
                final Bitmap loaded = bitmap;
                // Listeners always run on the UI thread, and only after that thread works through
                // its queue.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            _listener.onImageLoaded(id, loaded);
                        } else {
                            _listener.onImageFailedToLoad(id);
                        }
                    }
                });
            }
        });
    }
}
