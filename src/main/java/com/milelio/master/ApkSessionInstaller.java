/*
 * Installs an APK over the running app through a PackageInstaller session on Android 12+, asking
 * the system not to require user confirmation. The id of the one in-flight session is persisted in
 * shared preferences so ApkInstallStatusReceiver can match its status broadcast and clear it.
 * install and clearPendingSession both change that id inside one lock, so within this process only
 * one thread at a time reads and rewrites it. A committed session still in progress makes install
 * return ALREADY_PENDING; an uncommitted leftover is abandoned and replaced. Every failure in
 * install abandons the new session, clears the stored id and is rethrown.
 */
package com.milelio.master;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ApkSessionInstaller {
    static final String ACTION_INSTALL_STATUS = "com.milelio.master.action.INSTALL_STATUS";
    static final String ACTION_RESUME_USER_ACTION =
            "com.milelio.master.action.RESUME_INSTALL_USER_ACTION";
    static final String EXTRA_SESSION_ID = "com.milelio.master.extra.INSTALL_SESSION_ID";
    static final String PREFS_NAME = "apk_session_install";
    static final String KEY_PENDING_SESSION_ID = "pending_session_id";
    static final String KEY_PENDING_USER_ACTION_URI = "pending_user_action_uri";

    /**
     * Guards the read-check-write sequence on KEY_PENDING_SESSION_ID shared by install and
     * clearPendingSession.
     */
    private static final Object INSTALL_LOCK = new Object();

    /**
     * STARTED means a new session was committed; ALREADY_PENDING means an earlier committed
     * session is still awaiting its result. Failures are thrown, not returned.
     */
    enum Result {
        STARTED,
        ALREADY_PENDING,
    }

    private ApkSessionInstaller() {
    }

    /**
     * Preconditions: API 31+ and a readable regular file; either failure throws before any session
     * or preference is touched.
     */
    static Result install(Context context, File apkFile) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw new IllegalStateException("PackageInstaller silent update requires Android 12+");
        }
        if (context == null || apkFile == null || !apkFile.isFile() || !apkFile.canRead()) {
            throw new IllegalArgumentException("Verified update APK is unavailable");
        }

        Context appContext = context.getApplicationContext();
        PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (INSTALL_LOCK) {
            final int pendingSessionId = prefs.getInt(KEY_PENDING_SESSION_ID, -1);
            if (pendingSessionId >= 0) {
                PackageInstaller.SessionInfo info = installer.getSessionInfo(pendingSessionId);
                // A sealed and committed session is already with the system, so no duplicate is
                // created; if getSessionInfo returns null the session no longer exists and only
                // the key is dropped.
                if (info != null && info.isSealed() && info.isCommitted()) {
                    return Result.ALREADY_PENDING;
                }
                if (info != null) {
                    installer.abandonSession(pendingSessionId);
                }
                prefs.edit().remove(KEY_PENDING_SESSION_ID).commit();
            }

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );
            // Limits the session to updating this app's own package.
            params.setAppPackageName(appContext.getPackageName());
            // The system may still require confirmation; that arrives as
            // STATUS_PENDING_USER_ACTION and is handled by the receiver.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

            final int sessionId = installer.createSession(params);
            // The id is persisted before any bytes are written so the receiver can match the
            // result; if the write fails the new session is abandoned and an IOException is
            // thrown.
            if (!prefs.edit().putInt(KEY_PENDING_SESSION_ID, sessionId).commit()) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
                prefs.edit().remove(KEY_PENDING_SESSION_ID).commit();
                throw new IOException("Could not persist the update session identifier");
            }

            boolean committed = false;
            PackageInstaller.Session session = null;
            try {
                session = installer.openSession(sessionId);
                // Copies the file in 64 KiB chunks into the session entry "base.apk" with its
                // declared length; fsync flushes the bytes before the streams close and the
                // session is committed.
                try (InputStream input = new FileInputStream(apkFile);
                     OutputStream output = session.openWrite("base.apk",
                             0,
                             apkFile.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                    session.fsync(output);
                }

                Intent statusIntent = new Intent(appContext, ApkInstallStatusReceiver.class)
                        .setAction(ACTION_INSTALL_STATUS)
                        .putExtra(EXTRA_SESSION_ID, sessionId);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_MUTABLE;
                // Using the session id as request code gives each session its own PendingIntent;
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        appContext,
                        sessionId,
                        statusIntent,
                        flags
                );
                session.commit(pendingIntent.getIntentSender());
                committed = true;
                return Result.STARTED;
            } catch (Exception e) {
                try {
                    if (session != null) {
                        session.abandon();
                    } else {
                        installer.abandonSession(sessionId);
                    }
                } catch (Exception abandonError) {
                    e.addSuppressed(abandonError);
                }
                prefs.edit().remove(KEY_PENDING_SESSION_ID).commit();
                throw e;
            } finally {
                // The session is closed on every path; the stored id survives only when commit was
                // reached.
                if (session != null) {
                    try {
                        session.close();
                    } catch (Exception ignored) {
                    }
                }
                if (!committed) {
                    prefs.edit().remove(KEY_PENDING_SESSION_ID).commit();
                }
            }
        }
    }

    /**
     * Clears only when the stored id equals the given one, so a late result for an older session
     * cannot erase a newer session's id; null context or negative id does nothing.
     */
    static void clearPendingSession(Context context, int sessionId) {
        if (context == null || sessionId < 0) return;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (INSTALL_LOCK) {
            if (prefs.getInt(KEY_PENDING_SESSION_ID, -1) == sessionId) {
                prefs.edit().remove(KEY_PENDING_SESSION_ID).commit();
            }
        }
    }
}
