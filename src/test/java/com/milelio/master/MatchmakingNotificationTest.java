/*
 * Runs MainActivity and calls its JavaScript bridge the way the web game would, then reads the
 * notification that the shadowed NotificationManager holds under NOTIFICATION_ID. The tests cover
 * the posted and paused texts, the cancel when matchmaking stops, clearing at creation a saved run
 * older than MAX_DURATION_MS, and how a denial and a later grant of the notification permission
 * feed back into posting. Most checks come after idling the main looper, which runs queued
 * main-thread work before the assertions.
 */
package com.milelio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The matchmaking notification as the web game drives it through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MatchmakingNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void matchmakingPostsRepostsWhenPausedAndCancelsWhenItStops() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.GomokuNative bridge = bridge(controller.get());
        bridge.setMatchmaking(true, System.currentTimeMillis());
        // Runs any work queued on the main thread so the notification can be read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在匹配，点击查看", text());
        Notification posted = notifications.getNotification(MainActivity.NOTIFICATION_ID);
        assertEquals(R.drawable.ic_stat_gomoku, posted.getSmallIcon().getResId());
        // A positive timeout means the post carries its own expiry.
        assertTrue(posted.getTimeoutAfter() > 0);

        // No idle follows the pause, so the new text has to be posted during the pause itself.
        controller.pause();
        assertEquals("匹配已挂起，点击返回继续", text());

        bridge.setMatchmaking(false, 0L);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(MainActivity.NOTIFICATION_ID));
    }

    @Test
    public void aSavedMatchmakingOverAnHourOldIsCancelledOnCreate() {
        // Saves an active matchmaking that started two hours ago and leaves a notification posted
        // under the same id, so creation has something stale to clear.
        app.getSharedPreferences(MainActivity.MATCHMAKING_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.KEY_MATCHMAKING_ACTIVE, true)
                .putLong(MainActivity.KEY_MATCHMAKING_STARTED_AT,
                        System.currentTimeMillis() - 2 * MatchmakingNotificationState.MAX_DURATION_MS)
                .commit();
        app.getSystemService(NotificationManager.class).notify(MainActivity.NOTIFICATION_ID,
                new Notification.Builder(app, "left-over").setSmallIcon(R.drawable.ic_stat_gomoku).build());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(notifications.getNotification(MainActivity.NOTIFICATION_ID));
    }

    @Test
    public void permissionStateFollowsTheGrantAndAGrantPostsTheNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.GomokuNative bridge = bridge(activity);
        // The denial follows activity setup, so the bridge has to report the current grant when it
        // is asked, not the grant at creation.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.setMatchmaking(true, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", bridge.notificationPermission());
        // Without the permission the system shows nothing.
        app.getSystemService(NotificationManager.class).cancelAll();

        // The request returns true, and the shadow records which permission was asked for; the
        // grant and its result are then supplied by hand, as a user answering the dialog would.
        assertTrue(bridge.requestNotificationPermission());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Passing the grant back through onRequestPermissionsResult is what brings the matchmaking
        // notification back, with no further setMatchmaking call.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", bridge.notificationPermission());
        assertEquals("正在匹配，点击查看", text());
    }

    /**
     * Finds the object MainActivity registered on its WebView under JS_INTERFACE; the casts expect
     * the content view's first child to be a container whose first child is the WebView.
     * SelfUpdateTest reuses this lookup.
     */
    static MainActivity.GomokuNative bridge(MainActivity activity) {
        WebView webView = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup)
                activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return (MainActivity.GomokuNative) shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
    }

    private String text() {
        Notification notification = notifications.getNotification(MainActivity.NOTIFICATION_ID);
        // Null when nothing is posted under NOTIFICATION_ID; a posted notification is expected to
        // carry EXTRA_TEXT.
        return notification == null ? null
                : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
