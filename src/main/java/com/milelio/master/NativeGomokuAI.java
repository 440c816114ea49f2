/*
 * Picks a gomoku move on a 15 by 15 board given as a flat array of 0 empty, 1 black and 2 white,
 * with an optional mask of forbidden cells. chooseMove first asks the native library loaded at
 * class initialization, and accepts its answer only if it names a legal empty cell. Otherwise the
 * Java path runs an immediate win and block check, then a bounded threat-space search, then
 * iterative-deepening alpha-beta under a 1.1 second budget. Both Java searches score cells through
 * precomputed 11-cell line windows and work on a Position whose put and remove calls must be
 * paired. The transposition table, Zobrist keys and pattern tables are static and shared across
 * calls, and chooseMove runs one call at a time because it is synchronized.
 */
package com.milelio.master;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no instances because of the private constructor. The two entry points, warmUp and
 * chooseMove, are static synchronized methods, so they lock the same class monitor and never run
 * at the same time.
 */
final class NativeGomokuAI {
    /**
     * Board side length. A cell index is row * SIZE + column, so the 225 cells run from 0 to 224
     * and the centre cell (7,7) is 112.
     */
    static final int SIZE = 15;

    /**
     * Cell values expected in the board array. chooseMoveJava rejects any board holding a value
     * outside EMPTY..WHITE.
     */
    private static final int EMPTY = 0;
    private static final int BLACK = 1;
    private static final int WHITE = 2;

    /**
     * Evaluation weights, whose order sets urgency: a five outranks an open four, which outranks a
     * double three, a simple four, an open three and so on. patternScore picks one of these and
     * evaluateLine sums them, so changing a weight shifts both move ordering and leaf scores.
     */
    private static final int WIN = 100_000_000;
    private static final int FOUR = 1_800_000;
    private static final int BROKEN_THREE = 18_000;
    private static final int TWO = 220;
    private static final int OPEN_FOUR = 12_000_000;
    private static final int OPEN_THREE = 85_000;
    private static final int OPEN_TWO = 1_800;
    private static final int DOUBLE_THREE = 650_000;
    private static final int ONE = 12;

    /**
     * Wall-clock budget for the Java search, 1.1 s measured from entry to chooseMoveJava. Both the
     * threat search and the alpha-beta loop stop once System.nanoTime passes the resulting
     * deadline.
     */
    private static final long SEARCH_BUDGET_NS = 1_100_000_000L;
    /**
     * MAX_DEPTH bounds iterative deepening. CANDIDATE_LIMIT and ROOT_LIMIT cap how many ranked
     * cells are kept before tactical and strategic extras are appended. MATE_DISTANCE is
     * subtracted from WIN once per ply, so a quicker five scores higher.
     */
    private static final int MAX_DEPTH = 12;
    private static final int CANDIDATE_LIMIT = 96;
    private static final int ROOT_LIMIT = 24;
    private static final int MATE_DISTANCE = 32;

    /**
     * Each cell sees an 11-cell window per direction, with itself at offset 5, encoded in base 3.
     * That gives 3^11 = 177,147 codes (LOCAL_CODE_COUNT). Pattern counts are packed in 5-bit
     * fields read through PATTERN_MASK. NO_PATTERN (-1) marks candidates built without analysis
     * and also means no move. INVALID_PATTERN marks an occupied or out-of-range cell.
     */
    private static final int LOCAL_LENGTH = 11;
    private static final int PATTERN_MASK = 31;
    private static final int NO_PATTERN = -1;
    private static final int INVALID_PATTERN = 0x7fffffff;
    private static final int LOCAL_CODE_COUNT = 177_147;
    /**
     * Up to 64 tactical cells and 8 strategic anchors can be appended after the ranked list.
     * THREAT_PLY is the ply budget of the threat search, which ends in fail, forced win, or
     * unknown when the deadline cut it short. TACTICAL_LEAF_LIMIT bounds how many leaves per
     * iteration get the extra winning-cell scans in evaluateLeaf.
     */
    private static final int MAX_TACTICAL_CANDIDATES = 64;
    private static final int MAX_GLOBAL_CANDIDATES = 8;
    private static final int THREAT_PLY = 10;
    private static final int THREAT_FAIL = 0;
    private static final int THREAT_WIN = 1;
    private static final int THREAT_UNKNOWN = 2;
    private static final int TACTICAL_LEAF_LIMIT = 3_200;
    /**
     * Set on the first warmUp call whatever the outcome, so later calls return false without
     * touching the library.
     */
    private static boolean warmUpAttempted;

    /**
     * Runs the native warm-up at most once per class load. It returns false when warm-up was
     * already attempted, when the library failed to load, or when the native call throws a link
     * error or runtime exception. The Java fallback stays usable in every one of these cases.
     */
    static synchronized boolean warmUp() {
        if (warmUpAttempted) return false;
        warmUpAttempted = true;
        if (!NATIVE_LIBRARY_LOADED) return false;
        try {
            return warmUpNative();
        } catch (UnsatisfiedLinkError | RuntimeException error) {
            Log.w("NativeGomokuAI", "C++ warmup unavailable; move selection remains available", error);
            return false;
        }
    }

    /**
     * Set once by the static block below. When it is false, every chooseMove goes straight to the
     * Java search.
     */
    private static final boolean NATIVE_LIBRARY_LOADED;

    static {
        // Both a missing library and a security refusal are caught, so class initialization never
        // fails because of the native side.
        boolean loaded;
        try {
            System.loadLibrary("gomoku_ai");
            loaded = true;
        } catch (UnsatisfiedLinkError | SecurityException error) {
            Log.w("NativeGomokuAI", "C++ search library unavailable; retaining the Java fallback", error);
            loaded = false;
        }
        NATIVE_LIBRARY_LOADED = loaded;
    }

    /**
     * Result of a move choice. r and c are derived from index, so index 112 gives row 7, column 7.
     * score, depth and nodes are the figures reported by whichever engine produced the move, as
     * named by engine.
     */
    static final class Move {
        final int index;
        final int r;
        final int c;
        final double score;
        final int depth;
        final int nodes;
        final String engine;

        /**
         * Constructor for the Java path; engine defaults to "java".
         */
        Move(int index, double score, int depth, int nodes) {
            this(index, score, depth, nodes, "java");
        }

        Move(int index, double score, int depth, int nodes, String engine) {
            this.index = index;
            this.r = index / SIZE;
            this.c = index % SIZE;
            this.score = score;
            this.depth = depth;
            this.nodes = nodes;
            this.engine = engine;
        }
    }

    /**
     * The four line directions as (row step, column step): horizontal, vertical, down-right and
     * down-left. Every scan walks each one both ways, so these four cover all eight neighbours.
     */
    private static final int[][] DIRECTIONS = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
    /**
     * Shape tables over window values 0 empty, 1 own, and 2 opponent or off-board. A four is a
     * span one stone short of five: either a run of four closed on exactly one side, or one of
     * three gapped shapes. Open threes are solid or gapped with both ends empty. Broken threes are
     * seven-cell shapes with extra empty room beside the stones. LineStats counts how many rows of
     * each table occur in a window.
     */
    private static final int[][] FOUR_PATTERNS = {
            {0, 1, 1, 1, 1, 2}, {2, 1, 1, 1, 1, 0}, {1, 0, 1, 1, 1}, {1, 1, 0, 1, 1}, {1, 1, 1, 0, 1}
    };
    private static final int[][] OPEN_THREE_PATTERNS = {
            {0, 1, 1, 1, 0}, {0, 1, 0, 1, 1, 0}, {0, 1, 1, 0, 1, 0}
    };
    private static final int[][] BROKEN_THREE_PATTERNS = {
            {0, 0, 1, 1, 1, 0, 0}, {0, 0, 1, 0, 1, 1, 0}, {0, 1, 1, 0, 1, 0, 0}, {0, 1, 0, 1, 1, 0, 0}
    };
    private static final int[] OPEN_FOUR_PATTERN = {0, 1, 1, 1, 1, 0};
    private static final int[] OPEN_TWO_PATTERN = {0, 1, 1, 0};

    /**
     * Ranks candidates by descending score, then tactical ones first, then by row and column
     * ascending. Ties therefore always resolve the same way, so a given board gives the same
     * search order every time.
     */
    private static final Comparator<Candidate> CANDIDATE_ORDER = (left, right) -> {
        int byScore = Double.compare(right.score, left.score);
        if (byScore != 0) return byScore;
        int byTactical = Boolean.compare(right.tactical, left.tactical);
        if (byTactical != 0) return byTactical;
        int byRow = Integer.compare(left.r, right.r);
        return byRow == 0 ? Integer.compare(left.c, right.c) : byRow;
    };

    private NativeGomokuAI() {}

    /**
     * Tries the native engine only for a well-formed board and a valid colour. The returned
     * payload is read as index, score, depth and node count. It is accepted only when all four
     * values are finite, the index is a whole number naming an empty cell, and that cell is not
     * forbidden (a mask of the wrong length is ignored). Negative depth or node counts are clamped
     * to 0. Any other outcome, including an exception, logs a warning and runs the Java search on
     * the same inputs.
     */
    static synchronized Move chooseMove(int[] board, int aiColor, boolean[] forbidden) {
        if (NATIVE_LIBRARY_LOADED && board != null && board.length == SIZE * SIZE
                && (aiColor == BLACK || aiColor == WHITE)) {
            try {
                double[] payload = chooseMoveNative(board, aiColor, forbidden);
                if (payload != null && payload.length >= 4 && Double.isFinite(payload[0])
                        && Double.isFinite(payload[1]) && Double.isFinite(payload[2])
                        && Double.isFinite(payload[3])) {
                    int index = (int) payload[0];
                    // payload[0] == index rejects a fractional index such as 37.5, which the int
                    // cast alone would truncate to 37.
                    if (payload[0] == index && index >= 0 && index < board.length && board[index] == EMPTY
                            && (forbidden == null || forbidden.length != board.length || !forbidden[index])) {
                        return new Move(index, payload[1], Math.max(0, (int) payload[2]),
                                Math.max(0, (int) payload[3]), "cpp");
                    }
                }
                Log.w("NativeGomokuAI", "C++ search returned an invalid move; using Java fallback");
            } catch (UnsatisfiedLinkError | RuntimeException error) {
                Log.w("NativeGomokuAI", "C++ search failed; using Java fallback", error);
            }
        }
        return chooseMoveJava(board, aiColor, forbidden);
    }

    /**
     * Returns null for a malformed board or colour. Otherwise the cheapest certainties come first
     * (an immediate five, then a single forced block), then the threat search for a forcing win,
     * then iterative deepening. Each iteration orders its moves using the previous one's best
     * move, killer slots and history.
     */
    private static Move chooseMoveJava(int[] board, int aiColor, boolean[] forbidden) {
        if (board == null || board.length != SIZE * SIZE || (aiColor != BLACK && aiColor != WHITE)) return null;
        // Every cell must be 0, 1 or 2, because Position and the Zobrist slots are indexed by
        // colour.
        for (int cell : board) if (cell < EMPTY || cell > WHITE) return null;
        // Touching FallbackHolder builds the geometry, Zobrist keys and transposition table before
        // started is read, so their one-time construction is not counted against the 1.1 s budget.
        FallbackHolder.ensureInitialized();
        long started = System.nanoTime();
        long deadline = started + SEARCH_BUDGET_NS;
        // Position clones the board, so the search can place and lift stones without changing the
        // caller's array.
        Position root = new Position(board, forbidden);
        int opponent = aiColor == BLACK ? WHITE : BLACK;
        List<Candidate> initial = candidates(root, aiColor, CANDIDATE_LIMIT);
        // On an empty board, candidates returns only the centre, or nothing if the centre is
        // forbidden; in that case firstEmpty picks the lowest-index legal cell. So the centre
        // return two lines down is reached only when the centre is allowed. When no legal empty
        // cell exists at all, firstEmpty gives -1 and the result is null.
        if (initial.isEmpty()) {
            int fallback = firstEmpty(root);
            return fallback < 0 ? null : new Move(fallback, 0, 0, 0);
        }
        if (root.stones == 0) return new Move(7 * SIZE + 7, 0, 0, 0);

        // An immediate five wins outright. If the opponent has exactly one five-completing cell,
        // taking it is forced. With two or more such cells no single block helps, so the code
        // falls through to the searches.
        List<Candidate> immediate = winningMoves(root, aiColor, SIZE * SIZE);
        if (!immediate.isEmpty()) return new Move(immediate.get(0).index, WIN, 0, 0);
        List<Candidate> block = winningMoves(root, opponent, SIZE * SIZE);
        if (block.size() == 1) return new Move(block.get(0).index, 92_000_000, 0, 0);

        // The Context constructor advances the shared table's generation, which hides all entries
        // left by earlier calls.
        Context context = new Context(root, aiColor, deadline, TACTICAL_LEAF_LIMIT);
        // A move is returned here only for a proven forced win. An unknown result caused by a
        // timeout is treated the same as a failure.
        Candidate threatMove = findThreatSpaceMove(root, aiColor, initial, THREAT_PLY, deadline);
        if (threatMove != null) return new Move(threatMove.index, WIN, 0, 0);

        List<Candidate> rootMoves = rootCandidates(root, aiColor, opponent, initial);
        // best starts as the top-ranked root move, so a search aborted during depth 1 still
        // returns a move.
        Candidate best = rootMoves.isEmpty() ? initial.get(0) : rootMoves.get(0);
        double bestScore = best.score;
        int previousBest = best.index;
        int stableIterations = 0;

        // Each iteration resets the tactical-leaf quota and re-sorts the root moves, putting the
        // previous best first. An aborted iteration is discarded, so the result of the last
        // completed depth is kept.
        for (int depth = 1; depth <= MAX_DEPTH; depth++) {
            context.tacticalLeaves = 0;
            sortMoves(rootMoves, context, 0, context.rootMove, NO_PATTERN);
            SearchResult result = searchRoot(root, rootMoves, depth, context);
            if (result.aborted) break;
            if (result.move != null) {
                best = result.move;
                bestScore = result.score;
                context.rootMove = best.index;
            }
            context.completedDepth = depth;
            // A score within 1,000 of WIN comes from a found five (WIN minus 32 per ply), and
            // deeper iterations cannot improve on it.
            if (result.score >= WIN - 1_000) break;
            if (best.index == previousBest) stableIterations++; else stableIterations = 0;
            previousBest = best.index;
            // Early stop needs all four conditions: depth is at least 5, the same best move has
            // held for two further iterations, no root move is tactical, and at least 0.18 s has
            // passed.
            if (depth >= 5 && stableIterations >= 2 && !hasTacticalCandidate(rootMoves)
                    && System.nanoTime() - started >= 180_000_000L) break;
        }
        // nodes counts every search call across all iterations, not just the last one.
        return new Move(best.index, bestScore, context.completedDepth, context.nodes);
    }

    /**
     * Returns the lowest-index cell that is empty and not forbidden, or -1 when there is none.
     */
    private static int firstEmpty(Position board) {
        for (int index = 0; index < board.board.length; index++) if (board.empty(index) && !board.forbidden[index]) return index;
        return -1;
    }

    private static boolean hasTacticalCandidate(List<Candidate> moves) {
        for (Candidate move : moves) if (move.tactical) return true;
        return false;
    }

    /**
     * Reads the neighbourhood counters that Position keeps current. A radius of 3 or more uses the
     * 7x7 box and anything smaller uses the 5x5 box, so only these two radii are distinguished.
     */
    private static boolean nearStone(Position board, int index, int radius) {
        return radius >= 3 ? board.nearThree[index] > 0 : board.nearTwo[index] > 0;
    }

    /**
     * Builds the move list for color from cells near stones: within 3 while at most 12 stones are
     * down, within 2 after that. While at most 4 stones are down, the 7x7 block around the centre
     * is added. Each cell is scored from both sides' pattern counts plus its centre value. The top
     * limit cells (at least 1) come first, then up to 64 more tactical cells, then a few strategic
     * anchors. The result can hold up to limit + 72 cells, and its tail is not in score order.
     */
    private static List<Candidate> candidates(Position board, int aiColor, int limit) {
        if (board.stones == 0) {
            // Index 112 is the centre cell (7,7).
            return board.forbidden[112] ? new ArrayList<>() : singletonCandidate(board, aiColor, 112);
        }
        int opponent = aiColor == BLACK ? WHITE : BLACK;
        int radius = board.stones <= 12 ? 3 : 2;
        ArrayList<Candidate> raw = new ArrayList<>(160);
        for (int index = 0; index < board.board.length; index++) {
            int row = FallbackHolder.GEOMETRY.rows[index];
            int column = FallbackHolder.GEOMETRY.cols[index];
            boolean center = board.stones <= 4 && Math.abs(row - 7) <= 3 && Math.abs(column - 7) <= 3;
            // Occupied and forbidden cells never become candidates.
            if (!board.empty(index) || board.forbidden[index] || (!center && !nearStone(board, index, radius))) continue;
            int own = analyzeMove(board, index, aiColor);
            int enemy = analyzeMove(board, index, opponent);
            // A cell is tactical if either side would make a five, four or three there, so pure
            // blocking cells count too.
            boolean tactical = patternTactical(own) || patternTactical(enemy);
            raw.add(new Candidate(index, own, enemy, tactical, moveOrderingScore(own, enemy)
                    + FallbackHolder.GEOMETRY.positionValues[index]));
        }
        // Only when no cell passes the proximity filter is every legal empty cell taken, ranked by
        // centre value alone.
        if (raw.isEmpty()) {
            for (int index = 0; index < board.board.length; index++) {
                if (board.empty(index) && !board.forbidden[index]) {
                    raw.add(new Candidate(index, NO_PATTERN, NO_PATTERN, false, FallbackHolder.GEOMETRY.positionValues[index]));
                }
            }
        }
        raw.sort(CANDIDATE_ORDER);
        // Capacity hint only; the loops below decide the actual size.
        int ordinaryLimit = Math.min(raw.size(), Math.max(1, limit) + 80);
        ArrayList<Candidate> ordinary = new ArrayList<>(ordinaryLimit);
        boolean[] present = new boolean[board.board.length];
        // added advances in step with index here, so this loop copies the first limit entries of
        // the sorted list.
        for (int index = 0, added = 0; index < raw.size() && added < Math.max(1, limit); index++, added++) {
            Candidate candidate = raw.get(index);
            ordinary.add(candidate);
            present[candidate.index] = true;
        }

        // Up to 64 tactical cells ranked below the first limit are appended, so threats with low
        // ordering scores stay in the list. present prevents duplicates.
        for (int index = 0, added = 0; index < raw.size() && added < MAX_TACTICAL_CANDIDATES; index++) {
            Candidate candidate = raw.get(index);
            if (candidate.tactical && !present[candidate.index]) {
                ordinary.add(candidate);
                present[candidate.index] = true;
                added++;
            }
        }

        // Strategic anchors spread over the board are appended last: 8 while at most 8 stones are
        // down, 4 after that.
        for (Candidate candidate : globalStrategicMoves(board, aiColor, opponent,
                board.stones <= 8 ? MAX_GLOBAL_CANDIDATES : 4)) {
            if (!present[candidate.index]) {
                ordinary.add(candidate);
                present[candidate.index] = true;
            }
        }
        return ordinary;
    }

    /**
     * Builds a one-element list holding the analyzed cell, used for the opening centre move.
     */
    private static List<Candidate> singletonCandidate(Position board, int aiColor, int index) {
        ArrayList<Candidate> result = new ArrayList<>(1);
        int own = analyzeMove(board, index, aiColor);
        int opponent = analyzeMove(board, index, aiColor == BLACK ? WHITE : BLACK);
        result.add(new Candidate(index, own, opponent, patternTactical(own) || patternTactical(opponent),
                moveOrderingScore(own, opponent)));
        return result;
    }

    /**
     * Returns up to limit empty, legal anchor cells. The anchors are the centre, the points at
     * distance 2, 3, 5 and 7 from it along the eight compass lines, and a coarse grid. They are
     * ranked by centre value, then row, then column, and only the cells kept after trimming are
     * pattern-analyzed.
     */
    private static List<Candidate> globalStrategicMoves(Position board, int aiColor, int opponent, int limit) {
        boolean[] seen = new boolean[board.board.length];
        ArrayList<Candidate> anchors = new ArrayList<>();
        addAnchor(board, anchors, seen, 7, 7);
        for (int radius : new int[] {2, 3, 5, 7}) {
            // With radius 7, near is 0 and far is 14, so the last ring reaches the board edges.
            int near = 7 - radius;
            int far = 7 + radius;
            addAnchor(board, anchors, seen, near, 7);
            addAnchor(board, anchors, seen, far, 7);
            addAnchor(board, anchors, seen, 7, near);
            addAnchor(board, anchors, seen, 7, far);
            addAnchor(board, anchors, seen, near, near);
            addAnchor(board, anchors, seen, near, far);
            addAnchor(board, anchors, seen, far, near);
            addAnchor(board, anchors, seen, far, far);
        }

        // A coarse grid keeps every far-apart side region represented.
        int stride = Math.max(2, SIZE / 5);
        // stride is max(2, 15 / 5) = 3, so grid rows and columns are 1, 4, 7, 10 and 13. addAnchor
        // drops occupied, forbidden and already-seen cells.
        for (int row = 1; row < SIZE; row += stride) {
            for (int column = 1; column < SIZE; column += stride) {
                addAnchor(board, anchors, seen, row, column);
            }
        }

        anchors.sort((left, right) -> {
            int byPosition = Integer.compare(FallbackHolder.GEOMETRY.positionValues[right.index],
                    FallbackHolder.GEOMETRY.positionValues[left.index]);
            if (byPosition != 0) return byPosition;
            int byRow = Integer.compare(left.r, right.r);
            return byRow == 0 ? Integer.compare(left.c, right.c) : byRow;
        });
        // Example with all anchors free and limit 8: the kept cells are the centre (value 30), the
        // four axis points at distance 2 (28), and by row order three of the four axis points at
        // distance 3 (27). The cell (10,7) is dropped.
        if (anchors.size() > limit) anchors = new ArrayList<>(anchors.subList(0, limit));

        ArrayList<Candidate> result = new ArrayList<>(anchors.size());
        for (Candidate anchor : anchors) {
            int own = analyzeMove(board, anchor.index, aiColor);
            int enemy = analyzeMove(board, anchor.index, opponent);
            boolean tactical = patternTactical(own) || patternTactical(enemy);
            result.add(new Candidate(anchor.index, own, enemy, tactical,
                    moveOrderingScore(own, enemy) + FallbackHolder.GEOMETRY.positionValues[anchor.index]));
        }
        return result;
    }

    private static void addAnchor(Position board, ArrayList<Candidate> target, boolean[] seen,
                                  int row, int column) {
        if (!valid(row, column)) return;
        int index = row * SIZE + column;
        if (seen[index] || !board.empty(index) || board.forbidden[index]) return;
        seen[index] = true;
        target.add(new Candidate(index, NO_PATTERN, NO_PATTERN, false,
                FallbackHolder.GEOMETRY.positionValues[index]));
    }

    /**
     * Builds the root move list from three sources. It takes the first 24 entries of base, every
     * tactical cell from a fresh 96-wide candidate pass, and every cell where the opponent would
     * complete five. addRoot re-analyzes and deduplicates each one. Tactical cells sort ahead of
     * quiet ones, then CANDIDATE_ORDER applies. If nothing survived, base is returned.
     */
    private static List<Candidate> rootCandidates(Position board, int aiColor, int opponent,
                                                  List<Candidate> base) {
        ArrayList<Candidate> result = new ArrayList<>();
        boolean[] seen = new boolean[board.board.length];
        for (int index = 0, added = 0; index < base.size() && added < ROOT_LIMIT; index++, added++) {
            addRoot(board, result, seen, base.get(index), aiColor, opponent);
        }
        // max(96, 64) evaluates to 96.
        int tacticalLimit = Math.max(CANDIDATE_LIMIT, MAX_TACTICAL_CANDIDATES);
        for (Candidate candidate : candidates(board, aiColor, tacticalLimit)) {
            if (candidate.tactical) addRoot(board, result, seen, candidate, aiColor, opponent);
        }
        for (Candidate block : winningMoves(board, opponent, SIZE * SIZE)) {
            addRoot(board, result, seen, block, aiColor, opponent);
        }
        result.sort((left, right) -> {
            int byTactical = Boolean.compare(right.tactical, left.tactical);
            return byTactical == 0 ? CANDIDATE_ORDER.compare(left, right) : byTactical;
        });
        return result.isEmpty() ? base : result;
    }

    /**
     * Appends a legal, unseen cell with fresh pattern analysis. The incoming score is kept when
     * finite (winningMoves entries carry WIN) and is recomputed otherwise.
     */
    private static void addRoot(Position board, ArrayList<Candidate> result, boolean[] seen,
                                Candidate candidate, int aiColor, int opponent) {
        int index = candidate.index;
        if (index < 0 || index >= board.board.length || !board.empty(index) || board.forbidden[index]
                || seen[index]) return;
        int own = analyzeMove(board, index, aiColor);
        int enemy = analyzeMove(board, index, opponent);
        boolean tactical = patternTactical(own) || patternTactical(enemy);
        double score = Double.isFinite(candidate.score) ? candidate.score
                : moveOrderingScore(own, enemy) + FallbackHolder.GEOMETRY.positionValues[index];
        result.add(new Candidate(index, own, enemy, tactical, score));
        seen[index] = true;
    }

    /**
     * Returns every legal empty cell where color would complete five or more, in index order. Each
     * carries score WIN, is marked tactical, and has unanalyzed patterns.
     */
    private static List<Candidate> winningMoves(Position board, int color, int limit) {
        ArrayList<Candidate> wins = new ArrayList<>(4);
        for (int index = 0; index < board.board.length; index++) {
            if (!board.empty(index) || board.forbidden[index]) continue;
            if (winsAt(board, index, color)) wins.add(new Candidate(index, NO_PATTERN, NO_PATTERN, true, WIN));
        }
        return wins;
    }

    /**
     * Counts color's stones running both ways from the empty cell, plus the cell itself. For
     * example, two stones on the left and two on the right give 1 + 2 + 2 = 5. Runs of six or more
     * also count.
     */
    private static boolean winsAt(Position board, int index, int color) {
        int row = index / SIZE;
        int column = index % SIZE;
        for (int[] direction : DIRECTIONS) {
            int count = 1 + countExisting(board, row, column, direction[0], direction[1], color)
                    + countExisting(board, row, column, -direction[0], -direction[1], color);
            if (count >= 5) return true;
        }
        return false;
    }

    /**
     * Returns the length of the unbroken run of color that starts one step from (row, column) in
     * direction (dr, dc). The run stops at the board edge or at any other value.
     */
    private static int countExisting(Position board, int row, int column, int dr, int dc, int color) {
        int count = 0;
        int r = row + dr;
        int c = column + dc;
        while (valid(r, c) && board.board[r * SIZE + c] == color) {
            count++;
            r += dr;
            c += dc;
        }
        return count;
    }

    /**
     * Bounded threat-space search: looks for a sequence of attacker moves, each leaving the
     * defender no immediate five, that ends in a double threat or an unstoppable five.
     */
    private static Candidate findThreatSpaceMove(Position board, int attacker, List<Candidate> firstMoves,
                                                 int threatPly, long deadline) {
        // The threat table lives only for this call. Root attempts merge the caller's first moves
        // with the attacker's forcing candidates, keyed by cell so each appears once.
        // addThreatRoot drops any cell that is tactical for neither side. A move comes back only
        // for a proven THREAT_WIN.
        HashMap<Long, ThreatEntry> table = new HashMap<>();
        Map<Integer, Candidate> rootMoves = new HashMap<>();
        for (Candidate move : firstMoves) addThreatRoot(board, rootMoves, move, attacker);
        for (Candidate move : forcingCandidates(board, attacker)) addThreatRoot(board, rootMoves, move, attacker);
        SearchThreat result = searchThreat(board, attacker, threatPly, deadline, table,
                new ArrayList<>(rootMoves.values()), 0);
        return result.status == THREAT_WIN ? result.move : null;
    }

    /**
     * Adds a cell only if it is non-null, empty, not forbidden and not yet present, and only when
     * it gives a five, four or three to either side. The incoming score is kept when finite.
     */
    private static void addThreatRoot(Position board, Map<Integer, Candidate> target,
                                      Candidate candidate, int attacker) {
        if (candidate == null || !board.empty(candidate.index)
                || board.forbidden[candidate.index] || target.containsKey(candidate.index)) return;
        int defender = attacker == BLACK ? WHITE : BLACK;
        int own = analyzeMove(board, candidate.index, attacker);
        int enemy = analyzeMove(board, candidate.index, defender);
        if (!patternTactical(own) && !patternTactical(enemy)) return;
        target.put(candidate.index, new Candidate(candidate.index, own, enemy, true,
                Double.isFinite(candidate.score) ? candidate.score : moveOrderingScore(own, enemy)));
    }

    /**
     * Returns the attacker's tactical cells from a 64-wide candidate pass, best first, capped at
     * 64.
     */
    private static List<Candidate> forcingCandidates(Position board, int attacker) {
        List<Candidate> all = candidates(board, attacker, MAX_TACTICAL_CANDIDATES);
        ArrayList<Candidate> result = new ArrayList<>();
        for (Candidate candidate : all) if (candidate.tactical) result.add(candidate);
        result.sort(CANDIDATE_ORDER);
        return result.size() > MAX_TACTICAL_CANDIDATES
                ? new ArrayList<>(result.subList(0, MAX_TACTICAL_CANDIDATES)) : result;
    }

    /**
     * Attacker moves alternate with a single forced defender reply. remaining counts plies: each
     * recursion spends 2, and a forced defence is explored only while at least 3 remain. Starting
     * from 10, calls therefore run at 10, 8, 6, 4 and 2, and the level at 2 can win only by a five
     * or a double threat. depth picks the root list at 0 and forcing candidates deeper down. Every
     * put is undone before return.
     */
    private static SearchThreat searchThreat(Position board, int attacker, int remaining, long deadline,
                                             Map<Long, ThreatEntry> table, List<Candidate> rootMoves, int depth) {
        // A timeout yields unknown rather than failure, so callers never take it as a refutation.
        if (System.nanoTime() >= deadline) return new SearchThreat(THREAT_UNKNOWN, null);
        if (remaining <= 0) return new SearchThreat(THREAT_FAIL, null);
        // The table key mixes both position hashes with the attacker and the remaining ply budget,
        // masked to 32 bits. A stored entry is checked against the full hashes, attacker and
        // budget before it is trusted.
        long key = (board.hashA ^ Integer.rotateLeft(board.hashB, 11)
                ^ (attacker * 0x85ebca6b) ^ (remaining * 0xc2b2ae35)) & 0xffff_ffffL;
        ThreatEntry cached = table.get(key);
        if (cached != null && cached.hashA == board.hashA && cached.hashB == board.hashB
                && cached.attacker == attacker && cached.remaining == remaining) {
            return new SearchThreat(cached.status, cached.move >= 0
                    ? candidateForIndex(board, cached.move, attacker) : null);
        }

        // If the attacker already has a five-completing cell, that cell wins now.
        List<Candidate> now = winningMoves(board, attacker, SIZE * SIZE);
        if (!now.isEmpty()) return new SearchThreat(THREAT_WIN, now.get(0));
        int defender = attacker == BLACK ? WHITE : BLACK;
        List<Candidate> attempts = depth == 0 && rootMoves != null && !rootMoves.isEmpty()
                ? rootMoves : forcingCandidates(board, attacker);
        boolean unknown = false;
        int status = THREAT_FAIL;
        for (Candidate attempt : attempts) {
            if (System.nanoTime() >= deadline) { unknown = true; break; }
            // put fails only on an occupied or out-of-range cell, and such attempts are skipped.
            if (!board.put(attempt.index, attacker)) continue;
            if (hasFive(board, attempt.index, attacker)) {
                status = THREAT_WIN;
            } else if (winningMoves(board, defender, SIZE * SIZE).isEmpty()) {
                List<Candidate> doubleThreat = winningMoves(board, attacker, SIZE * SIZE);
                // One reply cannot block two or more five-completing cells, so this counts as a
                // win.
                if (doubleThreat.size() >= 2) {
                    status = THREAT_WIN;
                } else if (doubleThreat.size() == 1) {
                    int forcedDefense = doubleThreat.get(0).index;
                    if (board.forbidden[forcedDefense] || !board.empty(forcedDefense)) {
                        status = THREAT_WIN;
                    } else if (remaining >= 3 && board.put(forcedDefense, defender)) {
                        SearchThreat reply = searchThreat(board, attacker, remaining - 2, deadline,
                                table, rootMoves, depth + 2);
                        board.remove(forcedDefense, defender);
                        if (reply.status == THREAT_WIN) {
                            status = THREAT_WIN;
                        } else if (reply.status == THREAT_UNKNOWN) {
                            status = THREAT_FAIL;
                            unknown = true;
                        }
                    }
                }
            }
            board.remove(attempt.index, attacker);
            // The win is cached with the attempt already undone, so the stored hashes are the ones
            // the key was built from.
            if (status == THREAT_WIN) {
                table.put(key, new ThreatEntry(board.hashA, board.hashB, attacker, remaining,
                        THREAT_WIN, attempt.index));
                return new SearchThreat(THREAT_WIN, attempt);
            }
        }
        // Unknown results are never cached, so a later call with more time can retry the position.
        if (unknown) status = THREAT_UNKNOWN;
        if (status == THREAT_FAIL) {
            table.put(key, new ThreatEntry(board.hashA, board.hashB, attacker, remaining, THREAT_FAIL, -1));
        }
        return new SearchThreat(status, null);
    }

    /**
     * Rebuilds a Candidate from a cached cell index by re-analyzing both sides. Its score is 0
     * because the caller uses only the cell.
     */
    private static Candidate candidateForIndex(Position board, int index, int attacker) {
        return new Candidate(index, analyzeMove(board, index, attacker),
                analyzeMove(board, index, attacker == BLACK ? WHITE : BLACK), true, 0);
    }

    /**
     * Counts the shapes color would form by playing the empty cell index. For each direction, the
     * 11-cell window is encoded in base 3 with the first offset as the most significant digit. The
     * cell itself counts as own (1), empties as 0, and opponent stones or off-board cells as 2.
     * For example, a window empty except the centre encodes as 3^5 = 243. The code indexes the
     * LineStats tables, and the counts from the four directions are summed and packed.
     */
    private static int analyzeMove(Position board, int index, int color) {
        if (index < 0 || index >= board.board.length || !board.empty(index)) return INVALID_PATTERN;
        int fives = 0;
        int openFours = 0;
        int simpleFours = 0;
        int openThrees = 0;
        int brokenThrees = 0;
        int openTwos = 0;
        // lineIndexes holds 4 * 11 neighbour indexes per cell, with -1 wherever the window leaves
        // the board.
        int base = index * 4 * LOCAL_LENGTH;
        LineStats stats = LineStatsHolder.INSTANCE;
        for (int directionIndex = 0; directionIndex < 4; directionIndex++) {
            int start = base + directionIndex * LOCAL_LENGTH;
            int code = 0;
            for (int offset = 0; offset < LOCAL_LENGTH; offset++) {
                int value;
                if (offset == LOCAL_LENGTH / 2) value = 1;
                else {
                    short neighbor = FallbackHolder.GEOMETRY.lineIndexes[start + offset];
                    if (neighbor < 0) value = 2;
                    else if (board.board[neighbor] == EMPTY) value = 0;
                    else value = board.board[neighbor] == color ? 1 : 2;
                }
                code = code * 3 + value;
            }
            fives += stats.five[code];
            openFours += stats.openFour[code];
            simpleFours += stats.four[code];
            openThrees += stats.openThree[code];
            brokenThrees += stats.brokenThree[code];
            openTwos += stats.openTwo[code];
        }
        return packPattern(fives, openFours, simpleFours, openThrees, brokenThrees, openTwos);
    }

    /**
     * Packs six counts into 5-bit fields at bits 0, 5, 10, 15, 20 and 25, so each count must stay
     * at or below 31. For example, one simple four and one open three pack to (1 << 10) | (1 <<
     * 15) = 33,792.
     */
    private static int packPattern(int fives, int openFours, int simpleFours, int openThrees,
                                   int brokenThrees, int openTwos) {
        return fives | (openFours << 5) | (simpleFours << 10) | (openThrees << 15)
                | (brokenThrees << 20) | (openTwos << 25);
    }

    /**
     * Reads one field. NO_PATTERN (negative) and INVALID_PATTERN read as zero in every field.
     */
    private static int patternCount(int pattern, int slot) {
        if (pattern < 0 || pattern == INVALID_PATTERN) return 0;
        return (pattern >>> slot) & PATTERN_MASK;
    }

    /**
     * True when any field from fives through broken threes is non-zero; open twos alone are not
     * tactical.
     */
    private static boolean patternTactical(int pattern) {
        return patternCount(pattern, 0) > 0 || patternCount(pattern, 5) > 0
                || patternCount(pattern, 10) > 0 || patternCount(pattern, 15) > 0
                || patternCount(pattern, 20) > 0;
    }

    /**
     * Scores only the single strongest shape rather than a sum. For example, a simple four plus an
     * open three returns 9,000,000, and two open threes return DOUBLE_THREE. An occupied cell
     * scores negative infinity.
     */
    private static double patternScore(int pattern) {
        if (pattern == INVALID_PATTERN) return Double.NEGATIVE_INFINITY;
        int fives = patternCount(pattern, 0);
        int openFours = patternCount(pattern, 5);
        int simpleFours = patternCount(pattern, 10);
        int openThrees = patternCount(pattern, 15);
        int brokenThrees = patternCount(pattern, 20);
        int openTwos = patternCount(pattern, 25);
        if (fives > 0) return WIN;
        if (openFours > 0) return OPEN_FOUR;
        if (simpleFours >= 2) return 12_600_000;
        if (simpleFours > 0 && openThrees > 0) return 9_000_000;
        if (openThrees >= 2) return DOUBLE_THREE;
        if (simpleFours > 0) return FOUR;
        if (openThrees > 0) return OPEN_THREE;
        if (brokenThrees > 0) return BROKEN_THREE;
        if (openTwos > 0) return OPEN_TWO;
        return ONE;
    }

    /**
     * Urgent own and enemy shapes interleave. Blocking an enemy five (92,000,000) outranks making
     * an own open four, while each own shape beats the same enemy shape. Quiet cells get a
     * weighted sum of both sides' best shapes. For example, an own open three with an enemy open
     * two gives 85,000 * 1.18 + 1,800 * 1.08 = 102,244.
     */
    private static double moveOrderingScore(int own, int enemy) {
        // Ordering needs urgency, not a final score.
        int ownFives = patternCount(own, 0);
        int enemyFives = patternCount(enemy, 0);
        int ownOpenFours = patternCount(own, 5);
        int enemyOpenFours = patternCount(enemy, 5);
        int ownSimpleFours = patternCount(own, 10);
        int enemySimpleFours = patternCount(enemy, 10);
        int ownOpenThrees = patternCount(own, 15);
        int enemyOpenThrees = patternCount(enemy, 15);
        if (ownFives > 0) return WIN;
        if (enemyFives > 0) return 92_000_000;
        if (ownOpenFours > 0) return OPEN_FOUR;
        if (enemyOpenFours > 0) return 10_800_000;
        if (ownSimpleFours >= 2) return 12_600_000;
        if (enemySimpleFours >= 2) return 11_700_000;
        if (ownSimpleFours > 0 && ownOpenThrees > 0) return 9_000_000;
        if (enemySimpleFours > 0 && enemyOpenThrees > 0) return 8_100_000;
        if (ownOpenThrees >= 2) return DOUBLE_THREE;
        if (enemyOpenThrees >= 2) return DOUBLE_THREE - 52_000;

        // Retain both sides' quiet-pattern information without additional line scans.
        return patternScore(own) * 1.18 + patternScore(enemy) * 1.08;
    }

    /**
     * Called after a stone is placed at index. Returns true when the placed stone plus the runs on
     * both sides reach five or more.
     */
    private static boolean hasFive(Position board, int index, int color) {
        for (int[] direction : DIRECTIONS) {
            int total = 1 + countDirection(board, index, direction[0], direction[1], color)
                    + countDirection(board, index, -direction[0], -direction[1], color);
            if (total >= 5) return true;
        }
        return false;
    }

    private static int countDirection(Position board, int index, int dr, int dc, int color) {
        int count = 0;
        int row = index / SIZE + dr;
        int column = index % SIZE + dc;
        while (valid(row, column) && board.board[row * SIZE + column] == color) {
            count++;
            row += dr;
            column += dc;
        }
        return count;
    }

    /**
     * Orders moves by movePriority, breaking ties by row then column. The killer pair for this ply
     * is read once before sorting, and plies beyond the 32 killer rows get no killers.
     */
    private static void sortMoves(List<Candidate> moves, Context context, int depth,
                                  int rootMove, int hashMove) {
        int firstKiller = depth < context.killers.length ? context.killers[depth][0] : -1;
        int secondKiller = depth < context.killers.length ? context.killers[depth][1] : -1;
        moves.sort((left, right) -> {
            double leftPriority = movePriority(left, context, depth, rootMove, hashMove, firstKiller, secondKiller);
            double rightPriority = movePriority(right, context, depth, rootMove, hashMove, firstKiller, secondKiller);
            int byPriority = Double.compare(rightPriority, leftPriority);
            if (byPriority != 0) return byPriority;
            int byRow = Integer.compare(left.r, right.r);
            return byRow == 0 ? Integer.compare(left.c, right.c) : byRow;
        });
    }

    /**
     * Adds bonuses on top of the candidate's ordering score: 200,000,000 for the table move or the
     * given rootMove, WIN for the previous best at depth 0, OPEN_FOUR or FOUR for the first or
     * second killer, and the history count. It also adds WIN or 0.96 * WIN when the cell completes
     * a five for the mover or the other side. A non-finite score counts as 0.
     */
    private static double movePriority(Candidate candidate, Context context, int depth,
                                       int rootMove, int hashMove, int firstKiller, int secondKiller) {
        double score = Double.isFinite(candidate.score) ? candidate.score : 0;
        if (candidate.index == hashMove) score += 200_000_000;
        if (depth == 0 && candidate.index == context.rootMove) score += WIN;
        if (candidate.index == firstKiller) score += OPEN_FOUR;
        else if (candidate.index == secondKiller) score += FOUR;
        score += context.history[candidate.index];
        if (candidate.ownPattern != NO_PATTERN && patternCount(candidate.ownPattern, 0) > 0) score += WIN;
        if (candidate.opponentPattern != NO_PATTERN && patternCount(candidate.opponentPattern, 0) > 0) {
            score += WIN * 0.96;
        }
        if (candidate.index == rootMove) score += 200_000_000;
        return score;
    }

    /**
     * Static score from the AI's side: the AI's line scores minus 1.12 times the opponent's, plus
     * the centre values of AI stones minus those of opponent stones. Every call rescans all 72
     * lines: 15 rows, 15 columns and 42 diagonals of length at least 5.
     */
    private static double evaluateBoard(Position board, int aiColor, int opponent) {
        double positional = 0;
        int[][] lines = FallbackHolder.GEOMETRY.lines;
        double aiLinear = 0;
        double opponentLinear = 0;
        for (int[] line : lines) {
            aiLinear += evaluateLine(board, line, aiColor);
            opponentLinear += evaluateLine(board, line, opponent);
        }
        for (int index = 0; index < board.board.length; index++) {
            if (board.board[index] == EMPTY) continue;
            double value = FallbackHolder.GEOMETRY.positionValues[index];
            positional += board.board[index] == aiColor ? value : -value;
        }
        return aiLinear - opponentLinear * 1.12 + positional;
    }

    /**
     * Makes two passes over one line for the given colour. The first scores each maximal run by
     * its length and by how many of its two ends are empty, with the line's end counting as
     * closed. For example, three in a row adds OPEN_THREE with both ends empty, BROKEN_THREE with
     * one, and nothing with none. The second pass slides a five-cell window and credits gapped
     * shapes that hold no enemy stone.
     */
    private static double evaluateLine(Position board, int[] line, int aiColor) {
        double score = 0;
        int index = 0;
        while (index < line.length) {
            if (board.board[line[index]] != aiColor) {
                index++;
                continue;
            }
            int start = index;
            while (index < line.length && board.board[line[index]] == aiColor) index++;
            int count = index - start;
            int openEnds = (start > 0 && board.board[line[start - 1]] == EMPTY ? 1 : 0)
                    + (index < line.length && board.board[line[index]] == EMPTY ? 1 : 0);
            if (count >= 5) score += WIN;
            else if (count == 4) score += openEnds == 2 ? OPEN_FOUR : openEnds > 0 ? FOUR : 0;
            else if (count == 3) score += openEnds == 2 ? OPEN_THREE : openEnds > 0 ? BROKEN_THREE : 0;
            else if (count == 2) score += openEnds == 2 ? OPEN_TWO : openEnds > 0 ? TWO : 0;
            else if (count == 1 && openEnds == 2) score += ONE;
        }

        // maxRun below the stone count means the stones are split by a gap, so solid runs scored
        // in the first pass are not counted again. For example, own, own, empty, own, own has own
        // 4, empty 1 and maxRun 2, which adds FOUR * 0.78 = 1,404,000.
        int enemy = aiColor == BLACK ? WHITE : BLACK;
        for (int start = 0; start <= line.length - 5; start++) {
            int own = 0;
            int other = 0;
            int empty = 0;
            int run = 0;
            int maxRun = 0;
            for (int offset = 0; offset < 5; offset++) {
                int value = board.board[line[start + offset]];
                if (value == aiColor) {
                    own++;
                    run++;
                    maxRun = Math.max(maxRun, run);
                } else if (value == enemy) {
                    other++;
                    run = 0;
                } else {
                    empty++;
                    run = 0;
                }
            }
            if (other > 0) continue;
            boolean representativeFour = own == 4 && empty == 1 && maxRun < 4;
            boolean representativeThree = own == 3 && empty == 2 && maxRun < 3;
            boolean representativeTwo = own == 2 && empty == 3 && maxRun < 2;
            if (representativeFour) score += FOUR * 0.78;
            else if (representativeThree) score += BROKEN_THREE * 0.9;
            else if (representativeTwo) score += TWO * 0.55;
        }
        return score;
    }

    /**
     * Plays each root move for the AI and scores the reply tree with search at depth - 1. Alpha
     * rises as it goes but the loop never cuts off, so every root move is tried. A move that makes
     * five scores WIN - 32. On the deadline, or on an abort below, it returns an aborted result
     * with the board restored. Otherwise the first move reaching the best score wins ties, which
     * keeps the sorted order meaningful.
     */
    private static SearchResult searchRoot(Position board, List<Candidate> moves, int depth, Context context) {
        double alpha = Double.NEGATIVE_INFINITY;
        double beta = Double.POSITIVE_INFINITY;
        double bestScore = Double.NEGATIVE_INFINITY;
        Candidate bestMove = null;
        for (Candidate candidate : moves) {
            if (System.nanoTime() >= context.deadline) return new SearchResult(0, null, true);
            if (!board.put(candidate.index, context.aiColor)) continue;
            double score;
            if (hasFive(board, candidate.index, context.aiColor)) score = WIN - MATE_DISTANCE;
            else {
                score = search(board, depth - 1, alpha, beta, context.opponent, context, 1);
                if (context.aborted) {
                    board.remove(candidate.index, context.aiColor);
                    return new SearchResult(0, null, true);
                }
            }
            board.remove(candidate.index, context.aiColor);
            if (score > bestScore) {
                bestScore = score;
                bestMove = candidate;
            }
            alpha = Math.max(alpha, bestScore);
        }
        return new SearchResult(bestScore, bestMove, false);
    }

    /**
     * Runs minimax with alpha-beta: the AI's turn maximizes, the opponent's turn minimizes, and
     * scores stay from the AI's side throughout. Results go into the shared table with bound 0 for
     * exact, 1 for a lower bound (fail high) and 2 for an upper bound (fail low), together with
     * the best move for later ordering. A timeout sets context.aborted, which makes every caller
     * up the chain undo its stone and return at once.
     */
    private static double search(Position board, int depth, double alpha, double beta, int toMove,
                                 Context context, int ply) {
        context.nodes++;
        if (System.nanoTime() >= context.deadline) {
            context.aborted = true;
            return 0;
        }
        if (depth <= 0) return evaluateLeaf(board, toMove, context, ply);
        double originalAlpha = alpha;
        double originalBeta = beta;

        // A stored entry is used for cutoffs only when it was searched at least as deep as depth.
        // Its move is used for ordering either way.
        int ttKey = context.table.key(board.hashA, board.hashB, toMove);
        TTEntry entry = context.ttScratch;
        boolean found = context.table.get(ttKey, board.hashA, board.hashB, toMove, entry);
        int hashMove = found ? entry.move : NO_PATTERN;
        if (found && entry.depth >= depth) {
            if (entry.bound == 0) return entry.score;
            if (entry.bound == 1) alpha = Math.max(alpha, entry.score);
            else if (entry.bound == 2) beta = Math.min(beta, entry.score);
            if (alpha >= beta) return entry.score;
        }

        boolean max = toMove == context.aiColor;
        // Branching narrows as remaining depth grows: 24 ranked candidates near the leaves, 18
        // from depth 2 and 12 from depth 4. candidates still appends its tactical and strategic
        // extras to each list.
        int width = 24;
        if (depth >= 4) width = 12;
        else if (depth >= 2) width = 18;
        List<Candidate> moves = candidates(board, toMove, width);
        sortMoves(moves, context, ply, NO_PATTERN, hashMove);
        // A position with no legal candidate left scores as a draw.
        if (moves.isEmpty()) return 0;
        double best = max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        Candidate localBest = null;
        int opponent = toMove == BLACK ? WHITE : BLACK;
        for (Candidate candidate : moves) {
            if (System.nanoTime() >= context.deadline) {
                context.aborted = true;
                return 0;
            }
            if (!board.put(candidate.index, toMove)) continue;
            double score;
            // A five ends the line. Subtracting 32 per ply prefers faster wins and slower losses;
            // for example, a five by the AI at ply 3 scores WIN - 96 = 99,999,904.
            if (hasFive(board, candidate.index, toMove)) {
                score = max ? WIN - ply * MATE_DISTANCE : ply * MATE_DISTANCE - WIN;
            } else {
                score = search(board, depth - 1, alpha, beta, opponent, context, ply + 1);
                if (context.aborted) {
                    board.remove(candidate.index, toMove);
                    return 0;
                }
            }
            board.remove(candidate.index, toMove);
            if (max) {
                if (score > best) localBest = candidate;
                best = Math.max(best, score);
                alpha = Math.max(alpha, best);
            } else {
                if (score < best) localBest = candidate;
                best = Math.min(best, score);
                beta = Math.min(beta, best);
            }
            if (alpha >= beta) break;
        }

        // Bound classification uses the window as it was passed in, before any narrowing from the
        // table entry.
        int bound = best <= originalAlpha ? 2 : best >= originalBeta ? 1 : 0;
        context.table.put(ttKey, board.hashA, board.hashB, toMove, depth, best,
                localBest == null ? NO_PATTERN : localBest.index, bound);
        // On a cutoff, the move becomes this ply's first killer, and the old first killer moves to
        // second unless it is the same cell. The move also gains depth² * 64 history, capped at
        // 1,000,000; for example, a cutoff at depth 3 adds 576.
        if (alpha >= beta && localBest != null && ply < context.killers.length) {
            int[] killers = context.killers[ply];
            if (killers[0] != localBest.index) { killers[1] = killers[0]; killers[0] = localBest.index; }
            context.history[localBest.index] = (int) Math.min(1_000_000, context.history[localBest.index]
                    + depth * (long) depth * 64L);
        }
        return best;
    }

    /**
     * Returns the static score plus tactical corrections. If the side to move has any
     * five-completing cell, it is scored as winning at this ply. Otherwise, if the side that just
     * moved has two such cells, one reply cannot stop both, so that side wins. A single such cell
     * adds or subtracts FOUR * 0.92 = 1,656,000. After TACTICAL_LEAF_LIMIT leaves in the current
     * iteration, only the static score is returned and both full-board scans are skipped.
     */
    private static double evaluateLeaf(Position board, int toMove, Context context, int ply) {
        double staticEvaluation = evaluateBoard(board, context.aiColor, context.opponent);
        context.tacticalLeaves++;
        if (context.tacticalLeaves > context.tacticalLeafLimit) return staticEvaluation;

        // The side to move wins if it can complete five now.
        List<Candidate> currentSideWins = winningMoves(board, toMove, SIZE * SIZE);
        if (!currentSideWins.isEmpty()) {
            double terminal = WIN - ply * MATE_DISTANCE;
            return toMove == context.aiColor ? terminal : -terminal;
        }

        int enemy = toMove == BLACK ? WHITE : BLACK;
        List<Candidate> enemyWins = winningMoves(board, enemy, SIZE * SIZE);
        if (enemyWins.size() >= 2) {
            double terminal = WIN - ply * MATE_DISTANCE;
            return enemy == context.aiColor ? terminal : -terminal;
        }
        if (enemyWins.size() == 1) {
            double threat = FOUR * 0.92;
            return staticEvaluation + (enemy == context.aiColor ? threat : -threat);
        }
        return staticEvaluation;
    }

    /**
     * True for coordinates on the 15 by 15 board.
     */
    private static boolean valid(int row, int column) {
        return row >= 0 && row < SIZE && column >= 0 && column < SIZE;
    }

    /**
     * Returns whether pattern occurs as a contiguous run anywhere in line, trying every starting
     * offset.
     */
    private static boolean matches(int[] line, int[] pattern) {
        if (pattern.length > line.length) return false;
        for (int start = 0; start <= line.length - pattern.length; start++) {
            int offset = 0;
            while (offset < pattern.length && line[start + offset] == pattern[offset]) offset++;
            if (offset == pattern.length) return true;
        }
        return false;
    }

    /**
     * Shared tables built on first use of this class, which chooseMoveJava forces through
     * ensureInitialized. The Zobrist keys come from a fixed seed fed through nextRandom, so a
     * position always hashes the same way from one run to the next.
     */
    private static final class FallbackHolder {
        static final Geometry GEOMETRY = new Geometry(SIZE);
        /**
         * Two independent 32-bit keys per cell and colour, indexed by cell * 3 + colour. Position
         * XORs them into hashA and hashB.
         */
        static final int[] ZOBRIST_A = new int[SIZE * SIZE * 3];
        static final int[] ZOBRIST_B = new int[SIZE * SIZE * 3];
        /**
         * 2^17 = 131,072 slots. The size is a power of two so that key & mask selects a slot.
         */
        static final TranspositionTable TABLE = new TranspositionTable(1 << 17);

        static {
            int state = 0x9e3779b9;
            for (int index = 0; index < ZOBRIST_A.length; index++) {
                state = nextRandom(state); ZOBRIST_A[index] = state;
                state = nextRandom(state); ZOBRIST_B[index] = state;
            }
        }

        /**
         * Has no body; calling it is enough to run this class's static initializers.
         */
        static void ensureInitialized() {}
    }

    /**
     * Board geometry computed once: row and column per cell, a centre-preference value, the
     * 11-cell window neighbours per cell and direction, and the list of lines evaluateBoard scans.
     */
    private static final class Geometry {
        final int[][] lines;
        final int[] rows = new int[SIZE * SIZE];
        final int[] cols = new int[SIZE * SIZE];
        final int[] positionValues = new int[SIZE * SIZE];
        final short[] lineIndexes = new short[SIZE * SIZE * 4 * LOCAL_LENGTH];

        Geometry(int size) {
            java.util.Arrays.fill(lineIndexes, (short) -1);
            double center = (size - 1) / 2.0;
            for (int index = 0; index < size * size; index++) {
                int row = index / size;
                int column = index % size;
                rows[index] = row;
                cols[index] = column;
                // positionValues is 30 minus the Manhattan distance from the centre (7,7), floored
                // at 0. That gives 30 at the centre and 16 in a corner.
                double distance = Math.abs(row - center) + Math.abs(column - center);
                positionValues[index] = Math.max(0, (int) (size * 2 - distance));
                for (int directionIndex = 0; directionIndex < 4; directionIndex++) {
                    // Slot offset + 5 holds the neighbour at that signed offset. The centre slot
                    // and any off-board slots stay -1, and analyzeMove treats the centre as own
                    // without reading it.
                    int lineStart = (index * 4 + directionIndex) * LOCAL_LENGTH;
                    for (int offset = -LOCAL_LENGTH / 2; offset <= LOCAL_LENGTH / 2; offset++) {
                        if (offset == 0) continue;
                        int nextRow = row + DIRECTIONS[directionIndex][0] * offset;
                        int nextColumn = column + DIRECTIONS[directionIndex][1] * offset;
                        if (valid(nextRow, nextColumn)) {
                            lineIndexes[lineStart + offset + LOCAL_LENGTH / 2] =
                                    (short) (nextRow * size + nextColumn);
                        }
                    }
                }
            }
            ArrayList<int[]> collected = new ArrayList<>();
            for (int row = 0; row < size; row++) {
                int[] value = new int[size];
                for (int column = 0; column < size; column++) value[column] = row * size + column;
                collected.add(value);
            }
            for (int column = 0; column < size; column++) {
                int[] value = new int[size];
                for (int row = 0; row < size; row++) value[row] = row * size + column;
                collected.add(value);
            }
            // Diagonals start from the top row in both directions and from the left and right
            // columns for rows 1 to 14. addDiagonal keeps only those with at least 5 cells, which
            // is 42 in all.
            for (int startColumn = 0; startColumn < size; startColumn++) {
                addDiagonal(collected, 0, startColumn, 1);
                addDiagonal(collected, 0, startColumn, -1);
            }
            for (int startRow = 1; startRow < size; startRow++) {
                addDiagonal(collected, startRow, 0, 1);
                addDiagonal(collected, startRow, size - 1, -1);
            }
            lines = collected.toArray(new int[0][]);
        }

        /**
         * Walks down one row per step, moving step columns each time. It adds a trimmed copy only
         * when at least five cells are on the board, since a shorter diagonal can never hold five.
         */
        private void addDiagonal(ArrayList<int[]> target, int row, int column, int step) {
            int[] cells = new int[SIZE];
            int count = 0;
            while (valid(row, column)) {
                cells[count++] = row * SIZE + column;
                row++;
                column += step;
            }
            if (count >= 5) target.add(java.util.Arrays.copyOf(cells, count));
        }
    }

    /**
     * Integer mixer: alternating shifts, XORs and multiplications turn one value into the next key
     * of the Zobrist sequence.
     */
    private static int nextRandom(int value) {
        int result = value;
        result ^= result >>> 16;
        result *= 0x21f0aaad;
        result ^= result >>> 15;
        result *= 0x735a2d97;
        result ^= result >>> 15;
        return result;
    }

    /**
     * Mutable search board. put and remove keep stones, both hashes and the neighbourhood counters
     * in step with the cells. Because the hash update is an XOR, a remove after the matching put
     * restores the exact previous hashes. Search code must pair each successful put with a remove
     * of the same colour.
     */
    private static final class Position {
        final int[] board;
        final boolean[] forbidden;
        final short[] nearTwo = new short[SIZE * SIZE];
        final short[] nearThree = new short[SIZE * SIZE];
        int stones;
        int hashA;
        int hashB;

        Position(int[] source, boolean[] forbiddenMask) {
            board = source.clone();
            // A null mask or one of the wrong length is replaced by an all-false array. Otherwise
            // the caller's array itself is kept, and it is only read.
            forbidden = forbiddenMask == null || forbiddenMask.length != source.length
                    ? new boolean[source.length] : forbiddenMask;
            for (int index = 0; index < board.length; index++) {
                int color = board[index];
                if (color == BLACK || color == WHITE) {
                    stones++;
                    // Slots index * 3 + 1 and index * 3 + 2 select the black and white keys; empty
                    // cells add nothing.
                    int slot = index * 3 + color;
                    hashA ^= FallbackHolder.ZOBRIST_A[slot];
                    hashB ^= FallbackHolder.ZOBRIST_B[slot];
                    updateNeighborhood(index, 1);
                }
            }
        }

        boolean empty(int index) { return board[index] == EMPTY; }

        /**
         * For an out-of-range or occupied cell it returns false without changing anything, and
         * callers use that to skip the move.
         */
        boolean put(int index, int color) {
            if (index < 0 || index >= board.length || board[index] != EMPTY) return false;
            board[index] = color;
            int slot = index * 3 + color;
            hashA ^= FallbackHolder.ZOBRIST_A[slot];
            hashB ^= FallbackHolder.ZOBRIST_B[slot];
            stones++;
            updateNeighborhood(index, 1);
            return true;
        }

        void remove(int index, int color) {
            // Does nothing unless the cell holds color, so hashes and counters change only for a
            // stone that is actually there.
            if (board[index] != color) return;
            updateNeighborhood(index, -1);
            board[index] = EMPTY;
            int slot = index * 3 + color;
            hashA ^= FallbackHolder.ZOBRIST_A[slot];
            hashB ^= FallbackHolder.ZOBRIST_B[slot];
            stones--;
        }

        /**
         * Adds delta to every on-board cell within Chebyshev distance 3 (nearThree) and within
         * distance 2 (nearTwo), excluding the cell itself. For example, a stone at (7,7) touches
         * 48 cells in nearThree and 24 in nearTwo.
         */
        private void updateNeighborhood(int index, int delta) {
            int row = index / SIZE;
            int column = index % SIZE;
            for (int dr = -3; dr <= 3; dr++) {
                for (int dc = -3; dc <= 3; dc++) {
                    if (dr == 0 && dc == 0) continue;
                    int nextRow = row + dr;
                    int nextColumn = column + dc;
                    if (!valid(nextRow, nextColumn)) continue;
                    int neighbor = nextRow * SIZE + nextColumn;
                    nearThree[neighbor] += delta;
                    if (Math.abs(dr) <= 2 && Math.abs(dc) <= 2) nearTwo[neighbor] += delta;
                }
            }
        }
    }

    /**
     * Search state for one call. table is the shared static one, and its generation is bumped on
     * construction. killers holds two cells for each of 32 plies, history holds a cutoff score per
     * cell, and every probe overwrites the single ttScratch entry. Once aborted is set, it stays
     * set for the rest of the call.
     */
    private static final class Context {
        final Position position;
        final int aiColor;
        final int opponent;
        final long deadline;
        final int tacticalLeafLimit;
        final TranspositionTable table = FallbackHolder.TABLE;
        final TTEntry ttScratch = new TTEntry();
        final int[][] killers = new int[32][2];
        final int[] history = new int[SIZE * SIZE];
        int rootMove = NO_PATTERN;
        int nodes;
        int completedDepth;
        int tacticalLeaves;
        boolean aborted;

        Context(Position board, int aiColor, long deadline, int tacticalLeafLimit) {
            this.position = board;
            this.aiColor = aiColor;
            opponent = aiColor == BLACK ? WHITE : BLACK;
            this.deadline = deadline;
            this.tacticalLeafLimit = tacticalLeafLimit;
            table.beginSearch();
            // NO_PATTERN (-1) marks an empty killer slot, since it never equals a cell index.
            for (int[] killer : killers) java.util.Arrays.fill(killer, NO_PATTERN);
        }
    }

    /**
     * A cell with its analyzed patterns for the mover (ownPattern) and for the other side, an
     * ordering score and the tactical flag. NO_PATTERN patterns mean the cell was added without
     * analysis.
     */
    private static final class Candidate {
        final int index;
        final int r;
        final int c;
        final int ownPattern;
        final int opponentPattern;
        final double score;
        final boolean tactical;

        Candidate(int index, int ownPattern, int opponentPattern, boolean tactical, double score) {
            this.index = index;
            this.r = index / SIZE;
            this.c = index % SIZE;
            this.ownPattern = ownPattern;
            this.opponentPattern = opponentPattern;
            this.tactical = tactical;
            this.score = score;
        }
    }

    /**
     * Outcome of one root iteration. An aborted result carries no move and the caller ignores it.
     */
    private static final class SearchResult {
        final double score;
        final Candidate move;
        final boolean aborted;
        SearchResult(double score, Candidate move, boolean aborted) {
            this.score = score; this.move = move; this.aborted = aborted;
        }
    }

    /**
     * Threat search outcome: status is THREAT_FAIL, THREAT_WIN or THREAT_UNKNOWN, and move is set
     * only for a win.
     */
    private static final class SearchThreat {
        final int status;
        final Candidate move;
        SearchThreat(int status, Candidate move) { this.status = status; this.move = move; }
    }

    /**
     * Threat-table entry. The full hashes, attacker and ply budget are stored so a colliding
     * 32-bit key is detected. move is -1 for failures.
     */
    private static final class ThreatEntry {
        final int hashA;
        final int hashB;
        final int attacker;
        final int remaining;
        final int status;
        final int move;
        ThreatEntry(int hashA, int hashB, int attacker, int remaining, int status, int move) {
            this.hashA = hashA; this.hashB = hashB; this.attacker = attacker;
            this.remaining = remaining; this.status = status; this.move = move;
        }
    }

    /**
     * Builds the 177,147-entry pattern tables on the first analyzeMove call.
     */
    private static final class LineStatsHolder {
        static final LineStats INSTANCE = new LineStats();
    }

    /**
     * Holds, for every base-3 window code, its counts of fives, open fours, simple fours, open
     * threes, broken threes and open twos. Fives, open fours and open twos are 0 or 1 per code.
     * The three multi-row tables count matching rows, so a window such as own, own, own, empty,
     * own, own, own scores 2 fours.
     */
    private static final class LineStats {
        final short[] five = new short[LOCAL_CODE_COUNT];
        final short[] openFour = new short[LOCAL_CODE_COUNT];
        final short[] four = new short[LOCAL_CODE_COUNT];
        final short[] openThree = new short[LOCAL_CODE_COUNT];
        final short[] brokenThree = new short[LOCAL_CODE_COUNT];
        final short[] openTwo = new short[LOCAL_CODE_COUNT];
        /**
         * Scratch digits of the code being decoded. countPatterns reads this array, so it must be
         * filled before each count.
         */
        final int[] values = new int[LOCAL_LENGTH];

        LineStats() {
            for (int code = 0; code < LOCAL_CODE_COUNT; code++) {
                int remainder = code;
                // Decodes from the last offset backwards, which matches analyzeMove's encoding
                // where the first offset is the most significant digit.
                for (int offset = LOCAL_LENGTH - 1; offset >= 0; offset--) {
                    values[offset] = remainder % 3;
                    remainder /= 3;
                }
                // Longest run of own stones; five or more counts as a five, so overlines count
                // too.
                int longest = 0;
                int currentRun = 0;
                for (int value : values) {
                    if (value == 1) { currentRun++; longest = Math.max(longest, currentRun); }
                    else currentRun = 0;
                }
                five[code] = (short) (longest >= 5 ? 1 : 0);
                openFour[code] = (short) (matches(values, OPEN_FOUR_PATTERN) ? 1 : 0);
                four[code] = (short) countPatterns(FOUR_PATTERNS);
                openThree[code] = (short) countPatterns(OPEN_THREE_PATTERNS);
                brokenThree[code] = (short) countPatterns(BROKEN_THREE_PATTERNS);
                openTwo[code] = (short) (matches(values, OPEN_TWO_PATTERN) ? 1 : 0);
            }
        }

        private int countPatterns(int[][] patterns) {
            int total = 0;
            for (int[] pattern : patterns) if (matches(values, pattern)) total++;
            return total;
        }
    }

    /**
     * Fixed-size, direct-mapped table stored as parallel arrays. Entries are valid only in the
     * current generation, so bumping generation empties the table without clearing the arrays. A
     * wrap to 0 clears the stamps once and restarts at 1.
     */
    private static final class TranspositionTable {
        final int mask;
        final int[] key;
        final int[] hashA;
        final int[] hashB;
        final int[] turn;
        final int[] depth;
        final int[] move;
        final int[] bound;
        final double[] score;
        final int[] generations;
        int generation;

        TranspositionTable(int size) {
            mask = size - 1;
            key = new int[size];
            hashA = new int[size];
            hashB = new int[size];
            turn = new int[size];
            depth = new int[size];
            move = new int[size];
            bound = new int[size];
            score = new double[size];
            generations = new int[size];
        }

        void beginSearch() {
            generation++;
            if (generation == 0) {
                java.util.Arrays.fill(generations, 0);
                generation = 1;
            }
        }

        /**
         * Mixes both hashes and the side to move into one int. The low 17 bits pick the slot, and
         * lookups compare the full value plus both hashes and the turn.
         */
        int key(int hashA, int hashB, int turn) {
            int result = hashA ^ Integer.rotateLeft(hashB, 13) ^ (turn * 0x85ebca6b);
            result ^= result >>> 16;
            result *= 0x7feb352d;
            result ^= result >>> 15;
            result *= 0x846ca68b;
            result ^= result >>> 16;
            return result;
        }

        /**
         * Copies a matching entry into target and returns true. A stale generation or any mismatch
         * of key, hashes or turn is a miss.
         */
        boolean get(int key, int hashA, int hashB, int turn, TTEntry target) {
            int slot = key & mask;
            if (generations[slot] != generation || this.key[slot] != key || this.hashA[slot] != hashA
                    || this.hashB[slot] != hashB || this.turn[slot] != turn) return false;
            target.key = key; target.hashA = hashA; target.hashB = hashB; target.turn = turn;
            target.depth = depth[slot]; target.move = move[slot]; target.bound = bound[slot];
            target.score = score[slot];
            return true;
        }

        void put(int key, int hashA, int hashB, int turn, int depth, double score, int move, int bound) {
            int slot = key & mask;
            // Replacement rule: an entry for a different position from this generation is kept if
            // it was searched deeper. Same-key, older-generation or shallower entries are
            // overwritten.
            if (generations[slot] == generation && this.key[slot] != key && this.depth[slot] > depth) return;
            generations[slot] = generation;
            this.key[slot] = key; this.hashA[slot] = hashA; this.hashB[slot] = hashB;
            this.turn[slot] = turn; this.depth[slot] = depth; this.score[slot] = score;
            this.move[slot] = move; this.bound[slot] = bound;
        }
    }

    /**
     * Mutable holder that get fills in place.
     */
    private static final class TTEntry {
        int key;
        int hashA;
        int hashB;
        int turn;
        int depth;
        int move;
        int bound;
        double score;
    }

    /**
     * Native entry points from the gomoku_ai library. chooseMove reads the returned array as
     * index, score, depth and node count.
     */
    private static native double[] chooseMoveNative(int[] board, int aiColor, boolean[] forbidden);

    private static native boolean warmUpNative();
}
