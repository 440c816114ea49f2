/*
 * Builds a screen with the bundled game page in a WebView and the splash layered on top. The
 * splash fades out only once both the page has finished loading and its minimum display time has
 * passed or it was tapped. Matchmaking notification state lives in MatchmakingNotificationState
 * and is stored in private preferences. Each state change, lifecycle switch or permission grant is
 * turned into a post or a cancel through apply. The page calls the inner bridge for AI moves,
 * notification permission, matchmaking status and update installs. A non-exported receiver resumes
 * pending install confirmations.
 */
package com.milelio.master;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The app's start: the web game in a WebView with the launch splash on top, joined to the native
 * code through one JavaScript interface, GomokuNative.
 */
public final class MainActivity extends Activity {
    static final String JS_INTERFACE = "GomokuNative";
    static final String GAME_URL = "file:///android_asset/index.html";
    /**
     * Preferences file and keys written by setMatchmaking and read back in onCreate, so the state
     * outlives the process.
     */
    static final String MATCHMAKING_PREFS = "matchmaking_notification";
    static final String KEY_MATCHMAKING_ACTIVE = "active";
    static final String KEY_MATCHMAKING_STARTED_AT = "started_at";
    static final String CHANNEL_ID = "matchmaking";
    /**
     * One fixed id, so each post replaces the previous notification and cancel removes it.
     */
    static final int NOTIFICATION_ID = 1;
    private static final int REQUEST_NOTIFICATIONS = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MatchmakingNotificationState matchmaking = new MatchmakingNotificationState();
    private FrameLayout root;
    private GomokuSplashView splash;
    /**
     * The splash leaves only when both of these are set; splashDismissing keeps the fade from
     * starting twice.
     */
    private boolean pageReady;
    private boolean minimumShown;
    private boolean splashDismissing;
    private BroadcastReceiver resumeUserActionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new GomokuNative(), JS_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                pageReady = true;
                if (minimumShown) dismissSplash();
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        splash = new GomokuSplashView(this);
        // postAtTime counts on the uptimeMillis clock, so startedAt must be given on that clock.
        splash.setAnimationStartedListener(startedAt -> handler.postAtTime(this::onMinimumShown,
                startedAt + splash.getMinimumDisplayDurationMs()));
        // A tap counts as the minimum time having passed.
        splash.setDismissListener(this::onMinimumShown);
        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        splash.startAnimation();
        webView.loadUrl(GAME_URL);
        // Runs on its own thread so onCreate does not wait for the warm-up.
        new Thread(NativeGomokuAI::warmUp, "gomoku-ai-warmup").start();

        // A notification left by an earlier process is cancelled or brought up to date.
        SharedPreferences prefs = getSharedPreferences(MATCHMAKING_PREFS, MODE_PRIVATE);
        matchmaking.restore(prefs.getBoolean(KEY_MATCHMAKING_ACTIVE, false),
                prefs.getLong(KEY_MATCHMAKING_STARTED_AT, 0L));
        reconcileNotification();

        resumeUserActionReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                ApkInstallStatusReceiver.launchPendingUserAction(MainActivity.this);
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps from sending this broadcast.
        registerReceiver(resumeUserActionReceiver,
                new IntentFilter(ApkSessionInstaller.ACTION_RESUME_USER_ACTION), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (splash != null) splash.resumeAnimation();
        // Reconciles only when setForeground returns true.
        if (matchmaking.setForeground(true)) reconcileNotification();
        // A confirmation stored while the app was away opens now.
        ApkInstallStatusReceiver.launchPendingUserAction(this);
    }

    @Override
    protected void onPause() {
        if (splash != null) splash.pauseAnimation();
        if (matchmaking.setForeground(false)) reconcileNotification();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending onMinimumShown post so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        if (splash != null) splash.stopAnimation();
        unregisterReceiver(resumeUserActionReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_NOTIFICATIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Clears the posted-state record before reconciling, so the now-permitted notification
            // can be posted again.
            matchmaking.invalidatePostedState();
            reconcileNotification();
        }
    }

    /**
     * Reached from the timer or a tap; if the page is still loading, onPageFinished dismisses
     * later because minimumShown is set.
     */
    private void onMinimumShown() {
        if (splash == null) return;
        minimumShown = true;
        if (pageReady) dismissSplash();
        else splash.showLoadingHint();
    }

    private void dismissSplash() {
        if (splash == null || splashDismissing) return;
        splashDismissing = true;
        // Once the fade ends, splash becomes null, which the null checks in the lifecycle methods
        // rely on.
        splash.animate().alpha(0f).setDuration(splash.getDismissDurationMs()).withEndAction(() -> {
            splash.stopAnimation();
            root.removeView(splash);
            splash = null;
        }).start();
    }

    private void reconcileNotification() {
        apply(matchmaking.reconcile(System.currentTimeMillis()));
    }

    private void apply(MatchmakingNotificationState.Update update) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Actions other than CANCEL and POST leave the notification as it is.
        if (update.action == MatchmakingNotificationState.Action.CANCEL) {
            manager.cancel(NOTIFICATION_ID);
        } else if (update.action == MatchmakingNotificationState.Action.POST) {
            // The channel is created only if missing.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "匹配状态",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Brings back an existing instance of the activity instead of stacking a new one.
            Intent back = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_gomoku)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(update.text)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setTimeoutAfter(update.timeoutAfterMs)
                    .setContentIntent(PendingIntent.getActivity(this, 0, back,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private boolean postNotificationsGranted() {
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The bridge the web game calls; its methods run on the WebView's own thread. */
    public final class GomokuNative {
        /**
         * board is a JSON array of 225 cells (0 empty, 1 black, 2 white), forbidden a JSON array
         * of 225 booleans or empty. Returns the move as JSON, or null when there is none.
         */
        @JavascriptInterface
        public String chooseMove(String board, int aiColor, String forbidden) {
            // Malformed JSON in either array returns null to the page instead of throwing into the
            // WebView.
            try {
                JSONArray cells = new JSONArray(board);
                int[] values = new int[cells.length()];
                for (int index = 0; index < values.length; index++) values[index] = cells.getInt(index);
                boolean[] mask = null;
                // A null or empty forbidden string passes a null mask.
                if (forbidden != null && !forbidden.isEmpty()) {
                    JSONArray flags = new JSONArray(forbidden);
                    mask = new boolean[flags.length()];
                    for (int index = 0; index < mask.length; index++) mask[index] = flags.getBoolean(index);
                }
                NativeGomokuAI.Move move = NativeGomokuAI.chooseMove(values, aiColor, mask);
                if (move == null) return null;
                return new JSONObject().put("index", move.index).put("r", move.r).put("c", move.c)
                        .put("score", move.score).put("depth", move.depth).put("nodes", move.nodes)
                        .put("engine", move.engine).toString();
            } catch (JSONException malformed) {
                return null;
            }
        }

        @JavascriptInterface
        public String notificationPermission() {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            // A missing channel counts as enabled, since apply creates it with default importance
            // on the first post.
            return MatchmakingNotificationState.permissionState(Build.VERSION.SDK_INT,
                    postNotificationsGranted(),
                    channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE,
                    manager.areNotificationsEnabled());
        }

        /** Returns true when the page should show the match status itself. */
        @JavascriptInterface
        public boolean requestNotificationPermission() {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
            boolean permissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !postNotificationsGranted();
            if (MatchmakingNotificationState.shouldRequestPermission(permissionRequired, !isFinishing())) {
                // The permission dialog is requested on the UI thread, because bridge calls arrive
                // on another thread.
                runOnUiThread(() -> requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS));
            }
            return MatchmakingNotificationState.shouldOpenMatchStatus(permissionRequired);
        }

        /** startedAtMs is wall-clock time, as the page's Date.now(). */
        @JavascriptInterface
        public void setMatchmaking(boolean active, long startedAtMs) {
            // Runs on the UI thread, like the lifecycle callbacks that also touch matchmaking.
            runOnUiThread(() -> {
                long now = System.currentTimeMillis();
                matchmaking.update(active, startedAtMs, now);
                getSharedPreferences(MATCHMAKING_PREFS, MODE_PRIVATE).edit()
                        .putBoolean(KEY_MATCHMAKING_ACTIVE, matchmaking.isActive())
                        .putLong(KEY_MATCHMAKING_STARTED_AT, matchmaking.getStartedAt())
                        .apply();
                apply(matchmaking.reconcile(now));
            });
        }

        /**
         * Downloads the APK into the cache while computing its SHA-256, and installs it only when
         * the digest matches. Returns the install Result's name or a message for the page.
         */
        @JavascriptInterface
        public String installUpdate(String apkUrl, String sha256) {
            // A fixed name, so each download overwrites the last one.
            File apk = new File(getCacheDir(), "update.apk");
            String digest;
            try (InputStream input = new URL(apkUrl).openStream();
                 OutputStream output = new FileOutputStream(apk)) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[64 * 1024];
                // The digest is computed while streaming, so the file is read only once.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    sha.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // A BigInteger with signum 1 stays positive, and %064x restores leading zeros, so
                // a digest starting with byte 0x00 still begins with "00".
                digest = String.format("%064x", new BigInteger(1, sha.digest()));
            } catch (Exception error) {
                apk.delete();
                return "更新包下载失败：" + error.getMessage();
            }
            // A null sha256 never matches, so the file is deleted and nothing is installed.
            if (!digest.equalsIgnoreCase(sha256)) {
                apk.delete();
                return "更新包校验失败，请重新检查更新";
            }
            try {
                return ApkSessionInstaller.install(MainActivity.this, apk).name();
            } catch (Exception error) {
                return error.getMessage();
            }
        }
    }
}
