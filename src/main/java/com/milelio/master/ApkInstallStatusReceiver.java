/*
 * Handles the status broadcasts of this app's package-install session. It ignores broadcasts whose
 * session id does not match the one stored in the shared preferences of ApkSessionInstaller. When
 * the system asks for confirmation, it saves the confirmation intent as a URI and sends a resume
 * broadcast limited to this package. Any other status clears the stored state and shows the
 * outcome as a long toast. launchPendingUserAction is later called with an Activity to start the
 * saved confirmation and delete it once started.
 */
package com.milelio.master;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class ApkInstallStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !ApkSessionInstaller.ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            return;
        }
        // Prefers this app's own session extra and falls back to the one PackageInstaller adds; -1
        // if neither is present.
        int sessionId = intent.getIntExtra(
                ApkSessionInstaller.EXTRA_SESSION_ID,
                intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        );
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                ApkSessionInstaller.PREFS_NAME,
                Context.MODE_PRIVATE
        );
        // Drops negative ids and stale broadcasts, such as one for a session that install() has
        // since abandoned and replaced, so they cannot clear or toast over the current session.
        if (sessionId < 0 || prefs.getInt(ApkSessionInstaller.KEY_PENDING_SESSION_ID, -1) != sessionId) {
            return;
        }

        // Defaults to STATUS_FAILURE, so a broadcast without a status goes down the failure-toast
        // path.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        // The session is still pending here, so the stored session id is kept; only the
        // confirmation URI is added.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = getConfirmationIntent(intent);
            if (confirmation != null && savePendingUserAction(context, confirmation)) {
                context.sendBroadcast(new Intent(ApkSessionInstaller.ACTION_RESUME_USER_ACTION)
                        .setPackage(context.getPackageName()));
                return;
            }

            // Reached when the confirmation is missing or could not be saved; abandon errors are
            // ignored so the stored state is still cleared below.
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (Exception ignored) {
            }
            clearPendingUserAction(context);
            ApkSessionInstaller.clearPendingSession(context, sessionId);
            Toast.makeText(
                    context.getApplicationContext(),
                    "系统要求确认但确认入口不可用，请重新检查更新",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Every terminal status clears both keys before the toast, so a later install() starts
        // without a leftover pending session.
        clearPendingUserAction(context);
        ApkSessionInstaller.clearPendingSession(context, sessionId);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context.getApplicationContext(), "更新已完成", Toast.LENGTH_LONG).show();
        } else {
            // Uses the system's failure text when it is non-blank, otherwise a fixed fallback
            // message.
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (message == null || message.trim().isEmpty()) {
                message = "系统安装未完成，请重新检查更新";
            }
            Toast.makeText(
                    context.getApplicationContext(),
                    "更新未完成：" + message,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Uses the typed overload on API 33+ and the untyped one below it. Returns null when the extra
     * is absent or cannot be read.
     */
    private static Intent getConfirmationIntent(Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            }
            return intent.getParcelableExtra(Intent.EXTRA_INTENT);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Stores the confirmation as an intent: URI string because preferences hold no Intents;
     * commit() is synchronous, so the result says whether it was really written, and false makes
     * the caller abandon the session.
     */
    private static boolean savePendingUserAction(Context context, Intent confirmation) {
        final String uri;
        try {
            uri = confirmation.toUri(Intent.URI_INTENT_SCHEME);
        } catch (RuntimeException ignored) {
            return false;
        }
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                ApkSessionInstaller.PREFS_NAME,
                Context.MODE_PRIVATE
        );
        return prefs.edit().putString(ApkSessionInstaller.KEY_PENDING_USER_ACTION_URI, uri).commit();
    }

    private static void clearPendingUserAction(Context context) {
        context.getApplicationContext()
                .getSharedPreferences(ApkSessionInstaller.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(ApkSessionInstaller.KEY_PENDING_USER_ACTION_URI)
                .commit();
    }

    /**
     * Removes the URI only after startActivity succeeds, so a failed parse or launch keeps it for
     * another try; returns false when nothing is saved or any exception occurs.
     */
    static boolean launchPendingUserAction(Activity activity) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                ApkSessionInstaller.PREFS_NAME,
                Context.MODE_PRIVATE
        );
        String uri = prefs.getString(ApkSessionInstaller.KEY_PENDING_USER_ACTION_URI, null);
        if (uri == null || uri.isEmpty()) return false;
        try {
            activity.startActivity(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME));
            prefs.edit()
                    .remove(ApkSessionInstaller.KEY_PENDING_USER_ACTION_URI)
                    .commit();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
