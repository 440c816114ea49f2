package com.milelio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The start as the app joins it: splash over the game page, and the GomokuNative bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FrameLayout root;
    private WebView webView;
    private GomokuSplashView splash;

    @Before
    public void startApp() {
        // Frames follow the test's clock instead of running the splash to its end at once.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        splash = (GomokuSplashView) root.getChildAt(1);
        // The first frame attaches the views.
        idleFor(ShadowChoreographer.getFrameDelay().toMillis());
    }

    @Test
    public void splashLeavesOnlyOnceMinimumTimeHasPassedAndPageIsReady() throws Exception {
        waitForArtwork(splash);
        assertEquals(MainActivity.GAME_URL, shadowOf(webView).getLastLoadedUrl());
        finishPage();
        idleFor(splash.getMinimumDisplayDurationMs() - 20);
        assertSame(root, splash.getParent());

        idleFor(20 + splash.getDismissDurationMs() + 100);
        assertNull(splash.getParent());
        assertTrue(flag(splash, "stopped"));
    }

    @Test
    public void tapBeforePageIsReadyShowsLoadingHintUntilPageFinished() throws Exception {
        // The splash takes the press, so its parent hands it to no view beneath.
        assertTrue(splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)));
        idleFor(100);
        assertTrue(flag(splash, "showLoadingHint"));
        assertSame(root, splash.getParent());

        finishPage();
        idleFor(splash.getDismissDurationMs() + 100);
        assertNull(splash.getParent());
    }

    @Test
    public void bridgeCompletesFiveBlocksALoneFourAndRefusesAWrongLengthBoard() throws Exception {
        MainActivity.GomokuNative bridge = (MainActivity.GomokuNative)
                shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
        // White (2) has four in row 7, columns 3 to 6: the lower winning cell is (7, 2).
        int[] board = stones(new int[]{0, 2, 4, 6}, 0, 1, new int[]{3, 4, 5, 6}, 7, 2);
        JSONObject win = new JSONObject(bridge.chooseMove(new JSONArray(board).toString(), 2, ""));
        assertEquals(7 * 15 + 2, win.getInt("index"));
        assertEquals(7, win.getInt("r"));
        assertEquals(2, win.getInt("c"));
        assertEquals("java", win.getString("engine"));

        // Black (1) has four in row 7 closed at (7, 2) by white: white must take (7, 7).
        board = stones(new int[]{3, 4, 5, 6}, 7, 1, new int[]{0, 14}, 0, 2);
        board[7 * 15 + 2] = 2;
        JSONObject block = new JSONObject(bridge.chooseMove(new JSONArray(board).toString(), 2, null));
        assertEquals(7 * 15 + 7, block.getInt("index"));

        assertNull(bridge.chooseMove("[0,0,0]", 2, ""));
    }

    /** Places color a in row rowA at columnsA and color b in row rowB at columnsB. */
    static int[] stones(int[] columnsA, int rowA, int a, int[] columnsB, int rowB, int b) {
        int[] board = new int[15 * 15];
        for (int column : columnsA) board[rowA * 15 + column] = a;
        for (int column : columnsB) board[rowB * 15 + column] = b;
        return board;
    }

    private void finishPage() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.GAME_URL);
    }

    /** Frame by frame, as a paused Choreographer draws one frame per clock step. */
    static void idleFor(long millis) {
        for (long step; millis > 0; millis -= step) {
            step = Math.min(millis, ShadowChoreographer.getFrameDelay().toMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** The splash loads its artwork on a worker thread and starts once it is in. */
    static void waitForArtwork(GomokuSplashView splash) throws InterruptedException {
        for (int tries = 0; tries < 500 && splash.getBackground() != null; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("splash artwork loaded", splash.getBackground());
    }

    static boolean flag(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(target);
    }
}
