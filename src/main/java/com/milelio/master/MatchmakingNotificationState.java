/*
 * Decides whether a matchmaking notification should be posted, left as is or cancelled, without
 * touching Android itself. Callers feed matchmaking state through update and visibility through
 * setForeground, then call reconcile to get an Update with the action, text and remaining timeout.
 * A matchmaking run counts as active for under MAX_DURATION_MS from its start time. After restore,
 * the first reconcile cancels any notification left from before even though this instance posted
 * nothing.
 */
package com.milelio.master;

import android.os.Build;

final class MatchmakingNotificationState {
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    static final long MAX_DURATION_MS = 60L * 60L * 1000L;

    enum Action { NONE, POST, CANCEL }

    static final class Update {
        final Action action;
        final String text;
        /**
         * Milliseconds left before the one-hour cap while active, at least 1; 0 when the state is
         * inactive.
         */
        final long timeoutAfterMs;

        Update(Action action, String text, long timeoutAfterMs) {
            this.action = action;
            this.text = text;
            this.timeoutAfterMs = timeoutAfterMs;
        }
    }

    private boolean active;
    private long startedAt;
    private boolean foreground;
    private String lastPostedText;
    private boolean needsInitialCancel;

    static boolean shouldRequestPermission(boolean permissionRequired, boolean canRequest) {
        return permissionRequired && canRequest;
    }

    static boolean shouldOpenMatchStatus(boolean permissionRequired) {
        return permissionRequired;
    }

    /**
     * Returns "denied" if notifications are off, the channel is blocked, or on API 33+
     * POST_NOTIFICATIONS is not granted; below API 33 the runtime grant is ignored.
     */
    static String permissionState(int sdkInt,
                                  boolean postNotificationsGranted,
                                  boolean channelAllowed,
                                  boolean notificationsAllowed) {
        boolean runtimePermissionReady = sdkInt < Build.VERSION_CODES.TIRAMISU
                || postNotificationsGranted;
        return !runtimePermissionReady || !channelAllowed || !notificationsAllowed
                ? "denied" : "granted";
    }

    /**
     * Active only when both the saved flag and a positive start time survive; clearing
     * lastPostedText makes the next active reconcile post again.
     */
    void restore(boolean wasActive, long restoredStartedAt) {
        active = wasActive && restoredStartedAt > 0L;
        startedAt = active ? restoredStartedAt : 0L;
        foreground = false;
        lastPostedText = null;
        needsInitialCancel = true;
    }

    /**
     * Accepts a start that is positive, not in the future and under an hour old, e.g. start 1,000
     * and now 3,601,000 gives exactly 3,600,000, which is rejected. Returns true when activity or
     * start time changed; a new start also forces a repost.
     */
    boolean update(boolean matchmaking, long candidateStartedAt, long nowMs) {
        boolean legal = matchmaking
                && candidateStartedAt > 0L
                && candidateStartedAt <= nowMs
                && nowMs - candidateStartedAt < MAX_DURATION_MS;
        boolean changed;
        if (legal) {
            changed = !active || startedAt != candidateStartedAt;
            active = true;
            startedAt = candidateStartedAt;
            if (changed) lastPostedText = null;
        } else {
            changed = active;
            active = false;
            startedAt = 0L;
        }
        return changed;
    }

    boolean setForeground(boolean currentForeground) {
        if (foreground == currentForeground) return false;
        foreground = currentForeground;
        return true;
    }

    /**
     * Expires the state if the clock went back before the start or the cap was reached; when
     * inactive, CANCEL is returned once for something posted or a pending initial cancel, then
     * NONE.
     */
    Update reconcile(long nowMs) {
        if (active && (nowMs < startedAt || nowMs - startedAt >= MAX_DURATION_MS)) {
            active = false;
            startedAt = 0L;
        }
        if (!active) {
            boolean staleNotification = lastPostedText != null || needsInitialCancel;
            lastPostedText = null;
            needsInitialCancel = false;
            return staleNotification
                    ? new Update(Action.CANCEL, null, 0L)
                    : new Update(Action.NONE, null, 0L);
        }

        String text = foreground
                ? "正在匹配，点击查看"
                : "匹配已挂起，点击返回继续";
        // Text unchanged since the last post means NONE, still carrying the current remaining
        // time.
        if (text.equals(lastPostedText)) {
            return new Update(Action.NONE, text, remainingMs(nowMs));
        }
        lastPostedText = text;
        needsInitialCancel = false;
        return new Update(Action.POST, text, remainingMs(nowMs));
    }

    boolean isActive() { return active; }

    long getStartedAt() { return startedAt; }

    void invalidatePostedState() { lastPostedText = null; }

    /**
     * E.g. start 1,000 and now 601,000 gives 3,600,000 − 600,000 = 3,000,000; a negative elapsed
     * time counts as 0.
     */
    private long remainingMs(long nowMs) {
        return Math.max(1L, MAX_DURATION_MS - Math.max(0L, nowMs - startedAt));
    }
}
