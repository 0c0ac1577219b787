/*
 * Runs ImageLoader against a local HTTP server that returns a small PNG for /logo.png and a 404
 * with no body for any other path. It checks that the listener hears one success with the decoded
 * size and one failure, in call order, delivered through the main thread.
 */
package com.dorlavia.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Test
    public void imageLoadsAndErrorAnswerFails() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] image = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
                if (found) {
                    exchange.getResponseBody().write(image);
                }
                exchange.close();
            }
        });
        server.start();
        String base = String.format("http://127.0.0.1:%s", server.getAddress().getPort());

        final List<String> results = new ArrayList<String>();
        // One thread keeps the two downloads in call order, so the order of the result list is
        // fixed.
        ImageLoader loader = new ImageLoader(Robolectric.setupActivity(Activity.class), 1, new ImageLoader.Listener() {
            @Override
            public void onImageLoaded(String id, Bitmap bitmap) {
                results.add(String.format("loaded %s %sx%s", id, bitmap.getWidth(), bitmap.getHeight()));
            }

            @Override
            public void onImageFailedToLoad(String id) {
                results.add("failed " + id);
            }
        });
        loader.load("logo", base + "/logo.png");
        loader.load("close", base + "/close.png");
        // Results are added only when the main looper runs the posted callbacks, so the loop idles
        // it every 10 ms until both arrive or about 5 s pass.
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        assertEquals(Arrays.asList("loaded logo 4x4", "failed close"), results);
    }
}
