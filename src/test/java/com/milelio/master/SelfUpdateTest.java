/*
 * Exercises installUpdate on the activity's JavaScript bridge, and the install status broadcasts
 * handled by ApkInstallStatusReceiver, against the shadowed PackageInstaller and the installer's
 * shared preferences. Each test starts a new activity and writes a small temporary file, together
 * with its SHA-256, as the update. The tests check that a matching digest opens one session and
 * records its id, that a committed session blocks another, that a wrong digest leaves no file or
 * session, and that a stale id is replaced. They also check that a status for another session
 * changes nothing.
 */
package com.milelio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Self-update through the bridge, and the install result that comes back to the app. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    private final SharedPreferences prefs =
            app.getSharedPreferences(ApkSessionInstaller.PREFS_NAME, Context.MODE_PRIVATE);
    private MainActivity activity;
    private MainActivity.GomokuNative bridge;
    private File source;
    private String sourceSha256;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = MatchmakingNotificationTest.bridge(activity);
        byte[] apk = "a small update".getBytes("UTF-8");
        source = File.createTempFile("update", ".apk");
        source.deleteOnExit();
        Files.write(source.toPath(), apk);
        StringBuilder hex = new StringBuilder();
        // An upper-case hex digest, two digits per byte, passed by the tests as the expected hash.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02X", b));
        sourceSha256 = hex.toString();
    }

    @Test
    public void aVerifiedUpdateStartsOneSessionAndACommittedOneIsPending() {
        // A file URI with its matching digest opens one install session, and its id is stored as
        // pending.
        assertEquals("STARTED", bridge.installUpdate(source.toURI().toString(), sourceSha256));
        assertEquals(1, installer.getMySessions().size());
        int sessionId = installer.getMySessions().get(0).getSessionId();
        assertEquals(sessionId, prefs.getInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, -1));

        PackageInstaller.SessionInfo info = installer.getSessionInfo(sessionId);
        // Marking the session sealed and committed mimics one already handed to the system, so a
        // second request is refused and opens no further session.
        info.sealed = true;
        info.isCommitted = true;
        assertEquals("ALREADY_PENDING", bridge.installUpdate(source.toURI().toString(), sourceSha256));
        assertEquals(1, installer.getMySessions().size());
    }

    @Test
    public void aWrongDigestLeavesNoFileAndNoSession() {
        // Replacing the first two hex digits with 00 gives a digest that no longer matches the
        // file.
        String answer = bridge.installUpdate(source.toURI().toString(), "00" + sourceSha256.substring(2));
        assertEquals("更新包校验失败，请重新检查更新", answer);
        // After the failed check no copy named update.apk may remain in the cache directory, and
        // no session may be open.
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
        assertTrue(installer.getMySessions().isEmpty());
    }

    @Test
    public void aPendingIdTheInstallerNoLongerKnowsIsDropped() {
        // 4242 names no session the installer has, so the next install has to replace it with the
        // new session's id.
        prefs.edit().putInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, 4242).commit();
        assertEquals("STARTED", bridge.installUpdate(source.toURI().toString(), sourceSha256));
        assertNotEquals(4242, prefs.getInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, -1));
        assertEquals(1, installer.getMySessions().size());
    }

    @Test
    public void aConfirmationRequestIsOpenedByTheRunningActivity() {
        prefs.edit().putInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, 7).commit();
        // The confirmation travels inside the status broadcast as EXTRA_INTENT, and the running
        // activity is expected to start it.
        Intent confirmation = new Intent(Intent.ACTION_VIEW, Uri.parse("package:com.milelio.master"));
        app.sendBroadcast(status(7, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(confirmation.getAction(), started.getAction());
        assertEquals(confirmation.getData(), started.getData());
        // Once the confirmation has been started, no confirmation URI stays saved, while the
        // session itself stays pending.
        assertNull(prefs.getString(ApkSessionInstaller.KEY_PENDING_USER_ACTION_URI, null));
        assertEquals(7, prefs.getInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, -1));
    }

    @Test
    public void successClearsThePendingSessionAndAnotherSessionsResultChangesNothing() {
        prefs.edit().putInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, 7).commit();
        // A success for session 8 while 7 is pending is ignored: no toast, and the stored id stays
        // 7.
        app.sendBroadcast(status(8, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, prefs.getInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, -1));
        assertNull(ShadowToast.getLatestToast());

        app.sendBroadcast(status(7, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更新已完成", ShadowToast.getTextOfLatestToast());
        // Success for the pending session removes its id, so the read falls back to the default
        // -1.
        assertEquals(-1, prefs.getInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, -1));
    }

    @Test
    public void aConfirmationRequestWithoutItsIntentAbandonsTheSession() throws Exception {
        // A real session is created so that its abandonment shows up as getSessionInfo returning
        // null.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        prefs.edit().putInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, sessionId)
                .putString(ApkSessionInstaller.KEY_PENDING_USER_ACTION_URI, "intent:#Intent;end").commit();
        // Even with a URI saved, a pending-user-action result that lacks EXTRA_INTENT abandons the
        // session and removes both keys.
        app.sendBroadcast(status(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(installer.getSessionInfo(sessionId));
        assertFalse(prefs.contains(ApkSessionInstaller.KEY_PENDING_SESSION_ID));
        assertFalse(prefs.contains(ApkSessionInstaller.KEY_PENDING_USER_ACTION_URI));
    }

    /** An install result as the installer sends it to the app's receiver. */
    private Intent status(int sessionId, int status) {
        // Addressed to the receiver class explicitly, so the broadcast reaches it here.
        return new Intent(ApkSessionInstaller.ACTION_INSTALL_STATUS)
                .setClass(app, ApkInstallStatusReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}
