/*
 * Runs MainActivity once from start to end against files under stubs/server served on port 8000,
 * and prints what it saw instead of checking values. It points the itool.server property at
 * config.json and waits until the config lands in the JSON_DATA preferences. It then prints the
 * stored values, the toasts and the started intents. Finally it draws the window into
 * target/screen.png, which the NATIVE graphics mode lets produce real pixels.
 */
package com.galtedor.itool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The start (mvn -B test -Dtest=Launch): the app against stubs/server/ on 127.0.0.1:8000; saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to stubs/server, relative to the working directory; a
            // missing file makes readAllBytes throw before any headers are sent.
            byte[] body = Files.readAllBytes(Paths.get("stubs/server", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This must be set before setupActivity so that the activity's startup request reaches
        // this server, as in MainActivityTest.
        System.setProperty("itool.server", "http://127.0.0.1:8000/config.json");
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            SharedPreferences config = activity.getSharedPreferences("JSON_DATA", Context.MODE_PRIVATE);
            // OBB_VER serves as the sign that the config response has been stored.
            MainActivityTest.waitFor(() -> config.contains("OBB_VER"));
            System.out.println("config: " + config.getAll());
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
            // Each call removes the next started intent, so the loop drains the queue and stops at
            // null.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + intent);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop(0);
        }
    }
}
