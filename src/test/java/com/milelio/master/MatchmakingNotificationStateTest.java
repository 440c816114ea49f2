/*
 * Drives the state object behind the matchmaking notification through its calls and checks its
 * answers: which start times update accepts, the timeout that reconcile derives, and the action
 * each reconcile returns as the clock moves. Every test uses a new state, and later assertions
 * rely on whatever state the earlier calls left.
 */
package com.milelio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milelio.master.MatchmakingNotificationState.Action;

import org.junit.Test;

/** When the matchmaking notification is posted, reposted or cancelled. */
public class MatchmakingNotificationStateTest {
    private static final long HOUR = MatchmakingNotificationState.MAX_DURATION_MS;

    @Test
    public void onlyAStartInThePastHourIsLegal() {
        MatchmakingNotificationState state = new MatchmakingNotificationState();
        // A start later than the current time is rejected, and so is one exactly an hour old, so
        // nothing becomes active.
        assertFalse(state.update(true, 2_000L, 1_000L));
        assertFalse(state.update(true, 1_000L, 1_000L + HOUR));
        assertFalse(state.isActive());

        assertTrue(state.update(true, 1_000L, HOUR));
        assertEquals(1_000L, state.getStartedAt());
        // The timeout is the time left in the hour: the start 1000 plus HOUR, minus the current
        // 5000.
        assertEquals(1_000L + HOUR - 5_000L, state.reconcile(5_000L).timeoutAfterMs);
    }

    @Test
    public void theSameTextIsPostedOnceAndAClockGoingBackwardsEndsIt() {
        MatchmakingNotificationState state = new MatchmakingNotificationState();
        state.setForeground(true);
        state.update(true, 1_000L, 2_000L);
        assertEquals(Action.POST, state.reconcile(2_000L).action);
        assertEquals(Action.NONE, state.reconcile(3_000L).action);

        // A current time earlier than the start ends matchmaking with a cancel, after which
        // reconcile has nothing more to do.
        assertEquals(Action.CANCEL, state.reconcile(500L).action);
        assertFalse(state.isActive());
        assertEquals(Action.NONE, state.reconcile(600L).action);
    }

    @Test
    public void aRestoreWithoutAStartTimeStaysInactiveAndCancelsOnce() {
        MatchmakingNotificationState state = new MatchmakingNotificationState();
        // A restore marked active but carrying start time 0 does not activate, yet the first
        // reconcile still sends one cancel.
        state.restore(true, 0L);
        assertFalse(state.isActive());
        assertEquals(Action.CANCEL, state.reconcile(1_000L).action);
        assertEquals(Action.NONE, state.reconcile(2_000L).action);
    }
}
