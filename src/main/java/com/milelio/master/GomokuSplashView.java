/*
 * Builds a full-screen launch splash from two drawing layers in one frame. The lower layer is
 * static: sky art, a tinted gradient, title text, a board with its grid, and a footer with a skip
 * pill. The upper layer animates stones dropping one after another onto the board. Artwork is
 * decoded on a background thread and handed to the UI thread through post; until it arrives, the
 * opening poster background stays visible with only the text and footer drawn over it. The host
 * calls startAnimation and may later pause, resume or stop the splash; the two listeners report
 * when the animation began and when a press asks to dismiss.
 */
package com.milelio.master;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.io.InputStream;

/**
 * Canvas-driven launch splash.
 */
public final class GomokuSplashView extends FrameLayout {
    /**
     * Called on every ACTION_DOWN that reaches the splash, wherever it lands in the view.
     */
    public interface DismissListener { void onDismissRequested(); }

    /**
     * Receives the uptime at which beginAnimation ran, which also happens when artwork failed to
     * load and no stones will be animated.
     */
    public interface AnimationStartedListener {
        void onAnimationStarted(long animationStartedUptimeMs);
    }

    /**
     * Length of the stone-drop run, and also the minimum display time when motion is not reduced.
     */
    private static final long ANIMATION_DURATION_MS = 3600L;
    private static final String BOARD_ASSET = "img/game/sky-board-cloudstone.webp";
    private static final String SKY_ASSET = "img/startup/sky-cloudsea-v2.webp";
    /**
     * Grid indices of the star points; crossed with themselves they give nine points, index 7
     * being the centre of the 15-line grid.
     */
    private static final int[] STAR_POINTS = {3, 7, 11};
    /**
     * Stop positions shared by both stone colour triples in createStoneBitmap.
     */
    private static final float[] STONE_GRADIENT_STOPS = {0f, 0.42f, 1f};

    /**
     * Paired index by index with ATMOSPHERE_STOPS, running from the top to the bottom of the view.
     */
    private static final int[] ATMOSPHERE_COLORS = {0x240b3b63, 0x020b3b63, 0x06154962, 0x37154962};
    private static final float[] ATMOSPHERE_STOPS = {0f, 0.28f, 0.63f, 1f};

    private static final Typeface TYPEFACE_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface TYPEFACE_BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    private final int backgroundColor;
    private final int inkColor;
    private final int stoneLightColor;
    private final int stoneDarkColor;
    private final String splashTitle;
    private final String splashSubtitle;
    private final String splashSkipLabel;
    /**
     * Read once in the constructor; when true the stones appear at once, the minimum display time
     * drops to 850 ms and the dismiss time is 0.
     */
    private final boolean reducedMotion;

    /**
     * Shared by every drawing helper; a new helper should set whatever shader, style, colour and
     * alpha it relies on, since the previous helper's settings may still be in place.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by drawBrand and drawFooter, which clear the shadow and restore alpha after each use.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from paint so stone bitmaps draw with filtering and full alpha, unaffected by the
     * shadow colour and alpha that drawStone leaves in paint.
     */
    private final Paint stoneBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Written by drawBoard during the scene layer's draw and read by drawHeartStones, so the
     * stones follow the board's current placement.
     */
    private final RectF boardRect = new RectF();
    private final RectF footerRect = new RectF();
    private final RectF skyRect = new RectF();
    private final RectF stoneRect = new RectF();
    /**
     * Board area plus padding, clamped to the view, which limits the per-frame redraw of the stone
     * layer; it stays empty until drawBoard has run once.
     */
    private final Rect heartDirtyBounds = new Rect();

    private final SceneLayer sceneLayer;
    private final HeartLayer heartLayer;

    private ValueAnimator animator;
    private DismissListener dismissListener;
    private AnimationStartedListener animationStartedListener;
    private Shader atmosphereShader;
    /**
     * Rounded pixel height that the cached atmosphereShader was built for; -1 forces creation on
     * the first draw.
     */
    private int atmosphereShaderHeight = -1;
    /**
     * Animation position from 0 to 1, written by the animator callbacks and read when the stone
     * layer draws.
     */
    private float progress;
    private boolean paused;
    /**
     * Remembers a startAnimation call so the animation can begin later, once artwork loading
     * settles or the view is resumed.
     */
    private boolean animationRequested;
    /**
     * Keeps beginAnimation from running twice, so the started listener fires at most once per
     * view.
     */
    private boolean animationStarted;
    /**
     * At most one of artworkReady and artworkFailed becomes true, set by the loading thread's
     * posted block; while both are false, beginAnimation does nothing.
     */
    private boolean artworkReady;
    private boolean artworkFailed;
    private boolean showLoadingHint;
    private long animationStartedAtUptimeMs;
    /**
     * Volatile because the loading thread reads it to skip work, and the posted block reads it to
     * discard bitmaps after stopAnimation.
     */
    private volatile boolean stopped;
    /**
     * These four fields are assigned together in the posted block; releaseBitmaps recycles and
     * clears them together.
     */
    private Bitmap skyBitmap;
    private Bitmap boardBitmap;
    private Bitmap blackStoneBitmap;
    private Bitmap whiteStoneBitmap;

    /** Stones on the 15x15 board as {row, column, 0 = black / 1 = white}, in drop order. */
    private static final int[][] STONES = {
            {2,4,0},{2,10,1},{2,5,0},{2,9,1},{3,3,0},{3,11,1},
            {3,6,0},{3,8,1},{4,2,0},{4,12,1},{4,7,0},{5,1,0},
            {5,13,1},{6,1,0},{6,13,1},{7,2,0},{7,12,1},{8,3,0},
            {8,11,1},{9,4,0},{9,10,1},{10,5,0},{10,9,1},{11,6,0},
            {11,8,1},{12,7,1},
    };

    public GomokuSplashView(Context context) {
        super(context);
        Resources resources = context.getResources();
        backgroundColor = resources.getColor(R.color.splash_bg);
        inkColor = resources.getColor(R.color.splash_ink);
        stoneLightColor = resources.getColor(R.color.splash_stone_light);
        stoneDarkColor = resources.getColor(R.color.splash_stone_dark);
        splashTitle = context.getString(R.string.splash_title);
        splashSubtitle = context.getString(R.string.splash_subtitle);
        splashSkipLabel = context.getString(R.string.splash_skip);
        reducedMotion = isReducedMotion(context);

        setClickable(true);
        setFocusable(true);
        // The poster remains the background until decoded artwork is installed, at which point the
        // posted block sets the background to null.
        setBackgroundResource(R.drawable.splash_opening_poster);
        setContentDescription(context.getString(R.string.splash_content_description));
        setElevation(2f * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(TYPEFACE_BOLD);

        // The stone layer is added second so it draws above the scene; both fill the frame, so
        // heartDirtyBounds computed during the scene draw applies directly to the stone layer.
        sceneLayer = new SceneLayer(context);
        heartLayer = new HeartLayer(context);
        addView(sceneLayer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(heartLayer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Decoding starts right away, so the artwork may already be ready when startAnimation is
        // called.
        loadArtworkAsync(context.getApplicationContext(), getResources().getDisplayMetrics());
    }

    public void setDismissListener(DismissListener listener) { dismissListener = listener; }

    public void setAnimationStartedListener(AnimationStartedListener listener) {
        animationStartedListener = listener;
    }

    /**
     * With reduced motion there is no drop animation, so the minimum is 850 ms instead of the full
     * 3600 ms run.
     */
    public long getMinimumDisplayDurationMs() { return reducedMotion ? 850L : ANIMATION_DURATION_MS; }

    public long getDismissDurationMs() { return reducedMotion ? 0L : 180L; }

    /**
     * Calling this more than once has no further effect; it switches the footer text to the
     * loading hint and redraws only the scene layer.
     */
    public void showLoadingHint() {
        if (showLoadingHint) return;
        showLoadingHint = true;
        sceneLayer.invalidate();
    }

    /**
     * While artwork is loading, only the request is recorded; the posted block calls
     * beginAnimation when loading ends, whether it succeeded or not.
     */
    public void startAnimation() {
        animationRequested = true;
        if (!artworkReady && !artworkFailed) return;
        beginAnimation();
    }

    private void beginAnimation() {
        // Artwork must be settled, and the view must not be stopped, paused or already started;
        // otherwise the call does nothing.
        if ((!artworkReady && !artworkFailed) || stopped || paused || animationStarted) return;
        animationStarted = true;
        animationStartedAtUptimeMs = SystemClock.uptimeMillis();
        // The listener is told before artworkFailed is checked, so the host gets a start time even
        // when only the poster fallback is shown.
        if (animationStartedListener != null) animationStartedListener.onAnimationStarted(animationStartedAtUptimeMs);
        if (artworkFailed) return;
        // Reduced motion skips the animator: progress jumps to 1, so every stone draws fully on
        // the next stone-layer frame.
        if (reducedMotion) {
            progress = 1f;
            heartLayer.invalidate();
            return;
        }
        if (animator != null) animator.cancel();
        progress = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION_MS);
        // Linear, so progress tracks elapsed time directly; the per-stone easing is applied in
        // drawStone instead.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            postInvalidateHeartRegionOnAnimation();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Also runs when the animator is cancelled, so progress ends at 1 in that case too.
            @Override public void onAnimationEnd(Animator animation) {
                progress = 1f;
                postInvalidateHeartRegionOnAnimation();
            }
        });
        animator.start();
    }

    /**
     * If the animator has not been created yet, the paused flag alone holds back beginAnimation
     * until resumeAnimation clears it.
     */
    public void pauseAnimation() {
        paused = true;
        if (animator != null && animator.isRunning()) animator.pause();
    }

    public void resumeAnimation() {
        paused = false;
        if (animator != null && animator.isPaused()) {
            animator.resume();
        } else if (animationRequested && (artworkReady || artworkFailed) && !animationStarted) {
            beginAnimation();
        }
    }

    /**
     * stopped is never cleared, so the view cannot animate again. A load still in flight recycles
     * its own results when its posted block sees the flag.
     */
    public void stopAnimation() {
        stopped = true;
        paused = true;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        releaseBitmaps();
    }

    /**
     * Until the artwork is ready, only the brand text and footer are drawn over the opening
     * poster background.
     */
    private void drawStaticScene(Canvas canvas, float width, float height, float density) {
        if (!artworkReady) {
            drawBrand(canvas, width, height, density, 1f);
            drawFooter(canvas, width, height, density);
            return;
        }
        // Fills with the background colour only when the sky bitmap is gone, for example after
        // stopAnimation recycled it, because the poster background was already removed.
        if (skyBitmap == null || skyBitmap.isRecycled()) canvas.drawColor(backgroundColor);
        // Back-to-front order. drawBoard must run during this draw because it sets boardRect and
        // heartDirtyBounds for the stone layer.
        drawSky(canvas, width, height);
        drawAtmosphere(canvas, width, height);
        drawBrand(canvas, width, height, density, 1f);
        drawBoard(canvas, width, height, density);
        drawFooter(canvas, width, height, density);
    }


    private void drawSky(Canvas canvas, float width, float height) {
        if (skyBitmap == null || skyBitmap.isRecycled()) return;
        // Cover scaling: the larger ratio fills both dimensions, 2.5% is added, the image is
        // centred and then nudged up by 0.3% of the height. A 1000x2000 image on 1080x2340 gives
        // scale 1.17, a draw size of 1199.25x2398.5, left -59.6 and top -36.3.
        float scale = Math.max(width / skyBitmap.getWidth(), height / skyBitmap.getHeight());
        float drawWidth = skyBitmap.getWidth() * scale * 1.025f;
        float drawHeight = skyBitmap.getHeight() * scale * 1.025f;
        float left = (width - drawWidth) * 0.5f;
        float top = (height - drawHeight) * 0.5f - height * 0.003f;
        skyRect.set(left, top, left + drawWidth, top + drawHeight);
        // paint may still carry a gradient from an earlier helper.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // Restores full opacity in case a previous helper left a lower alpha.
        paint.setAlpha(255);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(skyBitmap, null, skyRect, paint);
    }

    private void drawAtmosphere(Canvas canvas, float width, float height) {
        // The gradient spans the view height in pixels and is rebuilt only when the rounded height
        // changes; the max keeps a zero-height view from giving a zero-length gradient.
        int heightPx = Math.max(1, Math.round(height));
        if (atmosphereShader == null || atmosphereShaderHeight != heightPx) {
            atmosphereShader = new LinearGradient(0f, 0f, 0f, heightPx, ATMOSPHERE_COLORS,
                    ATMOSPHERE_STOPS, Shader.TileMode.CLAMP);
            atmosphereShaderHeight = heightPx;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(atmosphereShader);
        canvas.drawRect(0f, 0f, width, height, paint);
        // Cleared so later helpers that only change colour do not paint with the gradient.
        paint.setShader(null);
    }

    /**
     * Draws three centred lines at 7.8%, 14.5% and 19.2% of the height. alpha scales each line's
     * opacity and lowers the title by up to 14 dp, but both callers pass 1, giving full opacity
     * and no offset.
     */
    private void drawBrand(Canvas canvas, float width, float height, float density, float alpha) {
        float centerX = width * 0.5f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(TYPEFACE_MEDIUM);
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha((int) (238f * alpha));
        textPaint.setTextSize(9.5f * density);
        textPaint.setShadowLayer(5f * density, 0f, 1f * density, 0x66345570);
        canvas.drawText("SKY ISLAND  ·  GOMOKU", centerX, height * 0.078f, textPaint);

        textPaint.setTypeface(TYPEFACE_BOLD);
        textPaint.setColor(0xfffffdf3);
        textPaint.setAlpha((int) (255f * alpha));
        // The title size is 10.5% of the width, held between 30 and 39 dp; at 1080 px width and
        // density 2.75 this is min(107.25, 113.4) = 107.25 px, above the 82.5 px floor.
        textPaint.setTextSize(Math.max(30f * density, Math.min(39f * density, width * 0.105f)));
        textPaint.setShadowLayer(2f * density, 0f, 2f * density, 0x33244f62);
        canvas.drawText(splashTitle, centerX, height * 0.145f + 14f * density * (1f - alpha),
                textPaint);

        textPaint.setTypeface(TYPEFACE_MEDIUM);
        textPaint.setColor(0xfff6fbf2);
        textPaint.setAlpha((int) (242f * alpha));
        textPaint.setTextSize(12.5f * density);
        textPaint.setShadowLayer(4f * density, 0f, 1f * density, 0x66345570);
        canvas.drawText(splashSubtitle, centerX, height * 0.192f, textPaint);
        // Resets shadow, alpha and typeface so later users of textPaint start from a known state.
        textPaint.clearShadowLayer();
        textPaint.setAlpha(255);
        textPaint.setTypeface(TYPEFACE_BOLD);
    }

    private void drawBoard(Canvas canvas, float width, float height, float density) {
        // The board is a square sized at the smallest of 82% of width, 41% of height and 480 dp;
        // on 1080x2340 px at density 2.75 that is min(885.6, 959.4, 1320) = 885.6 px, centred at
        // 51.5% of the height. loadArtworkAsync repeats the formula to size the decoded board.
        float boardSize = Math.min(Math.min(width * 0.82f, height * 0.41f), 480f * density);
        float left = width * 0.5f - boardSize * 0.5f;
        float top = height * 0.515f - boardSize * 0.5f;
        boardRect.set(left, top, left + boardSize, top + boardSize);
        // The padding is 4 dp rounded up, never under 2 px; edges are floored or ceiled outward
        // and then clipped to the view, so partial redraws of the stone layer cover the whole
        // board.
        int dirtyPadding = Math.max(2, (int) Math.ceil(4f * density));
        heartDirtyBounds.set(
                Math.max(0, (int) Math.floor(boardRect.left) - dirtyPadding),
                Math.max(0, (int) Math.floor(boardRect.top) - dirtyPadding),
                Math.min(Math.round(width), (int) Math.ceil(boardRect.right) + dirtyPadding),
                Math.min(Math.round(height), (int) Math.ceil(boardRect.bottom) + dirtyPadding));

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // A translucent oval straddling the board's bottom edge, drawn first so the board covers
        // its upper part.
        paint.setColor(0x44365360);
        canvas.drawOval(left + boardSize * 0.10f, boardRect.bottom - boardSize * 0.045f,
                boardRect.right - boardSize * 0.10f, boardRect.bottom + boardSize * 0.035f,
                paint);

        if (boardBitmap != null && !boardBitmap.isRecycled()) {
            // setColor above left alpha at 0x44, so it is raised to full opacity before the bitmap
            // draw.
            paint.setAlpha(255);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(boardBitmap, null, boardRect, paint);
            paint.setAlpha(255);
        } else {
            paint.setColor(0xff91c875);
            canvas.drawRoundRect(boardRect, 16f * density, 16f * density, paint);
        }
        drawGrid(canvas, boardRect, density);
    }

    private void drawGrid(Canvas canvas, RectF board, float density) {
        // The grid area is a fixed inset of the board art; step is the smaller of the two cell
        // sizes (span / 15), and the 15 lines span 14 steps, centred horizontally and starting
        // half a step below the inner top. For a 400 px board, cells are 19.7 by 17.4 px, so step
        // is 17.4 px. drawHeartStones repeats these insets, and the two must change together.
        float boardSize = board.width();
        float innerLeft = board.left + boardSize * 0.130f;
        float innerRight = board.left + boardSize * 0.869f;
        float innerTop = board.top + boardSize * 0.132f;
        float innerBottom = board.top + boardSize * 0.785f;
        float cellX = (innerRight - innerLeft) / 15f;
        float cellY = (innerBottom - innerTop) / 15f;
        float step = Math.min(cellX, cellY);
        float startX = (innerLeft + innerRight) * 0.5f - step * 7f;
        float startY = innerTop + step * 0.5f;
        float endX = startX + step * 14f;
        float endY = startY + step * 14f;

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff354c30);
        paint.setAlpha(175);
        // The stroke is 2.6% of a step, never under 1 px.
        paint.setStrokeWidth(Math.max(1f, step * 0.026f));
        for (int i = 0; i < 15; i++) {
            float x = startX + i * step;
            float y = startY + i * step;
            canvas.drawLine(x, startY, x, endY, paint);
            canvas.drawLine(startX, y, endX, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff344b2e);
        paint.setAlpha(170);
        for (int row : STAR_POINTS) {
            for (int col : STAR_POINTS) {
                // The dot radius is 5.5% of a step, with a floor of 1.5 dp.
                canvas.drawCircle(startX + col * step, startY + row * step,
                        Math.max(1.5f * density, step * 0.055f), paint);
            }
        }
        paint.setAlpha(255);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Repeats drawGrid's geometry so each stone lands on a line intersection; STONES rows map to y
     * and columns to x.
     */
    private void drawHeartStones(Canvas canvas, float progress) {
        float boardSize = boardRect.width();
        // boardRect stays empty until the scene layer has drawn the board once.
        if (boardSize <= 0f) return;
        float innerLeft = boardRect.left + boardSize * 0.130f;
        float innerRight = boardRect.left + boardSize * 0.869f;
        float innerTop = boardRect.top + boardSize * 0.132f;
        float innerBottom = boardRect.top + boardSize * 0.785f;
        float step = Math.min((innerRight - innerLeft) / 15f, (innerBottom - innerTop) / 15f);
        float startX = (innerLeft + innerRight) * 0.5f - step * 7f;
        float startY = innerTop + step * 0.5f;
        // At 43% of a step, the diameter is 0.86 of a step, so neighbouring stones do not touch.
        float radius = step * 0.43f;
        for (int i = 0; i < STONES.length; i++) {
            // Stone i starts at progress 0.22 + 0.027 * i and takes 0.09 to finish. Over 3600 ms
            // the first starts at 792 ms, each next one 97.2 ms later, each taking 324 ms; the
            // last, index 25, ends at 0.985, about 3546 ms.
            float local = clamp((progress - (0.22f + i * 0.027f)) / 0.09f);
            drawStone(canvas, startX + STONES[i][1] * step, startY + STONES[i][0] * step,
                    radius, STONES[i][2] == 0, local);
        }
    }

    private void postInvalidateHeartRegionOnAnimation() {
        // Empty before drawBoard has run, in which case the whole stone layer is invalidated.
        if (heartDirtyBounds.isEmpty()) {
            heartLayer.postInvalidateOnAnimation();
        } else {
            heartLayer.postInvalidateOnAnimation(heartDirtyBounds.left, heartDirtyBounds.top,
                    heartDirtyBounds.right, heartDirtyBounds.bottom);
        }
    }

    private void drawStone(Canvas canvas, float centerX, float centerY, float maxRadius, boolean black,
            float local) {
        // Not started yet, so nothing is drawn, not even the shadow.
        if (local <= 0f) return;
        float e = easeOut(local);
        // The stone grows from 68% to 100% of maxRadius. At local 0.5, e = 0.875, so the radius is
        // 0.96 * maxRadius and the stone sits 0.144 * maxRadius below its final centre.
        float radius = maxRadius * (0.68f + 0.32f * e);
        // The stone drops in from slightly below while its shadow stays anchored.
        float stoneY = centerY + (1f - e) * maxRadius * 1.15f;

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setColor(0x55344843);
        // setColor just replaced alpha with the colour's own; this overrides it with a fade that
        // reaches 85 once local passes about 0.71.
        paint.setAlpha((int) (Math.min(1f, local * 1.4f) * 85f));
        canvas.drawOval(centerX - radius, centerY + maxRadius * 0.16f,
                centerX + radius, centerY + maxRadius * 0.88f, paint);
        Bitmap stone = black ? blackStoneBitmap : whiteStoneBitmap;
        // Once stopAnimation has released the bitmaps, only the shadow is drawn.
        if (stone == null || stone.isRecycled()) return;
        stoneRect.set(centerX - radius, stoneY - radius, centerX + radius, stoneY + radius);
        stoneBitmapPaint.setAlpha(255);
        canvas.drawBitmap(stone, null, stoneRect, stoneBitmapPaint);
        stoneBitmapPaint.setAlpha(255);
    }

    /**
     * Measured up from the bottom edge in dp: a dot and a status line with its baseline 69 dp up,
     * then a 96 x 34 dp pill spanning 49 to 15 dp up, with the skip label baseline at 27 dp. The
     * corner radius is half the pill height, so its ends are fully round.
     */
    private void drawFooter(Canvas canvas, float width, float height, float density) {
        float pillWidth = 96f * density;
        float pillHeight = 34f * density;
        float centerX = width * 0.5f;
        float dotY = height - 69f * density;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffdc88);
        canvas.drawCircle(centerX - 78f * density, dotY - 4f * density, 3.3f * density, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(TYPEFACE_MEDIUM);
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(235);
        textPaint.setTextSize(11f * density);
        textPaint.setShadowLayer(4f * density, 0f, 1f * density, 0x66345570);
        // The text switches to the loading hint once showLoadingHint is set, either by
        // showLoadingHint() or by failed loading.
        canvas.drawText(showLoadingHint ? "棋台正在就位，请稍候…" : "云海棋局 · 即将开启",
                centerX, dotY, textPaint);
        textPaint.clearShadowLayer();

        footerRect.set(centerX - pillWidth * 0.5f, height - 49f * density,
                centerX + pillWidth * 0.5f, height - 15f * density);
        // The pill is filled first, then outlined with a stroke of at least 1 px.
        paint.setColor(0x55305c6b);
        canvas.drawRoundRect(footerRect, pillHeight * 0.5f, pillHeight * 0.5f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density));
        paint.setColor(0x99ffffff);
        canvas.drawRoundRect(footerRect, pillHeight * 0.5f, pillHeight * 0.5f, paint);

        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(245);
        textPaint.setTextSize(10.5f * density);
        textPaint.setTypeface(TYPEFACE_BOLD);
        textPaint.setShadowLayer(3f * density, 0f, 1f * density, 0x55345570);
        canvas.drawText(splashSkipLabel, centerX, height - 27f * density, textPaint);
        textPaint.clearShadowLayer();
        textPaint.setAlpha(255);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The dismiss listener fires on each press. The whole gesture is consumed, so no view
        // beneath the splash gets it.
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN && dismissListener != null) {
            dismissListener.onDismissRequested();
        }
        return true;
    }

    /**
     * Calling super keeps the default click handling and any click listener; the result is always
     * reported as handled.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Sizes come from display metrics because this runs from the constructor, before the view has
     * been measured.
     */
    private void loadArtworkAsync(Context context, DisplayMetrics metrics) {
        final int screenWidth = Math.max(1, metrics.widthPixels);
        final int screenHeight = Math.max(1, metrics.heightPixels);
        final float density = metrics.density;
        // The same board formula as drawBoard, applied to the screen size, with a floor of 1 px.
        final int boardSize = Math.max(1, Math.round(Math.min(Math.min(screenWidth * 0.82f,
                screenHeight * 0.41f), 480f * density)));
        // Stone bitmaps are 64 dp or 96 px, whichever is larger; at density 2.75 that is 176 px.
        final int stoneSize = Math.max(96, Math.round(64f * density));
        Thread worker = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Bitmap sky = null;
            Bitmap board = null;
            Bitmap black = null;
            Bitmap white = null;
            try {
                // The sky uses RGB_565, with no alpha channel and half the bytes per pixel of the
                // ARGB_8888 board and stones.
                sky = loadBitmap(context, SKY_ASSET, Bitmap.Config.RGB_565, screenWidth, screenHeight);
                board = loadBitmap(context, BOARD_ASSET, Bitmap.Config.ARGB_8888,
                        boardSize, boardSize);
                black = createStoneBitmap(stoneSize, true, stoneLightColor, stoneDarkColor);
                white = createStoneBitmap(stoneSize, false, stoneLightColor, stoneDarkColor);
                // Skips the pre-upload once the view has been stopped.
                if (!stopped) {
                    prepareBitmapForDrawing(sky);
                    prepareBitmapForDrawing(board);
                    prepareBitmapForDrawing(black);
                    prepareBitmapForDrawing(white);
                }
            } catch (OutOfMemoryError oom) {
                Log.e("GomokuSplash", "Not enough memory to decode splash artwork", oom);
            } catch (RuntimeException error) {
                Log.e("GomokuSplash", "Could not decode splash artwork", error);
            }
            // Final copies for the lambda, since the locals above are reassigned.
            final Bitmap skyFinal = sky;
            final Bitmap boardFinal = board;
            final Bitmap blackFinal = black;
            final Bitmap whiteFinal = white;
            boolean posted = post(() -> {
                // Stopped during loading, so these bitmaps are recycled rather than installed.
                if (stopped) {
                    recycle(skyFinal); recycle(boardFinal); recycle(blackFinal); recycle(whiteFinal);
                    return;
                }
                // Partial results count as failure: every non-null bitmap is recycled and the
                // poster stays.
                if (skyFinal == null || boardFinal == null || blackFinal == null || whiteFinal == null) {
                    recycle(skyFinal); recycle(boardFinal); recycle(blackFinal); recycle(whiteFinal);
                    Log.e("GomokuSplash", "Splash assets unavailable; keeping opening poster fallback");
                    artworkFailed = true;
                    showLoadingHint = true;
                    sceneLayer.invalidate();
                    // beginAnimation still runs so the start listener fires, but no animator is
                    // created.
                    if (animationRequested && !paused) beginAnimation();
                    return;
                }
                skyBitmap = skyFinal;
                boardBitmap = boardFinal;
                blackStoneBitmap = blackFinal;
                whiteStoneBitmap = whiteFinal;
                artworkReady = true;
                // The poster background is removed now that the sky art covers the view.
                setBackground(null);
                if (animationRequested && !paused) beginAnimation();
                sceneLayer.invalidate();
                heartLayer.invalidate();
            });
            // post could not queue the block, so it will not run and the worker recycles the
            // bitmaps itself.
            if (!posted) {
                recycle(sky); recycle(board); recycle(black); recycle(white);
            }
        }, "gomoku-splash-assets");
        // Daemon, so the decoding thread does not hold up process exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * prepareToDraw may build drawing caches ahead of the first draw; a failure here only logs a
     * warning.
     */
    private static void prepareBitmapForDrawing(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        try { bitmap.prepareToDraw(); } catch (RuntimeException error) {
            Log.w("GomokuSplash", "Could not pre-upload splash texture", error);
        }
    }

    /**
     * Opens the asset twice: the first pass reads only the dimensions, and the second decodes with
     * a power-of-two sample size. Any exception, including a missing asset, returns null.
     */
    private static Bitmap loadBitmap(Context context, String assetName, Bitmap.Config config,
            int maxWidth, int maxHeight) {
        try (InputStream bounds = context.getAssets().open(assetName)) {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds, null, probe);
            int sample = 1;
            // Doubles the sample until each decoded dimension is within 1.5 times its target. For
            // a 4000 px wide image with maxWidth 1080 (limit 1620), the loop tries 4000, then
            // 2000, then 1000, ending at sample 4.
            while (probe.outWidth / sample > maxWidth * 1.5f
                    || probe.outHeight / sample > maxHeight * 1.5f) sample *= 2;
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inPreferredConfig = config;
            // Turns off density scaling so only inSampleSize changes the decoded size.
            decode.inScaled = false;
            decode.inSampleSize = sample;
            try (InputStream data = context.getAssets().open(assetName)) {
                return BitmapFactory.decodeStream(data, null, decode);
            }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Accepts null and already-recycled bitmaps, so it can be called on partial results.
     */
    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Fields are nulled after recycling so draw code finds missing bitmaps rather than recycled
     * ones.
     */
    private void releaseBitmaps() {
        recycle(skyBitmap); recycle(boardBitmap); recycle(blackStoneBitmap); recycle(whiteStoneBitmap);
        skyBitmap = null; boardBitmap = null; blackStoneBitmap = null; whiteStoneBitmap = null;
    }

    /**
     * Paints a stone into a new square bitmap: a radial gradient with its centre shifted up and
     * left, an outline ring for white stones only, then a translucent highlight oval at the upper
     * left. r is 94% of half the size, leaving a 3% margin on each side; for size 176, r = 82.72
     * px.
     */
    private static Bitmap createStoneBitmap(int size, boolean black, int lightColor, int darkColor) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        float cx = size * 0.5f;
        float cy = size * 0.5f;
        float r = 0.94f * cx;
        int[] colors = black
                ? new int[]{0xff7f8c96, darkColor, 0xff07121c}
                : new int[]{0xffffffff, lightColor, 0xffa6b5bc};
        // From the offset centre, a gradient radius of 1.48 r reaches about the lower-right rim,
        // so the last stop colour lands there.
        p.setShader(new RadialGradient(cx - r * 0.32f, cy - r * 0.38f, r * 1.48f, colors,
                STONE_GRADIENT_STOPS, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p);
        p.setShader(null);

        if (!black) {
            // Thin outline ring around the white stone.
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0x7788989f);
            p.setStrokeWidth(Math.max(1f, r * 0.07f));
            c.drawCircle(cx, cy, r * 0.96f, p);
        }

        p.setStyle(Paint.Style.FILL);
        p.setColor(black ? 0x66ffffff : 0xddffffff);
        c.drawOval(cx - r * 0.56f, cy - r * 0.70f, cx - r * 0.06f, cy - r * 0.37f, p);
        return result;
    }


    /**
     * Motion counts as reduced when animators are globally disabled (API 26 and up), or otherwise
     * when the global animator duration scale is 0 or less; a failed settings read counts as
     * normal motion.
     */
    private static boolean isReducedMotion(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return true;
        try {
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Limits a value to the range 0 to 1; it turns each stone's raw progress into its local 0 to 1
     * value.
     */
    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Cubic ease-out, 1 - (1 - x)^3, fast at first and slowing toward 1; the input is clamped
     * first.
     */
    private static float easeOut(float value) {
        float v = 1f - clamp(value);
        return 1f - v * v * v;
    }

    /**
     * Holds the static scene; it redraws only on explicit invalidate calls, never from the
     * animator.
     */
    private final class SceneLayer extends View {
        SceneLayer(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            GomokuSplashView.this.drawStaticScene(canvas, getWidth(), getHeight(),
                    getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Draws only the stones, and only after artwork is installed; the animator invalidates this
     * view on each frame.
     */
    private final class HeartLayer extends View {
        HeartLayer(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (artworkReady) {
                GomokuSplashView.this.drawHeartStones(canvas, progress);
            }
        }
    }
}
