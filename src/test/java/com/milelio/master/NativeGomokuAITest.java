/*
 * Calls NativeGomokuAI.chooseMove directly on 15 by 15 boards, stored row by row in one int array.
 * The tests check that forbidden cells are skipped, which cell an empty board opens on, and that
 * an out-of-range cell value or player gives null.
 */
package com.milelio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The move search's rules that the bridge relies on. */
@RunWith(RobolectricTestRunner.class)
public class NativeGomokuAITest {
    /**
     * Row 7, column 7 in row-major order: index 112.
     */
    private static final int CENTER = 7 * 15 + 7;

    @Test
    public void forbiddenCellsAreNeverPlayed() {
        // White's four in row 7 can finish at (7, 2) or (7, 7); (7, 2) is forbidden.
        int[] board = MainActivityTest.stones(new int[]{0, 2, 4, 6}, 0, 1, new int[]{3, 4, 5, 6}, 7, 2);
        boolean[] forbidden = new boolean[15 * 15];
        forbidden[7 * 15 + 2] = true;
        assertEquals(CENTER, NativeGomokuAI.chooseMove(board, 2, forbidden).index);
    }

    @Test
    public void emptyBoardOpensAtTheCentreOrTheLowestLegalCell() {
        int[] empty = new int[15 * 15];
        assertEquals(CENTER, NativeGomokuAI.chooseMove(empty, 1, null).index);

        boolean[] forbidden = new boolean[15 * 15];
        forbidden[CENTER] = true;
        forbidden[0] = true;
        // With the centre and cell 0 both forbidden, the empty board's answer is cell 1, the
        // lowest index left.
        assertEquals(1, NativeGomokuAI.chooseMove(empty, 1, forbidden).index);
    }

    @Test
    public void malformedInputGivesNoMove() {
        int[] board = new int[15 * 15];
        board[CENTER] = 3;
        assertNull(NativeGomokuAI.chooseMove(board, 2, null));
        // Player 3 is rejected even on an empty board.
        assertNull(NativeGomokuAI.chooseMove(new int[15 * 15], 3, null));
    }
}
