/*
 * Starts MainActivity on a fixed phone-sized screen with native graphics and prints what happens
 * at each stage. The stages are the splash with its loaded artwork, a screenshot halfway through
 * its minimum display time, the page finishing, whether the splash has gone, a second screenshot,
 * and a move chosen through the bridge. It asserts nothing; its output and the two PNG files under
 * target are for a person to inspect.
 */
package com.milelio.master;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app under Robolectric, this machine's Android host, and tells what happens:
 * mvn -B test -Dtest=StartApp (not part of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Pausing the choreographer keeps frames from running on their own, so frame-driven work
        // advances only when the test idles.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        GomokuSplashView splash = (GomokuSplashView) root.getChildAt(1);
        MainActivityTest.idleFor(20);
        MainActivityTest.waitForArtwork(splash);
        System.out.println("splash shown, artwork loaded; minimum " + splash.getMinimumDisplayDurationMs() + " ms");
        // Halfway through the minimum display time the splash should still be up for the first
        // screenshot.
        MainActivityTest.idleFor(splash.getMinimumDisplayDurationMs() / 2);
        screenshot(activity.getWindow().getDecorView(), "target/start-splash.png");

        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        // Calling the client's onPageFinished by hand signals that the game page has loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.GAME_URL);
        // Waits the minimum display time plus the dismiss time, long enough for the splash to
        // leave if the finished page releases it.
        MainActivityTest.idleFor(splash.getMinimumDisplayDurationMs() + splash.getDismissDurationMs());
        System.out.println("splash " + (splash.getParent() == null ? "dismissed" : "still shown"));
        screenshot(activity.getWindow().getDecorView(), "target/start-game.png");

        MainActivity.GomokuNative bridge = (MainActivity.GomokuNative)
                shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
        System.out.println("JavaScript interface " + MainActivity.JS_INTERFACE + ": " + bridge);
        // Black at (7,7) and (8,8), white at (7,8); the bridge takes the board as JSON text, then
        // 2 as the player and an empty string.
        int[] board = new int[15 * 15];
        board[7 * 15 + 7] = 1;
        board[7 * 15 + 8] = 2;
        board[8 * 15 + 8] = 1;
        System.out.println("chooseMove(black 7,7 8,8; white 7,8) = "
                + bridge.chooseMove(new JSONArray(board).toString(), 2, ""));
    }

    /**
     * Draws the view into a bitmap of its current size and writes it as a PNG at quality 100 to
     * the given path, which is relative to the working directory.
     */
    private static void screenshot(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + path);
    }
}
