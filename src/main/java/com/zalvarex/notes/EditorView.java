/*
 * Renders a notebook of pages 1000 document units wide as a zoomable, scrollable column or two-up
 * spread, and turns stylus, finger and mouse input into ink, shapes, stickers, text requests,
 * erasing and lasso selection. Touch events are routed by pointer id: a pen or mouse pointer
 * drives beginTool, moveTool and endTool, extra fingers pan and pinch through navMove, and palms
 * or fingers near stylus activity are set aside. Every edit is recorded as an Action through push,
 * which bumps contentVer so that the bitmap caches used by drawBody know they are stale. Screen
 * points map to document space through tx, ty and scale, and to page-local space by subtracting
 * the page's left and top offsets from relayout, which must run before any drawing or input.
 */
package com.zalvarex.notes;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EditorView extends View
{

	/**
	 * Callbacks to the owner; every call site checks host for null first, so the view also works
	 * without one.
	 */
	interface Host
	{
		void changed();

		void selectionChanged(boolean any);

		void pageChanged(int index);

		void askText(Page page, float dx, float dy);

		void toast(String message);

		void stylusSeen();
	}

	/**
	 * Spacing between pages in document units; pageAt also uses half of it as the hit margin
	 * around each page.
	 */
	static final float GAP = 34f;
	/**
	 * Finger touches that begin within this many milliseconds of the last stylus event are
	 * rejected as likely palm contacts.
	 */
	static final long PALM_GRACE_MS = 350;
	/**
	 * Upper bound on undo entries; once it is exceeded, push drops the oldest entry.
	 */
	private static final int MAX_HISTORY = 3000;

	/**
	 * Tool codes. tool holds the user's choice, while activeTool holds the code driving the
	 * current gesture, or -1 when no gesture is active.
	 */
	static final int PEN = 0, HL = 1, ERASER = 2, LASSO = 3, SHAPE = 4, STICKER = 5, TEXT = 6;

	/**
	 * Switches read by the caching paths: strokeCacheOn gates baking the committed-ink bitmap,
	 * idleCacheOn the single-blit idle path in drawBody, and inkPartialOn whether the live-stroke
	 * path copies only the dirty rectangle.
	 */
	static boolean strokeCacheOn = true;
	static boolean idleCacheOn = true;
	static boolean inkPartialOn = true;

	Notebook nb;
	PdfSource pdf;
	private final OverScroller scroller;

	float scale = 1f, fit = 1f;
	float tx, ty;
	float padL = 0, padR = 0;
	/**
	 * Per-page document offsets filled by relayout; both arrays are indexed like nb.pages and must
	 * be rebuilt whenever pages are added, removed or reordered.
	 */
	float[] top = new float[0], left;
	float totalH, docW = 1000f;
	boolean twoUp;
	boolean fingerDraws = false;

	// tools
	int tool = PEN;
	int shapeType = Item.S_LINE;
	int shapeFill = 0;
	/**
	 * Widths and eraserR are in document units, so they grow with zoom; eraserR times scale gives
	 * the on-screen radius of the eraser ring.
	 */
	float penWidth = 3.4f, hlWidth = 26f, shapeWidth = 4.5f, eraserR = 22f;
	int penColor = 0xFF000000, hlColor = 0xFFFFEB3B;
	float penAlpha = 1f;
	int penStyle = Item.P_INK, hlKind = Item.M_HIGHLIGHTER;
	String sticker = "⭐";
	float textSize = 34f;
	/**
	 * Contact size in millimetres above which isPalm treats a touch as a palm.
	 */
	float palmMm = 17f;
	float stabilize = 0f;
	/**
	 * Passed to PageRenderer; when positive, it also disables the idle single-blit path.
	 */
	long playLimit = 0;
	/**
	 * Each entry is {pageIndex, left, top, right, bottom} in page coordinates; drawBody paints a
	 * translucent box 6 units larger on every side.
	 */
	ArrayList<float[]> hits = new ArrayList<>();
	boolean eraserStroke;
	boolean underlineMode;
	int selMode = 2;                    // 0 square 1 circle 2 free
	boolean selTouch = false;
	boolean snapGrid = false;
	boolean rulerOn = false;
	float rulerAngle = 0f;
	boolean hlStraight = false;

	// state
	private final ArrayList<Action> undoStack = new ArrayList<>();
	private final ArrayList<Action> redoStack = new ArrayList<>();
	/**
	 * Chosen layer id, keyed by page id; activeLayerId falls back when a page has no entry.
	 */
	private final HashMap<Long, Integer> activeLayer = new HashMap<>();

	/**
	 * Pointer id of the stylus or mouse that is drawing, and of the finger drawing when
	 * fingerDraws is on; -1 means none.
	 */
	private int penId = -1, drawFingerId = -1;
	/**
	 * Pointer ids used for panning and pinching, in the order they went down; navMove takes the
	 * first two present for the pinch distance.
	 */
	private final ArrayList<Integer> nav = new ArrayList<>();
	private final HashSet<Integer> rejected = new HashSet<>();
	private long lastStylusMs = -10000;
	/**
	 * Event time until which finger touches are rejected; onGenericMotionEvent extends it on
	 * stylus hover.
	 */
	private long hoverUntil;
	private int activeTool = -1;
	private Item cur;
	private int curPage;
	private float curPx, curPy;
	private float lastSx, lastSy;
	private long lastT;
	private float lastF = 1f;
	private float downSx, downSy;
	float rulerAx, rulerAy;
	/**
	 * Pending erase changes per page for the current eraser gesture; commitErase turns them into
	 * undo actions.
	 */
	private final HashMap<Page, EraseRec> erase = new HashMap<>();
	/**
	 * removed and idx are parallel lists: the original items taken off the page and the index each
	 * had when taken. added holds the fragments inserted during the gesture that are still on the
	 * page.
	 */
	private static class EraseRec
	{
		ArrayList<Item> removed = new ArrayList<>();
		ArrayList<Item> added = new ArrayList<>();
		ArrayList<Integer> idx = new ArrayList<>();
	}
	/**
	 * Previous eraser point in page coordinates. NaN means there is none, so the next erase is a
	 * dot instead of a swept capsule.
	 */
	private float eraseX, eraseY, eraseLX = Float.NaN, eraseLY;
	private int eraseLP = -1;
	private boolean showEraser;
	private boolean erasing;

	// selection
	ArrayList<Item> sel = new ArrayList<>();
	Page selPage;

	/**
	 * Lasso points in page-local coordinates of lassoPage; drawBody adds that page's offsets back
	 * when drawing the path.
	 */
	private ArrayList<float[]> lasso;
	private int lassoPage;

	boolean reshaping;
	/**
	 * rsPt is the grabbed handle of a line-like shape; rsX and rsY pick which stored x and y
	 * follow the finger for a box-like shape.
	 */
	int rsPt;
	boolean rsLine;
	int rsX, rsY;

	boolean resizing;
	/**
	 * rzScale is the factor applied so far, with 0 marking a reshape that has not moved yet. rzAx
	 * and rzAy anchor the scaling at the opposite corner, and rzD0 is the starting distance to
	 * that anchor.
	 */
	float rzScale, rzAx, rzAy, rzD0;
	Item[] rzBefore;

	private boolean moving;
	/**
	 * movRawX and movRawY accumulate unsnapped motion, moveDX and moveDY hold the offset actually
	 * applied, and movL and movT are the selection's smallest point coordinates, used as the
	 * grid-snap reference.
	 */
	private float lastLx, lastLy, movRawX, movRawY, moveDX, moveDY, movL, movT;

	/**
	 * Static, so a copy made in one view can be pasted into another instance.
	 */
	static ArrayList<Item> clipboard = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ov = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Single worker for PDF page rendering; shutdown stops it.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor();
	private int lastReportedPage = -1;

	Host host;

	/**
	 * Candidate raster widths for PDF pages; the chosen one is the smallest that is at least as
	 * wide as the page on screen.
	 */
	private static final int[] BUCKETS = {500, 800, 1100, 1500, 2000, 2600};

	/**
	 * Keys of the form pdfIndex:bucket for renders already queued, so each size of each page is
	 * requested only once at a time. The set is added to from drawing and cleared from a posted
	 * task, so it is only touched on the UI thread.
	 */
	private final java.util.HashSet<String> pending = new java.util.HashSet<>();

	// --- Live-stroke bitmap cache -------------------------------------------
	private Bitmap strokeCache;
	private Canvas strokeCanvas;
	/**
	 * contentVer increases with every recorded change and every erase step. cacheVer is the
	 * version the bitmap was baked at, and cacheTx, cacheTy and cacheScale describe the view it
	 * was baked for.
	 */
	private int contentVer;
	private float cacheTx, cacheTy, cacheScale;
	private int cacheVer = -1;
	private boolean cacheReady;
	/**
	 * Screen rectangle of the live stroke that changed since the last frame: the current segment
	 * joined with the previous one.
	 */
	private final Rect inkDirty = new Rect();
	private final Rect segPrev = new Rect();
	private final Rect segCur = new Rect();
	/**
	 * While true, drawBody leaves out the stroke in progress; buildStrokeCache sets it during a
	 * bake so that only committed ink enters the bitmap.
	 */
	private boolean skipCur;
	private boolean twoTapCandidate;
	private boolean gestureMoved;
	private long gestureDownMs;
	private boolean prewarmPosted;
	private boolean stylusSeenFlag;
	private boolean tapCandidate;
	private boolean rateRead;

	/**
	 * Pressure range and sample count of the current stroke, plus an exponential average of pen
	 * speed; all are reset at pen down and decide between real pressure and speed-based width.
	 */
	private float pMin = 2f, pMax = -1f;
	private float speedEma = -1f;
	private int pCount;
	private ValueAnimator glide;

	private VelocityTracker vt;
	private boolean navValid;
	private boolean navSingleOnly;
	private float lastCx, lastCy, lastDist;

	public EditorView(Context c)
	{
		super(c);
		scroller = new OverScroller(c);
		setFocusable(true);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	// --- View transform & fit ------------------------------------------------

	float freeW()
	{
		// Width between the side insets, never below 50 pixels, so that fit and centring stay
		// finite.
		return Math.max(50f, getWidth() - padL - padR);
	}

	/**
	 * fit is the scale at which the document width fills the free width less a margin on each
	 * side, limited to 1.2 times the scale at which the first page's height fits the view.
	 * Example: with a free width of 1080 and density 2.75, the margin is max(33, 37.8) = 37.8, so
	 * fw0 = (1080 - 75.6) / 1000 ≈ 1.004.
	 */
	private void computeFit()
	{
		// Before the first layout the width is 0; returning early leaves fit at its previous
		// value.
		if (getWidth() <= 0) return;
		float fw = freeW();
		float gapPx = Math.max(getResources().getDisplayMetrics().density * 12f, .035f * fw);
		float fw0 = (fw - gapPx * 2f) / docW;
		float pageH = nb != null && !nb.pages.isEmpty() ? nb.pages.get(0).height : Page.hFor(0);
		float fh = (getHeight() - gapPx * 2f) / pageH;
		// On a very short view fh can be zero or negative, and then only the width counts.
		fit = fh > 0 ? Math.min(fw0, fh * 1.2f) : fw0;
	}

	private float maxTy()
	{
		return 40f;
	}

	private float minTy()
	{
		// At the lowest ty, the document bottom sits 160 pixels above the view bottom; the min
		// with 40 keeps short documents pinned near the top.
		return Math.min(40f, getHeight() - totalH * scale - 160f);
	}

	void clampView()
	{
		// Zoom stays between 0.55 and 10 times fit. When the document is narrower than the free
		// width it is centred and horizontal panning has no effect; otherwise tx can move only
		// until either edge is 20 pixels inside the insets.
		scale = Math.max(.55f * fit, Math.min(fit * 10f, scale));
		float dw = docW * scale;
		if (dw <= freeW()) tx = padL + (freeW() - dw) / 2f;
		else tx = Math.max(getWidth() - padR - dw - 20f, Math.min(padL + 20f, tx));
		ty = Math.max(minTy(), Math.min(maxTy(), ty));
	}

	private float docX(float sx)
	{
		return (sx - tx) / scale;
	}

	private float docY(float sy)
	{
		return (sy - ty) / scale;
	}

	/**
	 * Pages are scanned from the last one upward, and the first whose top, less half a gap, is at
	 * or above dy wins, so a point in a gap goes to the page below it. Example: in one column with
	 * tops {0, 1448}, dy = 1440 is past 1431, giving page 1. In two-up mode the point must also
	 * fall in the page's horizontal span; if no page matches, the average row height estimates a
	 * row, and the odd page is taken when dx lies left of the even one.
	 */
	int pageAt(float dx, float dy)
	{
		// With no layout yet, page 0 is returned, and callers index nb.pages with it.
		if (top.length == 0) return 0;
		for (int i = top.length - 1; i >= 0; i--)
			if (dy >= top[i] - GAP / 2f)
			{
				if (!twoUp) return i;
				float l = left[i];
				if (dx >= l - GAP / 2f && dx <= l + 1000f + GAP / 2f) return i;
			}
		if (twoUp && top.length > 0)
		{
			int rows = Math.max(1, (top.length + 1) / 2);
			float avg = Math.max(1f, totalH / rows);
			int p = Math.min(top.length - 1, Math.max(0, Math.min(rows - 1, (int) (dy / avg))) * 2);
			return p + 1 < top.length && !(dx >= left[p]) ? p + 1 : p;
		}
		return 0;
	}

	// --- Rendering -----------------------------------------------------------

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		// On the first size, or when no fit was known, the view resets to fit near the top. After
		// that, scale keeps the same ratio to fit, so a size change preserves the zoom percent.
		float oldFit = fit;
		computeFit();
		if (ow == 0 || oldFit <= 0) { scale = fit; tx = 0; ty = 20; }
		else scale = scale * fit / oldFit;
		clampView();
	}

	/**
	 * Frame time and drawn area reach Perf even when drawing throws; the clip bounds give the area
	 * of partial redraws.
	 */
	@Override
	protected void onDraw(Canvas c)
	{
		long t0 = System.nanoTime();
		try { drawBody(c); }
		finally
		{
			Rect cb = c.getClipBounds();
			long area = cb == null
				? (long) getWidth() * getHeight() : (long) cb.width() * cb.height();
			Perf.frame(System.nanoTime() - t0, area);
		}
		prewarmIfIdle(); // refill caches while the user reads after idle
		if (!rateRead)
		{
			rateRead = true; // once
			readRefreshRate();
		}
	}

	/**
	 * Context.getDisplay throws for contexts that are not tied to a display; the catch absorbs
	 * that and any other failure, and the rate is simply not reported.
	 */
	private void readRefreshRate()
	{
		try
		{
			if (getContext() != null && getContext().getDisplay() != null)
				Perf.refreshRate(getContext().getDisplay().getRefreshRate());
		}
		catch (Throwable ignored)
		{
		}
	}

	private void prewarmIfIdle()
	{
		// prewarmPosted allows only one posted task at a time; the task checks cur and cacheReady
		// again because the state may change before it runs.
		if (prewarmPosted || cacheReady || cur != null || !strokeCacheOn || nb == null) return;
		prewarmPosted = true;
		post(new Runnable()
		{
			public void run()
			{
				if (cur == null && !cacheReady) buildStrokeCache();
				prewarmPosted = false;
			}
		});
	}

	private void drawBody(Canvas c)
	{

		// ==== Fast path: nothing changed since the cache was built; one blit.
		boolean sameView = tx == cacheTx && ty == cacheTy && scale == cacheScale;
		// The whole cache is blitted only when nothing beyond committed ink is on screen: no
		// stroke in progress, selection, lasso, search hits, eraser ring or playback limit. The
		// view and content version must also match the bake.
		if (idleCacheOn && cacheReady && cur == null && sameView
			&& contentVer == cacheVer && sel.isEmpty() && lasso == null
			&& hits.isEmpty() && !showEraser && playLimit <= 0)
		{
			c.drawBitmap(strokeCache, 0, 0, null);
			int cp = centerPage();
			if (cp != lastReportedPage)
			{
				lastReportedPage = cp;
				if (host != null) host.pageChanged(cp);
			}
			return;
		}

		// ==== Live-stroke fast path: committed ink is blitted from a bitmap
		// cache; only the stroke being drawn is rasterised per frame
		if (cacheReady && cur != null && !skipCur && sameView && curPage >= 0
			&& curPage < nb.pages.size())
		{
			// Only the dirty rectangle is copied when one is known; an empty rectangle falls back
			// to copying the whole bitmap.
			if (inkPartialOn && !inkDirty.isEmpty())
				c.drawBitmap(strokeCache, inkDirty, inkDirty, null);
			else
				c.drawBitmap(strokeCache, 0, 0, null);
			// The stroke is drawn in page coordinates and clipped to the page, as in the full
			// path, so both paths produce the same pixels.
			c.save();
			c.translate(tx, ty);
			c.scale(scale, scale);
			c.translate(left[curPage], top[curPage]);
			c.clipRect(0, 0, 1000f, nb.pages.get(curPage).height);
			cur.draw(c, paint);
			c.restore();
			return;
		}

		c.drawColor(Ui.WORKSPACE);
		if (nb == null) return;
		c.save();
		c.translate(tx, ty);
		c.scale(scale, scale);
		// Visible window in document units; it skips pages wholly outside the view and, shifted
		// into page coordinates, tells PageRenderer which region to draw.
		float visT = -ty / scale;
		float visB = (getHeight() - ty) / scale;
		float visL = -tx / scale;
		float visR = (getWidth() - tx) / scale;

		ov.reset();
		for (int i = 0; i < nb.pages.size(); i++)
		{
			Page p = nb.pages.get(i);
			float py = top[i], px = left[i];
			if (py + p.height < visT || py > visB) continue;
			if (px + 1000f < visL || px > visR) continue;
			c.save();
			c.translate(px, py);
			// soft shadow - compact blur approximation (drop shadow)
			ov.setStyle(Paint.Style.FILL);
			// Four nested rounded rectangles form the shadow. Alpha goes from 11 on the widest
			// ring (k = 3) to 20 on the tightest (k = 0), and each ring reaches further down than
			// sideways.
			for (int k = 3; k >= 0; k--)
			{
				float inset = 2f + k * 3.5f;
				ov.setColor((11 + (3 - k) * 3) << 24);
				RectF sr = new RectF(-inset * .4f, inset * .3f, 1000f + inset * .4f,
									 p.height + inset);
				c.drawRoundRect(sr, inset * .6f, inset * .6f, ov);
			}
			Bitmap bmp = pdfBitmap(p);
			PageRenderer.draw(c, p, bmp,
							  new RectF(visL, visT - py, visR, visB - py),
							  playLimit, paint, true);
			// In the full path the live stroke is drawn over its page here, except during a bake.
			if (cur != null && !skipCur && curPage == i)
			{
				c.save();
				c.clipRect(0, 0, 1000f, p.height);
				cur.draw(c, paint);
				c.restore();
			}
			if (selPage == p && !sel.isEmpty()) drawSelection(c);
			for (float[] h : hits)
			{
				if ((int) h[0] == i)
				{
					ov.reset();
					ov.setStyle(Paint.Style.FILL);
					ov.setColor(0x66FFC400);
					c.drawRoundRect(new RectF(h[1] - 6, h[2] - 6, h[3] + 6, h[4] + 6), 8, 8, ov);
				}
			}
			c.restore();
		}

		if (lasso != null && lasso.size() > 1)
		{
			Path lp = new Path();
			lp.moveTo(lasso.get(0)[0] + left[lassoPage], lasso.get(0)[1] + top[lassoPage]);
			for (int i = 1; i < lasso.size(); i++)
				lp.lineTo(lasso.get(i)[0] + left[lassoPage], lasso.get(i)[1] + top[lassoPage]);
			ov.reset();
			ov.setAntiAlias(true);
			ov.setStyle(Paint.Style.STROKE);
			ov.setStrokeWidth(2f / scale);
			ov.setColor(Ui.PRIMARY);
			// Dash lengths and stroke width are divided by scale, so the outline looks the same at
			// every zoom.
			ov.setPathEffect(new DashPathEffect(new float[] {10 / scale, 7 / scale}, 0));
			c.drawPath(lp, ov);
			ov.setPathEffect(null);
		}
		c.restore();

		// The ring is drawn after restore, in screen pixels, so its radius is eraserR times scale.
		if (showEraser)
		{
			ov.reset();
			ov.setAntiAlias(true);
			ov.setStyle(Paint.Style.STROKE);
			ov.setStrokeWidth(2f);
			ov.setColor(0xAA000000);
			c.drawCircle(eraseX, eraseY, eraserR * scale, ov);
		}

		// The host hears about a page change only when the page under the view centre differs from
		// the one reported last.
		int cp = centerPage();
		if (cp != lastReportedPage)
		{
			lastReportedPage = cp;
			if (host != null) host.pageChanged(cp);
		}
	}

	/**
	 * Returns the best bitmap available now and queues the ideal size when it is missing. Example:
	 * at scale 1.2 the page is 1200 pixels wide, so the 1500 bucket is wanted; if only 800 is
	 * cached, that one is returned and 1500 is queued. Pages wider than 2600 pixels use 2600. The
	 * result is null until some size of the page has been rendered.
	 */
	private Bitmap pdfBitmap(Page p)
	{
		if (pdf == null || p.pdfIndex < 0) return null;
		float px = 1000f * scale;
		int want = BUCKETS[BUCKETS.length - 1];
		for (int b : BUCKETS) if (b >= px)
			{
				want = b;
				break;
			}
		Bitmap bm = pdf.cached(p.pdfIndex, want);
		if (bm != null) return bm;
		// Cached sizes are tried from the largest down.
		for (int i = BUCKETS.length - 1; i >= 0; i--)
		{
			bm = pdf.cached(p.pdfIndex, BUCKETS[i]);
			if (bm != null)
			{
				schedule(p, want);
				return bm;
			}
		}
		schedule(p, want);
		return null;
	}

	/**
	 * Duplicate requests are dropped via pending. The render runs on the single worker; afterwards
	 * the key is removed and a redraw requested on the UI thread even if rendering threw, so the
	 * same size can be asked for again on a later draw.
	 */
	private void schedule(final Page p, final int bucket)
	{
		final String key = p.pdfIndex + ":" + bucket;
		if (!pending.add(key)) return;
		pool.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					pdf.render(p.pdfIndex, bucket);
				}
				catch (Throwable ignored)
				{
				}
				post(new Runnable()
				{
					public void run()
					{
						pending.remove(key);
						invalidate();
					}
				});
			}
		});
	}

	private void drawSelection(Canvas c)
	{
		// Fill, dashed outline and handles are drawn in page coordinates. The handle radius is 9
		// dp converted to document units, so handles keep a constant screen size. A lone shape
		// shows its own handles instead of the four bounding corners.
		RectF b = selBounds();
		ov.reset();
		ov.setAntiAlias(true);
		ov.setStyle(Paint.Style.FILL);
		ov.setColor(0x142F5BEA);
		c.drawRect(b, ov);
		ov.setStyle(Paint.Style.STROKE);
		ov.setStrokeWidth(2f / scale);
		ov.setColor(Ui.PRIMARY);
		ov.setPathEffect(new DashPathEffect(new float[] {12 / scale, 8 / scale}, 0));
		c.drawRect(b, ov);
		ov.setPathEffect(null);
		ov.setStyle(Paint.Style.FILL);
		ov.setColor(Ui.PRIMARY);
		float hr = 9f * getResources().getDisplayMetrics().density / scale;
		Item solo = soleShape();
		if (solo != null)
		{
			for (float[] h : shapeHandles(solo))
			{
				ov.setColor(0xFFFFFFFF);
				c.drawCircle(h[0], h[1], hr * 1.25f, ov);
				ov.setColor(Ui.PRIMARY);
				c.drawCircle(h[0], h[1], hr, ov);
			}
			return;
		}
		ov.setColor(0xFFFFFFFF);
		c.drawCircle(b.left, b.top, hr * 1.25f, ov);
		c.drawCircle(b.right, b.top, hr * 1.25f, ov);
		c.drawCircle(b.left, b.bottom, hr * 1.25f, ov);
		c.drawCircle(b.right, b.bottom, hr * 1.25f, ov);
		ov.setColor(Ui.PRIMARY);
		c.drawCircle(b.left, b.top, hr, ov);
		c.drawCircle(b.right, b.top, hr, ov);
		c.drawCircle(b.left, b.bottom, hr, ov);
		c.drawCircle(b.right, b.bottom, hr, ov);
	}

	// --- Selection helpers ---------------------------------------------------

	RectF selBounds()
	{
		// Union of item bounds; an empty selection gives an empty rectangle at the origin.
		RectF b = null;
		for (Item it : sel)
		{
			if (b == null) b = new RectF(it.bounds());
			else b.union(it.bounds());
		}
		return b == null ? new RectF() : b;
	}

	void clearSelection()
	{
		// When nothing is selected there is no callback and no redraw.
		if (sel.isEmpty() && selPage == null) return;
		// A fresh list replaces sel instead of clearing it, so any holder of the old list keeps
		// its contents.
		sel = new ArrayList<>();
		selPage = null;
		moving = false;
		if (host != null) host.selectionChanged(false);
		invalidate();
	}

	void editText(Item it, String txt)
	{
		// Only text and comment items carry editable text; blank or unchanged text leaves the item as it
		// is.
		if (it.type != Item.TEXT && it.type != Item.COMMENT) return;
		if (txt == null || txt.trim().isEmpty() || txt.equals(it.text)) return;
		Page pg = selPage;
		if (pg == null) pg = null;
		// The owning page is found by scanning every page, and the change is recorded with the old
		// and new text for undo.
		for (Page x : nb.pages) if (x.items.contains(it)) pg = x;
		if (pg == null) return;
		String old = it.text;
		it.text = txt;
		it.touch();
		pg.dirty = true;
		push(new TextEditAction(pg, it, old, txt));
		invalidate();
	}

	/**
	 * The image is scaled to at most 600 units wide and 70% of the page height, keeping its aspect
	 * ratio, then placed near the view centre and clamped inside the page. Example: 1200 × 1600
	 * first becomes 600 × 800; on a page 1000 tall the cap is 700, so it ends up 700 tall and 525
	 * wide. It is stored as an image item with two corner points and becomes the selection.
	 */
	void insertImage(String path, int natW, int natH)
	{
		int pi = centerPage();
		Page pg = nb.pages.get(pi);
		Layer L = writableLayer(pg);
		if (L == null) return;
		float w = Math.min(600f, natW);
		float h = w * natH / (float) natW;
		float maxH = pg.height * .7f;
		if (h > maxH) {h = maxH;w = h * natW / (float) natH;}
		float cx = docX(getWidth() / 2f - padL / 2f + padR / 2f) - left[pi];
		float cy = docY(getHeight() / 2f) - top[pi];
		cx = Math.max(w / 2f, Math.min(1000f - w / 2f, cx));
		cy = Math.max(h / 2f, Math.min(pg.height - h / 2f, cy));
		Item it = new Item();
		it.type = Item.IMAGE; it.text = path; it.layer = L.id;
		it.time = System.currentTimeMillis();
		it.add(cx - w / 2f, cy - h / 2f, 1f);
		it.add(cx + w / 2f, cy + h / 2f, 1f);
		addItem(pg, it);
		sel = new ArrayList<>(); sel.add(it); selPage = pg;
		if (host != null) host.selectionChanged(true);
		invalidate();
	}

	/**
	 * A comment is a single-point comment item at the view centre, kept 30 units from the page
	 * edges; the result is null when the active layer cannot take it.
	 */
	Item insertComment(String body)
	{
		int pi = centerPage();
		Page pg = nb.pages.get(pi);
		Layer L = writableLayer(pg);
		if (L == null) return null;
		float mx = docX(getWidth() / 2f - padL / 2f + padR / 2f) - left[pi];
		float my = docY(getHeight() / 2f) - top[pi];
		mx = Math.max(30f, Math.min(970f, mx));
		my = Math.max(30f, Math.min(pg.height - 30f, my));
		Item c = new Item();
		c.type = Item.COMMENT; c.text = body; c.layer = L.id;
		c.time = System.currentTimeMillis();
		c.add(mx, my, 1f);
		addItem(pg, c);
		return c;
	}

	/**
	 * Starts a live size preview; rzText and rzTextOld hold the item and its original size until
	 * endTextResize.
	 */
	void beginTextResize(Item it)
	{
		rzText = it;
		rzTextOld = it.size;
	}

	/**
	 * Preview sizes are applied directly and never recorded; only endTextResize records a change.
	 */
	void previewTextSize(float sz)
	{
		if (rzText == null) return;
		rzText.size = sz;
		rzText.touch();
		for (Page x : nb.pages) if (x.items.contains(rzText)) x.dirty = true;
		invalidate();
	}

	/**
	 * Cancelling restores the original size. Committing records one undo step if the size changed
	 * by more than 0.01.
	 */
	void endTextResize(boolean commit)
	{
		if (rzText == null) return;
		float old = rzTextOld;
		Item it = rzText;
		rzText = null;
		if (!commit)
		{
			it.size = old;
			it.touch();
		}
		for (Page x : nb.pages) if (x.items.contains(it))
			{
				x.dirty = true;
				if (commit && Math.abs(it.size - old) > .01f)
					push(new TextSizeAction(x, it, old, it.size));
			}
		invalidate();
	}

	void setInsets(float l, float r)
	{
		// Changes under half a pixel are ignored. Otherwise scale keeps its ratio to the new fit,
		// so the zoom percent stays the same when the insets change.
		if (Math.abs(l - padL) < .5f && Math.abs(r - padR) < .5f) return;
		float of = fit;
		padL = l;
		padR = r;
		computeFit();
		if (of > 0 && fit > 0) scale = scale * fit / of;
		clampView();
		invalidate();
	}

	/**
	 * The next stroke then re-bakes instead of reusing the bitmap.
	 */
	void dropStrokeCache() { cacheReady = false; }

	Item currentStroke() { return cur; }

	/**
	 * Switching layout changes docW, so zoom resets to the new fit, and the page that was at the
	 * view centre is scrolled back into view.
	 */
	void setTwoUp(boolean on)
	{
		if (twoUp == on) return;
		int center = centerPage();
		twoUp = on;
		relayout();
		scale = fit;
		scrollToPage(center);
		clampView();
		invalidate();
	}

	/**
	 * Pages keep their relative order within both groups, and indices outside the page list match
	 * nothing. Example: pages A B C D with {1, 3} moved to the front give B D A C.
	 */
	void movePagesToEdge(Collection<Integer> pages, boolean front)
	{
		TreeSet<Integer> ids = new TreeSet<>(pages);
		ArrayList<Page> selected = new ArrayList<>();
		ArrayList<Page> rest = new ArrayList<>();
		for (int i = 0; i < nb.pages.size(); i++)
			(ids.contains(i) ? selected : rest).add(nb.pages.get(i));
		nb.pages.clear();
		if (front)
		{
			nb.pages.addAll(selected);
			nb.pages.addAll(rest);
		}
		else
		{
			nb.pages.addAll(rest);
			nb.pages.addAll(selected);
		}
		relayout();
		if (host != null) host.changed();
	}

	// --- Touch input ----------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Once a notebook is set, every event is consumed, so the view receives the whole gesture.
		if (nb == null) return false;
		int a = e.getActionMasked();
		if (a == MotionEvent.ACTION_DOWN)
		{
			// A new gesture resets the per-gesture pointer state and stops any fling or page
			// glide.
			rejected.clear();
			nav.clear();
			drawFingerId = -1;
			penId = -1;
			navValid = false;
			scroller.forceFinished(true);
			if (glide != null) glide.cancel();
			twoTapCandidate = false;
			gestureMoved = false;
			gestureDownMs = e.getEventTime();
		}
		// A second finger arriving with no pen down marks a possible two-finger tap.
		if ((a == MotionEvent.ACTION_POINTER_DOWN) && penId == -1 && e.getPointerCount() == 2)
			twoTapCandidate = true;
		// Velocity is tracked only while some pointer is navigating.
		if (vt != null && !nav.isEmpty()) vt.addMovement(e);
		if (a == MotionEvent.ACTION_DOWN) pointerDown(e, e.getActionIndex());
		else if (a == MotionEvent.ACTION_POINTER_DOWN) pointerDown(e, e.getActionIndex());
		else if (a == MotionEvent.ACTION_MOVE) pointerMove(e);
		else if (a == MotionEvent.ACTION_UP)
			pointerUp(e, e.getActionIndex(), (e.getFlags() & MotionEvent.FLAG_CANCELED) != 0);
		else if (a == MotionEvent.ACTION_POINTER_UP)
			pointerUp(e, e.getActionIndex(), (e.getFlags() & MotionEvent.FLAG_CANCELED) != 0);
		else if (a == MotionEvent.ACTION_CANCEL)
		{
			twoTapCandidate = false;
			if (penId != -1)
			{
				cancelStroke();
				penId = -1;
			}
			if (drawFingerId != -1)
			{
				cancelStroke();
				drawFingerId = -1;
			}
			nav.clear();
			navValid = false;
		}
		// A two-finger tap undoes once: the last finger lifts within 450 ms of the first down,
		// with no pen and no centroid movement over 10 pixels.
		if (a == MotionEvent.ACTION_UP && twoTapCandidate && !gestureMoved
			&& penId == -1 && e.getEventTime() - gestureDownMs < 450)
		{
			twoTapCandidate = false;
			undo();
		}
		return true;
	}

	/**
	 * The contact's major axis is converted from pixels to millimetres with the horizontal dpi.
	 * Example: 120 pixels at 420 dpi is about 7.3 mm, under the default 17, so it is not a palm. A
	 * size of 0 or less means the device reports none, and the touch is accepted.
	 */
	private boolean isPalm(MotionEvent e, int idx)
	{
		float major = e.getTouchMajor(idx);
		if (major <= 0) return false;
		float mm = major / getResources().getDisplayMetrics().xdpi * 25.4f;
		return mm > palmMm;
	}

	/**
	 * Stylus, stylus eraser and mouse all count as pens, but only stylus types update lastStylusMs
	 * and trigger the first-stylus callback. A second pen pointer is ignored, and a pen takes over
	 * from any finger drawing or navigation. The eraser end or the primary stylus button selects
	 * ERASER whatever the tool.
	 */
	private void pointerDown(MotionEvent e, int idx)
	{
		int id = e.getPointerId(idx);
		int tt = e.getToolType(idx);
		boolean penDown = tt == MotionEvent.TOOL_TYPE_STYLUS
			|| tt == MotionEvent.TOOL_TYPE_ERASER;
		if (tt == MotionEvent.TOOL_TYPE_MOUSE) penDown = true;
		if (penDown && tt != MotionEvent.TOOL_TYPE_MOUSE)
		{
			lastStylusMs = e.getEventTime();
			if (!stylusSeenFlag)
			{
				stylusSeenFlag = true;
				if (host != null) host.stylusSeen();
			}
		}
		if (penDown)
		{
			if (penId != -1) return;
			cancelFinger();
			penId = id;
			// requestUnbufferedDispatch asks for move events as they arrive instead of batched
			// once per frame.
			requestUnbufferedDispatch(e);
			int t = tt == MotionEvent.TOOL_TYPE_ERASER ? ERASER
				: (e.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0 ? ERASER : tool;
			beginTool(t, e.getX(idx), e.getY(idx), e.getPressure(idx), e.getEventTime(), tt);
			return;
		}
		long now = e.getEventTime();
		// Fingers are rejected while a pen is down, within PALM_GRACE_MS of the last stylus event,
		// or while a hover window is open.
		if (penId != -1 || now - lastStylusMs < PALM_GRACE_MS || now < hoverUntil)
		{
			rejected.add(id);
			return;
		}
		if (isPalm(e, idx))
		{
			rejected.add(id);
			return;
		}
		if (!fingerDraws)
		{
			addNav(id);
			return;
		}
		// With finger drawing on, only the first finger draws; a further finger cancels that
		// stroke, and both fingers become navigation.
		if (nav.isEmpty() && drawFingerId == -1)
		{
			drawFingerId = id;
			beginTool(tool, e.getX(idx), e.getY(idx), e.getPressure(idx), now, tt);
		}
		else
		{
			int fid = drawFingerId;
			if (fid != -1)
			{
				cancelStroke();
				drawFingerId = -1;
				addNav(fid);
			}
			addNav(id);
		}
	}

	/**
	 * Clearing navValid makes the next move only record a baseline, so the view does not jump when
	 * the pointer set changes; the tracker is cleared so that a fling reflects only the current
	 * pointers.
	 */
	private void addNav(int id)
	{
		if (!nav.contains(id)) nav.add(id);
		navValid = false;
		if (vt == null) vt = VelocityTracker.obtain();
		vt.clear();
	}

	private void pointerMove(MotionEvent e)
	{
		if (penId != -1)
		{
			int pi = e.findPointerIndex(penId);
			if (pi >= 0) feed(e, pi);
		}
		else if (drawFingerId != -1)
		{
			int pi = e.findPointerIndex(drawFingerId);
			if (pi >= 0)
			{
				// A drawing finger whose contact grows into palm size mid-stroke loses its stroke
				// and is marked rejected.
				if (isPalm(e, pi))
				{
					cancelStroke();
					rejected.add(drawFingerId);
					drawFingerId = -1;
				}
				else feed(e, pi);
			}
		}
		if (nav.isEmpty()) return;
		navMove(e);
	}

	/**
	 * Pans and pinches around the centroid of the navigating pointers: the document point under
	 * the old centroid is placed under the new centroid at the new scale. Example: two fingers
	 * going from 100 to 150 pixels apart give a factor of 1.5. A distance of 8 pixels or less on
	 * either frame counts as no pinch.
	 */
	private void navMove(MotionEvent e)
	{
		int cnt = 0;
		float scx = 0, scy = 0, sx0 = 0, sy0 = 0, sx1 = 0, sy1 = 0;
		for (int i = 0; i < nav.size(); i++)
		{
			int pi = e.findPointerIndex(nav.get(i));
			if (pi < 0) continue;
			float x = e.getX(pi), y = e.getY(pi);
			scx += x;
			scy += y;
			if (cnt == 0)
			{
				sx0 = x;
				sy0 = y;
			}
			else if (cnt == 1)
			{
				sx1 = x;
				sy1 = y;
			}
			cnt++;
		}
		if (cnt == 0) return;
		float fcx = scx / cnt, fcy = scy / cnt;
		// The movement test for the two-finger tap uses the Manhattan distance of the centroid.
		if (Math.abs(fcx - lastCx) + Math.abs(fcy - lastCy) > 10) gestureMoved = true;
		float d = cnt >= 2 ? (float) Math.hypot(sx1 - sx0, sy1 - sy0) : 0;
		navSingleOnly = cnt == 1;
		// The first move after a change in pointers only records the baseline.
		if (navValid)
		{
			float mul = cnt >= 2 && lastDist > 8 && d > 8 ? d / lastDist : 1f;
			float ns = Math.max(fit * .55f, Math.min(fit * 10f, scale * mul));
			float dx = (lastCx - tx) / scale, dy = (lastCy - ty) / scale;
			scale = ns;
			tx = fcx - dx * ns;
			ty = fcy - dy * ns;
			clampView();
			invalidate();
		}
		lastCx = fcx;
		lastCy = fcy;
		lastDist = d;
		navValid = true;
	}

	/**
	 * Lifting a pen or drawing finger commits its tool, or rolls it back when the system flagged
	 * the pointer as cancelled.
	 */
	private void pointerUp(MotionEvent e, int idx, boolean cancel)
	{
		int id = e.getPointerId(idx);
		if (id == penId)
		{
			lastStylusMs = e.getEventTime();
			if (cancel) cancelStroke();
			else endTool();
			penId = -1;
		}
		else if (id == drawFingerId)
		{
			if (cancel) cancelStroke();
			else endTool();
			drawFingerId = -1;
		}
		else if (nav.contains(id))
		{
			// A fling happens only when the single finger of a one-finger pan lifts. Speed is
			// capped at Ui.dp of 6000 per second, and the combined speed must exceed 300 pixels
			// per second.
			boolean wasSingle = nav.size() == 1 && navSingleOnly;
			nav.remove((Integer) id);
			navValid = false;
			if (nav.isEmpty() && wasSingle && vt != null && !cancel)
			{
				vt.computeCurrentVelocity(1000, Ui.dp(getContext(), 6000f));
				float vx = vt.getXVelocity(), vy = vt.getYVelocity();
				if (Math.abs(vx) + Math.abs(vy) > 300)
				{
					// The horizontal range collapses to the current tx when the page fits the
					// width; the vertical range is the same one clampView enforces.
					float cw = scale * 1000f;
					int minX = cw <= getWidth() ? (int) tx : (int) (getWidth() - cw - 20f);
					int maxX = cw <= getWidth() ? (int) tx : 20;
					scroller.fling((int) tx, (int) ty, (int) vx, (int) vy,
								   minX, maxX, (int) minTy(), (int) maxTy());
					postInvalidateOnAnimation();
				}
			}
			// If one finger remains, its next move starts a new baseline.
			if (nav.size() == 1) navValid = false;
		}
		rejected.remove(id);
	}

	@Override
	public void computeScroll()
	{
		// Each fling frame moves tx and ty and then clamps, so clampView has the last word when
		// its bounds differ from the scroller's.
		if (scroller.computeScrollOffset())
		{
			tx = scroller.getCurrX();
			ty = scroller.getCurrY();
			clampView();
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e)
	{
		// Only stylus events are handled. Hovering keeps finger touches rejected until 900 ms
		// after each hover event and 300 ms after the stylus leaves.
		int tt = e.getToolType(0);
		if (tt != MotionEvent.TOOL_TYPE_STYLUS && tt != MotionEvent.TOOL_TYPE_ERASER)
			return super.onGenericMotionEvent(e);
		int a = e.getActionMasked();
		if (!stylusSeenFlag)
		{
			stylusSeenFlag = true;
			if (host != null) host.stylusSeen();
		}
		if (a == MotionEvent.ACTION_HOVER_ENTER || a == MotionEvent.ACTION_HOVER_MOVE)
			hoverUntil = e.getEventTime() + 900;
		else if (a == MotionEvent.ACTION_HOVER_EXIT) hoverUntil = e.getEventTime() + 300;
		return true;
	}

	/**
	 * The item is added and recorded as one undo step.
	 */
	void addItem(Page pg, Item it)
	{
		pg.items.add(it);
		pg.dirty = true;
		ArrayList<Item> l = new ArrayList<>();
		l.add(it);
		push(new AddAction(pg, l));
		invalidate();
	}

	/**
	 * Returns the active layer only if it is visible and unlocked; otherwise the host shows a
	 * toast and the caller abandons the action.
	 */
	private Layer writableLayer(Page pg)
	{
		Layer L = pg.layer(activeLayerId(pg));
		if (L != null && L.visible && !L.locked) return L;
		if (host != null)
			host.toast("الطبقة الحالية مخفية أو مقفلة. اختر طبقة أخرى.");
		return null;
	}

	void setActiveLayer(Page pg, int id)
	{
		activeLayer.put(pg.id, id);
	}

	int activeLayerId(Page pg)
	{
		Integer id = activeLayer.get(pg.id);
		// With no stored choice, or if the stored layer no longer exists, the last layer in the
		// page's list is used.
		return id == null || pg.layer(id) == null ? pg.layers.get(pg.layers.size() - 1).id : id;
	}

	// --- Live stroke ----------------------------------------------------------

	private void feed(MotionEvent e, int pi)
	{
		int tt = e.getToolType(pi);
		// Samples batched into one event are replayed in order before the current one, so fast
		// strokes keep every sample.
		for (int h = 0; h < e.getHistorySize(); h++)
			moveTool(e.getHistoricalX(pi, h), e.getHistoricalY(pi, h),
					 e.getHistoricalPressure(pi, h), e.getHistoricalEventTime(h), tt);
		moveTool(e.getX(pi), e.getY(pi), e.getPressure(pi), e.getEventTime(), tt);
	}

	private void beginTool(int t, float sx, float sy, float p, long t0, int toolType)
	{
		// mark which kind of tool is now active so we know what to finish.
		activeTool = t;
		// Dirty rectangles are reset so that a new stroke's first frame does not reuse the
		// previous stroke's region.
		inkDirty.setEmpty();
		segPrev.setEmpty();
		segCur.setEmpty();
		this.curToolType = toolType;
		// The page is chosen in document coordinates, then its offsets are subtracted, so the
		// gesture is stored in that page's own coordinates.
		float dx = docX(sx), dy = docY(sy);
		int pi = pageAt(dx, dy);
		Page pg = nb.pages.get(pi);
		dx -= left[pi];
		dy -= top[pi];
		lastSx = sx;
		lastSy = sy;
		lastT = t0;
		lastF = 1f;
		downSx = sx;
		downSy = sy;

		switch (t)
		{
			case PEN:
			case HL:
			{
				Perf.penDown();
				Layer L = writableLayer(pg);
				if (L == null)
				{
					activeTool = -1;
					return;
				}
				cur = new Item();
				cur.type = t == PEN ? 0 : 1;
				cur.layer = L.id;
				cur.shape = t == PEN ? penStyle : hlKind;
				// Pen alpha is clamped to 0.15 to 1 and replaces the colour's alpha byte. Example:
				// penAlpha 0.5 rounds to 128, so black becomes 0x80000000. The highlighter colour
				// is used as given.
				cur.color = t == PEN ? (penColor & 0xFFFFFF)
								| Math.round(Math.max(.15f, Math.min(1f, penAlpha)) * 255) << 24
					: hlColor;
				cur.width = t == PEN ? penWidth : hlWidth;
				cur.time = System.currentTimeMillis();
				curPage = pi;
				curPx = dx;
				curPy = dy;
				lastF = 1f;
				pMin = 2f; pMax = -1f; pCount = 0; speedEma = -1f;
				cur.add(dx, dy, 1f);
				segRect(sx, sy, sx, sy, segCur);
				inkDirty.set(segCur);
				segPrev.set(segCur);
				// Committed ink is baked now so that this stroke's frames can use the live-stroke
				// blit path.
				buildStrokeCache();
				invalidate();
			}
			break;
			case SHAPE:
			{
				Perf.penDown();
				Layer L = writableLayer(pg);
				if (L == null)
				{
					activeTool = -1;
					return;
				}
				cur = new Item();
				cur.type = Item.SHAPE;
				cur.shape = underlineMode ? Item.S_LINE : shapeType;
				cur.layer = L.id;
				cur.color = penColor;
				cur.width = shapeWidth;
				// A fill colour is stored in text as F followed by hex RGB; underlines never get a
				// fill.
				if (shapeFill != 0 && !underlineMode) cur.text =
						"F" + Integer.toHexString(shapeFill & 0xFFFFFF);
				cur.time = System.currentTimeMillis();
				// A shape starts with both points at the touch, and moveTool then moves the second
				// one.
				cur.add(gridSnap(dx), gridSnap(dy), 1f);
				cur.add(gridSnap(dx), gridSnap(dy), 1f);
				curPage = pi;
			}
			break;
			case STICKER:
			{
				Layer L = writableLayer(pg);
				if (L == null)
				{
					activeTool = -1;
					return;
				}
				Item it = new Item();
				it.type = Item.STICKER;
				it.text = sticker;
				it.size = 90f;
				it.layer = L.id;
				it.time = System.currentTimeMillis();
				it.add(dx, dy, 1f);
				// Stickers are placed and recorded on touch down; clearing activeTool makes the
				// moves and the lift do nothing more.
				pg.items.add(it);
				pg.dirty = true;
				ArrayList<Item> l = new ArrayList<>();
				l.add(it);
				push(new AddAction(pg, l));
				invalidate();
				activeTool = -1;
			}
			break;
			case TEXT:
			{
				// The position is only kept here; the host is asked for text on lift, so a
				// cancelled touch asks nothing.
				pendingTextPage = pg;
				pendingTextX = gridSnap(dx);
				pendingTextY = gridSnap(dy);
			}
			break;
			case ERASER:
			{
				erasing = true;
				showEraser = true;
				eraseX = sx;
				eraseY = sy;
				eraseAt(pi, dx, dy, dx, dy);
				eraseLX = dx;
				eraseLY = dy;
				eraseLP = pi;
				invalidate();
			}
			break;
			case LASSO:
			{
				// A touch over an existing selection on the same page picks the action: a shape
				// handle starts reshaping, a bounding corner starts resizing, and a point within
				// 16 screen pixels of the bounds starts moving. The hit radius is 26 dp in
				// document units.
				tapCandidate = true;
				if (!sel.isEmpty() && selPage == pg)
				{
					RectF b = selBounds();
					float hit = 26f * getResources().getDisplayMetrics().density / scale;
					Item solo = soleShape();
					if (solo != null)
					{
						float[][] hs = shapeHandles(solo);
						for (int hi = 0; hi < hs.length; hi++)
						{
							float[] ph = hs[hi];
							if (Math.hypot(dx - ph[0], dy - ph[1]) <= hit)
							{
								reshaping = true;
								rsLine = hs.length == 2;
								rsPt = hi;
								boolean leftSide = hi % 2 == 0;
								// A shape can be stored with either corner first, so rsX and rsY
								// pick the stored x and y that match the grabbed corner. Example:
								// handle 1, top right, on a shape whose xs[0] > xs[1] drives
								// xs[0].
								rsX = leftSide == (solo.xs[0] <= solo.xs[1]) ? 0 : 1;
								rsY = hi < 2 == (solo.ys[0] <= solo.ys[1]) ? 0 : 1;
								rzBefore = new Item[] {solo.copy()};
								// rzScale stays 0 until the first move, so merely touching a
								// handle records nothing.
								rzScale = 0;
								break;
							}
						}
					}
					float[][] handles = {
						{b.left, b.top}, {b.right, b.top}, {b.left, b.bottom}, {b.right, b.bottom}
					};
					for (int h = 0; h < 4 && !reshaping; h++)
					{
						float[] hp = handles[h];
						if (Math.hypot(dx - hp[0], dy - hp[1]) <= hit)
						{
							resizing = true;
							// The corner opposite the grabbed one, index 3 - h, is the fixed
							// anchor.
							float[] opp = handles[3 - h];
							rzAx = opp[0];
							rzAy = opp[1];
							rzD0 = Math.max(1, (float) Math.hypot(dx - rzAx, dy - rzAy));
							rzBefore = new Item[sel.size()];
							break;
						}
					}
					if (resizing)
					{
						for (int i = 0; i < rzBefore.length; i++) rzBefore[i] = sel.get(i).copy();
						rzScale = 1f;
					}
					if (!resizing && !reshaping)
					{
						RectF eb = new RectF(selBounds());
						eb.inset(-16f / scale, -16f / scale);
						if (eb.contains(dx, dy))
						{
							moving = true;
							lastLx = dx;
							lastLy = dy;
							moveDX = moveDY = 0;
							movRawX = movRawY = 0;
							// movL and movT start very large so that the loop finds the smallest
							// coordinates.
							movL = movT = 1e9f;
							for (Item it : sel)
								for (int i = 0; i < it.pointCount; i++)
								{
									movL = Math.min(movL, it.xs[i]);
									movT = Math.min(movT, it.ys[i]);
								}
						}
					}
				}
				// A lasso path starts on every touch down; endTool uses it only when no handle or
				// move was engaged.
				lasso = new ArrayList<>();
				lasso.add(new float[] {dx, dy});
				lassoPage = pi;
			}
			break;
		}
	}

	private void moveTool(float sx, float sy, float p, long t0, int toolType)
	{
		if (activeTool < 0) return;
		float dx = docX(sx), dy = docY(sy);
		switch (activeTool)
		{
			case PEN:
			case HL:
			{
				if (cur == null) return;
				int pi = curPage;
				dx -= left[pi];
				dy -= top[pi];
				float dist = (float) Math.hypot(sx - lastSx, sy - lastSy);
				// Moves under 1.2 screen pixels are dropped, which limits the number of points on
				// slow strokes.
				if (dist < 1.2f) return;
				// The ruler projects each point onto the line through its anchor, the stroke's
				// first point, at rulerAngle, so the stroke follows the ruler edge.
				if (rulerOn && activeTool == PEN)
				{
					rulerAx = cur.xs[0];
					rulerAy = cur.ys[0];
					float ca = (float)Math.cos(rulerAngle),
						  sa = (float)Math.sin(rulerAngle);
					float off = (dx-rulerAx) * ca + (dy-rulerAy) * sa;
					dx = rulerAx + ca * off;
					dy = rulerAy + sa * off;
				}

				// Real pressure needs at least 4 samples, a spread over 0.06 and a current
				// pressure above 0.02; otherwise the width follows speed.
				pMin = Math.min(pMin, p);
				pMax = Math.max(pMax, p);
				pCount++;
				// Use real pressure only when the tool is a stylus and it has
				// given a usable range; otherwise fall back to speed-based width.
				boolean real = toolType == MotionEvent.TOOL_TYPE_STYLUS
					&& pCount >= 4 && (pMax - pMin) > .06f && p > .02f;
				float f;
				if (real)
				{
					f = pressureF(p);
				}
				else
				{
					// Speed is in dp per millisecond, averaged with weight 0.35 on each new
					// sample. The factor goes from 1.35 at 0.25 dp/ms or slower down to 0.55 at
					// 2.45 dp/ms or faster.
					float dt = Math.max(1f, t0 - lastT);
					float v = dist / getResources().getDisplayMetrics().density / dt;
					speedEma = speedEma < 0 ? v : speedEma * .65f + v * .35f;
					f = 1.35f - Math.max(0, Math.min(1f, (speedEma - .25f) / 2.2f)) * .8f;
				}
				// For pens, the style overrides that factor: the ballpoint is uniform, the pencil varies
				// mildly and the brush strongly; ink keeps it. Example: the brush with real pressure
				// 0.5 gives 0.35 + 0.775 = 1.125.
				if (cur.type == Item.PEN)
				{
					float s = speedEma < 0 ? 0 : Math.max(0, Math.min(1, (speedEma - .25f) / 2.2f));
					//Pen dynamic width:
					switch (cur.shape)
					{
						case Item.P_BALL: f = 1.0f; break; // Uniform
						case Item.P_PENCIL: f = real ? .8f + pressureF(p) * .4f : 1.1f - s * .25f;
							break;
						case Item.P_BRUSH: f = (real ? .35f + p * 1.55f : 1.95f - s * 1.5f);
							break;
						default: break;
					}
				}
				// The factor is low-passed so that width changes gradually: the brush weighs the old
				// and new values equally, and other styles keep 60% of the previous value.
				float sm = cur.shape == Item.P_BRUSH ? .5f : .6f;
				lastF = lastF * sm + f * (cur.shape == Item.P_BRUSH ? .5f : .4f);
				cur.add(dx, dy, lastF);
				curPx = dx;
				curPy = dy;
				// The dirty area covers this segment and the previous one, so the join between
				// them is redrawn.
				segRect(lastSx, lastSy, sx, sy, segCur);
				inkDirty.set(segCur);
				inkDirty.union(segPrev);
				segPrev.set(segCur);
				lastSx = sx;
				lastSy = sy;
				lastT = t0;
				invalidate(inkDirty.left, inkDirty.top, inkDirty.right, inkDirty.bottom);
				return;
			}
			case SHAPE:
			{
				if (cur == null) return;
				int pi = curPage;
				dx -= left[pi];
				dy -= top[pi];
				// The second point follows the finger. Underline mode keeps it level; otherwise
				// snapShape may square the shape or lock it to an axis.
				cur.xs[1] = gridSnap(dx);
				cur.ys[1] = gridSnap(dy);
				if (underlineMode) cur.ys[1] = cur.ys[0];
				else snapShape(cur);
				cur.touch();
				invalidate();
			}
			break;
			case ERASER:
			{
				eraseX = sx;
				eraseY = sy;
				// The eraser can cross pages; it sweeps a capsule from the previous point only
				// when both points lie on the same page.
				int pi = pageAt(dx, dy);
				float lx = dx - left[pi], ly = dy - top[pi];
				if (pi == eraseLP && !Float.isNaN(eraseLX)) eraseAt(pi, eraseLX, eraseLY, lx, ly);
				else eraseAt(pi, lx, ly, lx, ly);
				eraseLX = lx;
				eraseLY = ly;
				eraseLP = pi;
				invalidate();
			}
			break;
			case LASSO:
			{
				// Moving more than 10 pixels from the down point ends the chance of a tap.
				if (Math.hypot(sx - downSx, sy - downSy) > 10) tapCandidate = false;
				if (reshaping)
				{
					int pi = nb.pages.indexOf(selPage);
					float ddx = dx - left[pi], ddy = dy - top[pi];
					Item it = sel.get(0);
					if (rsLine)
					{
						it.xs[rsPt] = ddx;
						it.ys[rsPt] = ddy;
					}
					else
					{
						it.xs[rsX] = ddx;
						it.ys[rsY] = ddy;
					}
					it.touch();
					rzScale = 1f;
				}
				else if (resizing)
				{
					int pi = nb.pages.indexOf(selPage);
					float dist = (float) Math.hypot(dx - left[pi] - rzAx, dy - top[pi] - rzAy);
					float f = Math.max(.1f, Math.min(12f, dist / rzD0));
					// Each move starts again from the snapshots taken at touch down and scales
					// about the anchor, so factors never compound. Example: an anchor distance of
					// 100 at down and 150 now gives 1.5; the factor stays between 0.1 and 12.
					for (int i = 0; i < sel.size(); i++)
					{
						Item it = sel.get(i);
						it.xs = rzBefore[i].xs.clone();
						it.ys = rzBefore[i].ys.clone();
						it.width = rzBefore[i].width;
						it.size = rzBefore[i].size;
						it.scaleAbout(rzAx, rzAy, f);
					}
					rzScale = f;
				}
				else if (moving)
				{
					int pi = nb.pages.indexOf(selPage);
					float ddx = dx - left[pi], ddy = dy - top[pi];
					// Raw motion accumulates. With grid snap, the offset is chosen so that the
					// selection's smallest corner lands on the grid; items then move by the
					// difference from the offset already applied. Example: movL 13 and raw 30 give
					// gridSnap(43) - 13 = 27.
					movRawX += ddx - lastLx;
					movRawY += ddy - lastLy;
					float nx = movRawX, ny = movRawY;
					if (snapGrid)
					{
						nx = gridSnap(movL + nx) - movL;
						ny = gridSnap(movT + ny) - movT;
					}
					for (Item it : sel) it.translate(nx - moveDX, ny - moveDY);
					moveDX = nx;
					moveDY = ny;
					lastLx = ddx;
					lastLy = ddy;
				}
				else if (lasso != null)
					lasso.add(new float[] {dx - left[lassoPage], dy - top[lassoPage]});
				invalidate();
			}
			break;
		}
	}

	/**
	 * Text placement captured at touch down; cleared on lift or cancel.
	 */
	private Page pendingTextPage;
	private float pendingTextX;
	private float pendingTextY;

	private void endTool()
	{
		int t = activeTool;
		activeTool = -1;
		if (t == PEN || t == HL)
		{
			if (cur != null)
			{
				Page pg = nb.pages.get(curPage);
				// Optional finishing steps: a straight highlighter line, and smoothing of pen
				// strokes.
				if (cur.type == Item.HIGHLIGHT && hlStraight && cur.pointCount >= 2) straighten(cur);
				if (cur.type == Item.PEN && stabilize > 0) smoothStroke(cur, stabilize);
				pg.items.add(cur);
				pg.dirty = true;
				ArrayList<Item> l = new ArrayList<>();
				l.add(cur);
				push(new AddAction(pg, l));
				// push bumped contentVer once, so a cache that matched just before the stroke is
				// exactly one version behind, and the new stroke is painted into the bitmap
				// instead of re-baking. Example: a cache at version 7, push makes 8, the stroke is
				// painted, and cacheVer becomes 8. Any other state drops the cache.
				if (cacheReady && cacheVer == contentVer - 1
					&& tx == cacheTx && ty == cacheTy && scale == cacheScale)
				{
					paintIntoCache(cur, curPage);
					cacheVer = contentVer;
				}
				else cacheReady = false;
				cur = null;
				Perf.penUp();
			}
		}
		else if (t == SHAPE)
		{
			if (cur != null)
			{
				// Shapes whose two points are less than 8 units apart are discarded.
				double dl = Math.hypot(cur.xs[1] - cur.xs[0], cur.ys[1] - cur.ys[0]);
				if (dl >= 8)
				{
					Page pg = nb.pages.get(curPage);
					pg.items.add(cur);
					pg.dirty = true;
					ArrayList<Item> l = new ArrayList<>();
					l.add(cur);
					push(new AddAction(pg, l));
					if (cacheReady && cacheVer == contentVer - 1
						&& tx == cacheTx && ty == cacheTy && scale == cacheScale)
					{
						paintIntoCache(cur, curPage);
						cacheVer = contentVer;
					}
					else cacheReady = false;
				}
				else cacheReady = false;
				cur = null;
				Perf.penUp();
			}
		}
		else if (t == TEXT)
		{
			if (pendingTextPage != null && host != null)
				host.askText(pendingTextPage, pendingTextX, pendingTextY);
			pendingTextPage = null;
		}
		else if (t == ERASER)
		{
			commitErase();
		}
		else if (t == LASSO)
		{
			if (reshaping)
			{
				reshaping = false;
				// A reshape is recorded only if a move happened, with the snapshot taken at touch
				// down as its prior state.
				if (rzScale > 0)
				{
					selPage.dirty = true;
					push(new ScaleAction(selPage, sel, rzBefore));
				}
			}
			else if (resizing)
			{
				resizing = false;
				// A resize is recorded only when its factor differs from 1 by more than 0.005; a
				// move only when it totals more than 0.5 units.
				if (Math.abs(rzScale - 1f) > .005f)
				{
					selPage.dirty = true;
					push(new ScaleAction(selPage, sel, rzBefore));
				}
			}
			else if (moving)
			{
				moving = false;
				if (Math.abs(moveDX) + Math.abs(moveDY) > .5f)
				{
					selPage.dirty = true;
					push(new MoveAction(selPage, sel, moveDX, moveDY));
				}
			}
			else if (lasso != null)
			{
				Page p = nb.pages.get(lassoPage);
				// A tap, or a lasso of at most 6 points or no longer than 40 screen pixels,
				// selects the topmost item at the starting point instead of enclosing items.
				boolean longEnough = lasso.size() > 6 && pathLen(lasso) > 40f / scale;
				if (tapCandidate || !longEnough)
				{
					float[] hit = lasso.get(0);
					selectAt(p, hit[0], hit[1]);
				}
				else selectByPolygon(p, shapeOfSelection(lasso));
				lasso = null;
			}
		}
		showEraser = false;
		erasing = false;
		eraseLP = -1;
		eraseLX = Float.NaN;
		invalidate();
	}

	private int curToolType;

	/**
	 * Draws one item with the same transform and page clip as drawBody, so it lines up with the
	 * ink already baked.
	 */
	private void paintIntoCache(Item it, int page)
	{
		if (!cacheReady || strokeCanvas == null || page < 0 || page >= nb.pages.size())
			return;
		strokeCanvas.save();
		strokeCanvas.translate(tx, ty);
		strokeCanvas.scale(scale, scale);
		strokeCanvas.translate(left[page], top[page]);
		strokeCanvas.clipRect(0, 0, 1000f, nb.pages.get(page).height);
		it.draw(strokeCanvas, paint);
		strokeCanvas.restore();
	}

	// Rebuild the committed-ink bitmap for the current view. Committed items
	// are rasterised via the normal renderer, then reused while the current
	// stroke is drawn per-frame.
	public void buildStrokeCache()
	{
		// Baking only happens while a stroke is in progress; otherwise the cache is marked not
		// ready.
		if (!strokeCacheOn || nb == null || cur == null
			|| getWidth() <= 0 || getHeight() <= 0)
		{
			cacheReady = false;
			return;
		}
		if (cacheReady && cacheVer == contentVer && tx == cacheTx
			&& ty == cacheTy && scale == cacheScale && strokeCache != null
			&& strokeCache.getWidth() == getWidth()
			&& strokeCache.getHeight() == getHeight())
		{
			// The cache is only reused if the bitmap itself still exists and
			// matches the view size, not on the `cacheReady` flag alone. The live
			// stroke is drawn over it.
			skipCur = false;
			return;
		}
		// The bitmap is reallocated only when the view size has changed.
		if (strokeCache == null || strokeCache.getWidth() != getWidth()
			|| strokeCache.getHeight() != getHeight())
		{
			strokeCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			strokeCanvas = new Canvas(strokeCache);
		}
		// ensure committed-only (current stroke excluded while re-baking)
		skipCur = true;
		strokeCanvas.save();
		strokeCanvas.clipRect(0, 0, getWidth(), getHeight());
		// With cur set and skipCur true, onDraw takes neither fast path, so the full render writes
		// only committed ink into the bitmap.
		onDraw(strokeCanvas);
		strokeCanvas.restore();
		skipCur = false;
		cacheTx = tx;
		cacheTy = ty;
		cacheScale = scale;
		cacheVer = contentVer;
		cacheReady = true;
	}

	private void bumpContent() { contentVer++; }

	/**
	 * Maps pressure 0 to 1 onto 0.35 to 1.5 along a gentle curve; p = 0.5 gives about 1.01.
	 */
	private float pressureF(float p)
	{
		return .35f + 1.15f * (float) Math.pow(p, .8);
	}

	private void segRect(float ax, float ay, float bx, float by, Rect out)
	{
		// segment-sized bounds, not whole-stroke: this keeps the per-move
		// dirty region tiny so only the crossed strip is rasterised
		float w = cur == null ? 0 : cur.width * 1.6f + 6f;
		// Example: width 3.4 at scale 1 gives (3.4 × 1.6 + 6) + 4 ≈ 15.4 pixels on each side. The
		// extra pixel after ceil covers the antialiased edge, and the result is clipped to the
		// view.
		float m = (w) * scale + 4f;
		float l = Math.min(ax, bx) - m;
		float t = Math.min(ay, by) - m;
		float r = Math.max(ax, bx) + m;
		float bm = Math.max(ay, by) + m;
		out.set((int) Math.floor(l), (int) Math.floor(t),
				(int) Math.ceil(r) + 1, (int) Math.ceil(bm) + 1);
		out.intersect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Run when a pen lands: any finger stroke is rolled back and navigation stops.
	 */
	private void cancelFinger()
	{
		if (drawFingerId != -1)
		{
			cancelStroke();
			drawFingerId = -1;
		}
		nav.clear();
		navValid = false;
	}

	private void cancelStroke()
	{
		// Rolls back whatever the gesture changed, without recording it. Erasing is the exception:
		// what was erased so far is committed. The stroke cache is always dropped.
		int t = activeTool;
		activeTool = -1;
		if (t == ERASER)
		{
			commitErase();
			eraseLP = -1;
			eraseLX = Float.NaN;
		}
		if (t == LASSO && reshaping)
		{
			Item it = sel.get(0);
			it.xs = rzBefore[0].xs.clone();
			it.ys = rzBefore[0].ys.clone();
			it.touch();
			reshaping = false;
		}
		if (t == LASSO && resizing)
		{
			for (int i = 0; i < sel.size(); i++)
			{
				Item it = rzBefore[i];
				Item t2 = sel.get(i);
				t2.xs = it.xs.clone();
				t2.ys = it.ys.clone();
				t2.width = it.width;
				t2.size = it.size;
				t2.touch();
			}
			resizing = false;
		}
		if (t == LASSO && moving)
		{
			for (Item it : sel) it.translate(-moveDX, -moveDY);
			moving = false;
		}
		cur = null;
		cacheReady = false;
		lasso = null;
		showEraser = false;
		erasing = false;
		pendingTextPage = null;
		invalidate();
	}

	// --- Erase ----------------------------------------------------------------

	private void eraseAt(int pi, float lx, float ly, float px, float py)
	{
		// Bumping the version means the idle cache no longer matches once anything may have been
		// erased.
		bumpContent();
		Page pg = nb.pages.get(pi);
		EraseRec er = erase.get(pg);
		if (er == null)
		{
			er = new EraseRec();
			erase.put(pg, er);
		}
		// Items are visited from top to bottom, and item i is replaced with its fragments at the
		// same index, which leaves the lower indices still to be visited unchanged.
		for (int i = pg.items.size() - 1; i >= 0; i--)
		{
			Item it = pg.items.get(i);
			Layer L = pg.layer(it.layer);
			if (L == null || !L.visible || L.locked) continue;
			// Comments and images are never erased.
			if (it.type == Item.COMMENT || it.type == Item.IMAGE) continue;
			// In whole-stroke mode a touched item goes entirely, as an empty fragment list;
			// otherwise eraseCapsule gives the remaining pieces, or null when the capsule misses.
			List<Item> parts = eraserStroke
				? (it.touches(lx, ly, px, py, eraserR) ? new ArrayList<Item>() : null)
				: it.eraseCapsule(lx, ly, px, py, eraserR);
			if (parts == null) continue;
			pg.items.remove(i);
			// A fragment created earlier in this gesture is simply dropped from added; only
			// originals enter removed, so the action restores exactly what existed before the
			// gesture.
			if (!er.added.remove(it))
			{
				er.removed.add(it);
				er.idx.add(i);
			}
			pg.items.addAll(i, parts);
			er.added.addAll(parts);
			pg.dirty = true;
		}
	}

	private void commitErase()
	{
		// One ReplaceAction is recorded per page that actually changed, then the tracking is
		// cleared.
		for (Map.Entry<Page, EraseRec> en : erase.entrySet())
		{
			EraseRec er = en.getValue();
			if (er.removed.isEmpty() && er.added.isEmpty()) continue;
			push(new ReplaceAction(en.getKey(), er.removed, er.idx, er.added));
		}
		erase.clear();
	}

	// --- Selection ------------------------------------------------------------

	private void selectAt(Page pg, float dx, float dy)
	{
		// Tolerance is 14 screen pixels; the topmost hit item on a visible, unlocked layer becomes
		// the selection, and a miss clears the selection.
		float tol = 14f / scale;
		for (int i = pg.items.size() - 1; i >= 0; i--)
		{
			Item it = pg.items.get(i);
			Layer L = pg.layer(it.layer);
			if (L == null || !L.visible || L.locked) continue;
			if (it.hit(dx, dy, tol))
			{
				sel = new ArrayList<>();
				sel.add(it);
				selPage = pg;
				if (host != null) host.selectionChanged(true);
				return;
			}
		}
		clearSelection();
	}

	private void selectByPolygon(Page pg, ArrayList<float[]> poly)
	{
		ArrayList<Item> found = new ArrayList<>();
		for (Item it : pg.items)
		{
			Layer L = pg.layer(it.layer);
			if (L == null || !L.visible || L.locked) continue;
			// Stickers and text items count as inside when the centre of their bounds is inside.
			if (it.type == Item.STICKER || it.type == Item.TEXT)
			{
				RectF b = it.bounds();
				if (inside(poly, b.centerX(), b.centerY())) found.add(it);
				continue;
			}
			float[] s = it.samples();
			// samples returns x, y pairs; shapes test every second pair. With selTouch any inside
			// sample selects the item; otherwise at least half must be inside. Example: 10 samples
			// need 5 inside.
			int inc = it.type == Item.SHAPE ? 4 : 2;
			boolean touch = selTouch;
			int in = 0, total = 0;
			for (int k = 0; k + 1 < s.length; k += inc)
			{
				total++;
				if (inside(poly, s[k], s[k + 1])) in++;
			}
			if (total > 0 && (touch ? in >= 1 : in >= Math.max(1.0, total / 2.0)))
				found.add(it);
		}
		if (found.isEmpty())
		{
			clearSelection();
			return;
		}
		sel = found;
		selPage = pg;
		if (host != null) host.selectionChanged(true);
	}

	private static boolean inside(ArrayList<float[]> poly, float x, float y)
	{
		// Even-odd test: each polygon edge that crosses the horizontal line through the point to
		// its right flips the result. The tiny term keeps horizontal edges from dividing by zero.
		boolean in = false;
		for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++)
		{
			float xi = poly.get(i)[0], yi = poly.get(i)[1];
			float xj = poly.get(j)[0], yj = poly.get(j)[1];
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi + 1e-9f) + xi)
				in = !in;
		}
		return in;
	}

	private static float pathLen(ArrayList<float[]> pts)
	{
		float d = 0;
		for (int i = 1; i < pts.size(); i++)
			d += Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0],
							pts.get(i)[1] - pts.get(i - 1)[1]);
		return d;
	}

	// In square or circle mode the lasso path is replaced by its bounding
	// rectangle or the ellipse inside it.
	private ArrayList<float[]> shapeOfSelection(ArrayList<float[]> path)
	{
		if (selMode == 2) return path;
		// a and b are the smallest and largest x, d and c the smallest and largest y. Circle mode
		// samples 40 points on the ellipse inside that box.
		float a = Float.MAX_VALUE, b = -Float.MAX_VALUE, c = -Float.MAX_VALUE, d = Float.MAX_VALUE;
		for (float[] p : path)
		{
			a = Math.min(a, p[0]);
			b = Math.max(b, p[0]);
			d = Math.min(d, p[1]);
			c = Math.max(c, p[1]);
		}
		ArrayList<float[]> out = new ArrayList<>();
		if (selMode == 0)
		{
			out.add(new float[]{a, d});
			out.add(new float[]{b, d});
			out.add(new float[]{b, c});
			out.add(new float[]{a, c});
		}
		else
		{
			float cx = (a + b) / 2f, cy = (d + c) / 2f;
			float rx = (b - a) / 2f, ry = (c - d) / 2f;
			for (int i = 0; i < 40; i++)
			{
				double t = Math.PI * 2 * i / 40;
				out.add(new float[]{cx + (float)Math.cos(t) * rx,
									cy + (float)Math.sin(t) * ry});
			}
		}
		return out;
	}

	// --- Actions --------------------------------------------------------------

	/** Smooths a freehand stroke by moving each sample toward the midpoint of
	 * its neighbours; endpoints stay fixed. 0 = raw, 1 = very smooth. */
	static void smoothStroke(Item it, float amount)
	{
		int n = it.pointCount;
		if (n < 4) return;
		// Each inner point moves amount/2 of the way toward its neighbours' midpoint, using
		// original positions so that results do not feed each other. Example: amount 1, neighbours
		// at 0 and 10, point at 8 moves to 6.5. Strokes under 4 points are left as they are.
		float k = Math.max(0, Math.min(1, amount)) * .5f;
		float[] ox = new float[n], oy = new float[n];
		for (int i = 0; i < n; i++)
		{
			ox[i] = it.xs[i];
			oy[i] = it.ys[i];
		}
		for (int i = 1; i < n - 1; i++)
		{
			it.xs[i] += ((ox[i - 1] + ox[i + 1]) / 2f - ox[i]) * k;
			it.ys[i] += ((oy[i - 1] + oy[i + 1]) / 2f - oy[i]) * k;
		}
		it.touch();
	}

	static void snapShape(Item s)
	{
		float dx = s.xs[1] - s.xs[0], dy = s.ys[1] - s.ys[0];
		float a = Math.abs(dx), b = Math.abs(dy), m = Math.max(a, b);
		// Shapes under 20 units in both directions are left as drawn.
		if (m < 20) return;
		switch (s.shape)
		{
			case Item.S_RECT:
			case Item.S_OVAL:
			{
				// Rectangles and ovals become square when their sides differ by under 14% of the longer
				// one. Example: 100 by 90 differs by 10, under 14, so both sides become 95 and
				// keep their drag direction.
				if (Math.abs(a - b) < m * .14f)
				{
					float size = (a + b) / 2f;
					s.xs[1] = s.xs[0] + (dx < 0 ? -size : size);
					s.ys[1] = s.ys[0] + (dy < 0 ? -size : size);
				}
			}
			break;
			case Item.S_LINE:
			case Item.S_ARROW:
			{
				// Lines and arrows snap to horizontal or vertical when the smaller component is under
				// 7% of the larger.
				if (b < a * .07f) s.ys[1] = s.ys[0];
				else if (a < b * .07f) s.xs[1] = s.xs[0];
			}
			break;
		}
	}

	static void straighten(Item h)
	{
		// Reduces the stroke to its first and last points. Strokes under 12 units are unchanged,
		// and the line becomes exactly horizontal when |dy| is under 10.5% of |dx|. The arrays
		// keep their length; only pointCount shrinks to 2.
		float x0 = h.xs[0], y0 = h.ys[0];
		int i = h.pointCount - 1;
		float x1 = h.xs[i], y1 = h.ys[i];
		float dx = x1 - x0, dy = y1 - y0;
		if (Math.hypot(dx, dy) < 12) return;
		float ny = Math.abs(dy) < Math.abs(dx) * .105f ? y0 : y1;
		h.xs[0] = x0;
		h.ys[0] = y0;
		h.xs[1] = x1;
		h.ys[1] = ny;
		h.pressures[0] = h.pressures[1] = 1f;
		h.pointCount = 2;
		h.touch();
	}

	void deleteItem(Page pg, Item it)
	{
		ArrayList<Item> l = new ArrayList<>();
		l.add(it);
		ArrayList<Integer> at = new ArrayList<>();
		at.add(pg.items.indexOf(it));
		// The action's redo performs the removal before it is recorded, so the live change and a
		// later redo take the same path.
		ReplaceAction a = new ReplaceAction(pg, l, at, new ArrayList<Item>());
		a.redo();
		push(a);
		sel = new ArrayList<>();
		invalidate();
	}

	void deleteSel()
	{
		if (sel.isEmpty()) return;
		ArrayList<Integer> at = new ArrayList<>();
		// Indices are captured before removal, while every selected item is still on the page.
		for (Item it : sel) at.add(selPage.items.indexOf(it));
		ReplaceAction a = new ReplaceAction(selPage, sel, at, new ArrayList<Item>());
		a.redo();
		push(a);
		clearSelection();
	}

	void duplicatePage(int pi)
	{
		nb.pages.add(pi + 1, nb.pages.get(pi).duplicate());
		relayout();
		if (host != null) host.changed();
	}

	void duplicatePages(Collection<Integer> pages)
	{
		// offset counts copies already inserted. Example: for pages {1, 3}, the copy of 1 goes in
		// at 2, so page 3 is now at 4 and its copy goes in at 5.
		int offset = 0;
		for (int p : new TreeSet<>(pages))
		{
			nb.pages.add(p + offset + 1, nb.pages.get(p + offset).duplicate());
			offset++;
		}
		relayout();
		if (host != null) host.changed();
	}

	boolean removePage(int pi)
	{
		// At least one page always remains; removing a page also clears the undo history.
		if (nb.pages.size() <= 1) return false;
		nb.pages.remove(pi);
		clearSelection();
		clearHistory();
		relayout();
		clampView();
		if (host != null) host.changed();
		return true;
	}

	boolean removePages(Collection<Integer> pages)
	{
		TreeSet<Integer> valid = new TreeSet<>(pages);
		if (valid.isEmpty() || valid.size() >= nb.pages.size()) return false;
		// Removing from the highest index down keeps the lower indices valid; a request that
		// covers every page does nothing.
		for (int p : valid.descendingSet()) nb.pages.remove(p);
		clearSelection();
		clearHistory();
		relayout();
		clampView();
		if (host != null) host.changed();
		return true;
	}

	void movePage(int pi, int dir)
	{
		int n = pi + dir;
		if (n < 0 || n >= nb.pages.size()) return;
		Collections.swap(nb.pages, pi, n);
		relayout();
		if (host != null) host.changed();
	}

	void movePageTo(int from, int to)
	{
		if (from == to || from < 0 || to < 0 || from >= nb.pages.size() || to >= nb.pages.size()) return;
		// Removing first and then inserting means to names the page's final position.
		nb.pages.add(to, nb.pages.remove(from));
		relayout();
		if (host != null) host.changed();
	}

	void addPage(int after, int template)
	{
		Page p = new Page();
		p.template = template;
		p.height = Page.hFor(nb.paper);
		// The insertion point is clamped, so after = -1 inserts at the start.
		nb.pages.add(Math.max(0, Math.min(nb.pages.size(), after + 1)), p);
		relayout();
		if (host != null) host.changed();
	}

	void copySel()
	{
		clipboard = new ArrayList<>();
		// Items are copied in here and copied again on paste, so each paste gives new items and
		// later edits leave the clipboard as it was.
		for (Item it : sel) clipboard.add(it.copy());
		if (host != null) host.toast("تم النسخ");
	}

	void cutSel()
	{
		copySel();
		deleteSel();
	}

	void paste()
	{
		if (clipboard.isEmpty())
		{
			if (host != null) host.toast("لا يوجد شيء منسوخ");
			return;
		}
		int pi = centerPage();
		Page pg = nb.pages.get(pi);
		Layer L = writableLayer(pg);
		if (L == null) return;
		RectF b = null;
		for (Item it : clipboard) if (b == null) b = new RectF(it.bounds());
		else b.union(it.bounds());
		// The centre of the clipboard's bounds moves to the view centre, with x clamped to the
		// page width.
		float dx = docX(getWidth() / 2f) - left[pi];
		float dy = docY(getHeight() / 2f) - top[pi];
		dx = Math.max(0, Math.min(1000f, dx));
		float ox = dx - b.centerX(), oy = dy - b.centerY();
		ArrayList<Item> added = new ArrayList<>();
		for (Item src : clipboard)
		{
			Item it = src.copy();
			it.translate(ox, oy);
			it.layer = L.id;
			it.time = System.currentTimeMillis();
			added.add(it);
		}
		pg.items.addAll(added);
		pg.dirty = true;
		push(new AddAction(pg, added));
		sel = new ArrayList<>(added);
		selPage = pg;
		if (host != null) host.selectionChanged(true);
		invalidate();
	}

	void recolorSel(int color)
	{
		if (sel.isEmpty()) return;
		ArrayList<Item> filtered = new ArrayList<>();
		for (Item it : sel)
			if (it.type != Item.STICKER && it.type != Item.IMAGE) filtered.add(it);
		if (filtered.isEmpty()) return;
		RecolorAction act = new RecolorAction(selPage, filtered, color);
		act.redo();
		push(act);
		invalidate();
	}

	void stampSignature(java.util.List<Item> glyphs)
	{
		if (glyphs == null || glyphs.isEmpty()) return;
		ArrayList<Page> pages = nb.pages;
		int pi = centerPage();
		Page pg = pages.get(pi);
		Layer L = writableLayer(pg);
		if (L == null) return;
		float minX = 1e9f, minY = 1e9f, maxX = -1e9f, maxY = -1e9f;
		for (Item it : glyphs)
			for (int i = 0; i < it.pointCount; i++)
			{
				minX = Math.min(minX, it.xs[i]);
				minY = Math.min(minY, it.ys[i]);
				maxX = Math.max(maxX, it.xs[i]);
				maxY = Math.max(maxY, it.ys[i]);
			}
		// Glyphs are scaled to 300 units wide, capped at 20% of the page height, then centred in
		// the view. Example: 150 by 60 on a page 1414 tall gives k = 2, and 120 is under 282.8.
		// Stroke width is 4 × k, at least 2.2.
		float bw = Math.max(1, maxX - minX), bh = Math.max(1, maxY - minY);
		float k = 300f / bw;
		float maxH = pg.height * .2f;
		if (bh * k > maxH) k = maxH / bh;
		float cx = docX(getWidth() / 2f - padL / 2f + padR / 2f) - left[pi];
		float cy = docY(getHeight() / 2f) - top[pi];
		cx = Math.max(bw * k / 2f, Math.min(1000f - bw * k / 2f, cx));
		cy = Math.max(bh * k / 2f, Math.min(pg.height - bh * k / 2f, cy));
		ArrayList<Item> out = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (Item src : glyphs)
		{
			Item it = src.copy();
			it.layer = L.id;
			it.time = now;
			it.color = 0xFF14213D; // signature is always dark blue
			it.scaleAbout(minX, minY, k);
			it.width = Math.max(2.2f, 4.0f * k);
			// Scaling about the smallest corner leaves that corner in place; the translation moves
			// the scaled box's centre onto cx, cy.
			it.translate(cx - (minX + bw * k / 2f), cy - (minY + bh * k / 2f));
			out.add(it);
		}
		addItems(pg, out);
		sel = new ArrayList<>(out);
		selPage = pg;
		if (host != null) host.selectionChanged(true);
		invalidate();
	}

	void addItems(Page pg, java.util.List<Item> items)
	{
		pg.items.addAll(items);
		pg.dirty = true;
		push(new AddAction(pg, items));
		invalidate();
	}

	void replaceSel(java.util.List<Item> newItems)
	{
		ArrayList<Integer> at = new ArrayList<>();
		for (Item it : sel) at.add(selPage.items.indexOf(it));
		ReplaceAction a = new ReplaceAction(selPage, sel, at, newItems);
		a.redo();
		push(a);
		sel = new ArrayList<>(newItems);
		if (host != null) host.selectionChanged(!newItems.isEmpty());
		invalidate();
	}

	void push(Action a)
	{
		undoStack.add(a);
		// Beyond MAX_HISTORY the oldest entry is dropped. Any new edit clears redo and bumps the
		// content version, so the caches no longer match.
		if (undoStack.size() > MAX_HISTORY) undoStack.remove(0);
		redoStack.clear();
		bumpContent();
		if (host != null) host.changed();
	}

	void undo()
	{
		if (undoStack.isEmpty()) return;
		Action a = undoStack.remove(undoStack.size() - 1);
		a.undo();
		redoStack.add(a);
		bumpContent();
		clearSelection();
		invalidate();
		if (host != null) host.changed();
	}

	void redo()
	{
		if (redoStack.isEmpty()) return;
		Action a = redoStack.remove(redoStack.size() - 1);
		a.redo();
		undoStack.add(a);
		bumpContent();
		clearSelection();
		invalidate();
		if (host != null) host.changed();
	}

	boolean canUndo() { return !undoStack.isEmpty(); }

	boolean canRedo() { return !redoStack.isEmpty(); }

	void clearHistory()
	{
		undoStack.clear();
		redoStack.clear();
		if (host != null) host.changed();
	}

	int centerPage()
	{
		// The view centre, converted to document coordinates, decides the current page.
		float my = (getHeight() / 2f - ty) / scale;
		float mx = (getWidth() / 2f - tx) / scale;
		return pageAt(mx, my);
	}

	void scrollToPage(int pi)
	{
		pi = Math.max(0, Math.min(top.length - 1, pi));
		// Puts the page top 24 pixels below the view top, within clampView's limits.
		ty = 24f - top[pi] * scale;
		clampView();
		invalidate();
	}

	/** Smooth eased scroll to a page. */
	void glideToPage(int pi)
	{
		if (top.length == 0) return;
		pi = Math.max(0, Math.min(top.length - 1, pi));
		final float target = 24f - top[pi] * scale;
		if (glide != null) glide.cancel();
		// Distances under 2 pixels jump directly instead of animating.
		if (Math.abs(target - ty) < 2f)
		{
			scrollToPage(pi);
			return;
		}
		glide = ValueAnimator.ofFloat(ty, target);
		glide.setDuration(260);
		glide.setInterpolator(new PathInterpolator(.4f, 0f, .2f, 1f));
		glide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			public void onAnimationUpdate(ValueAnimator a)
			{
				ty = (Float) a.getAnimatedValue();
				clampView();
				invalidate();
			}
		});
		glide.start();
	}

	/**
	 * Same bucket choice as pdfBitmap, for callers that render pages themselves.
	 */
	int pdfRenderWidth()
	{
		float px = 1000f * scale;
		int want = BUCKETS[BUCKETS.length - 1];
		for (int b : BUCKETS) if (b >= px) {want = b;break;}
		return want;
	}

	void relayout()
	{
		int n = nb.pages.size();
		top = new float[n];
		left = new float[n];
		// In two-up mode each even-indexed page sits on the right at x 1034 and the next odd page
		// on the left at x 0; the row height is the taller of the pair.
		if (twoUp)
		{
			float y = 0;
			for (int i = 0; i < n; i += 2)
			{
				float h = nb.pages.get(i).height;
				if (i + 1 < n) h = Math.max(h, nb.pages.get(i + 1).height);
				top[i] = y;
				left[i] = 1000f + GAP;
				if (i + 1 < n)
				{
					top[i + 1] = y;
					left[i + 1] = 0;
				}
				y += h + GAP;
			}
			// totalH includes one trailing gap after the last row or page.
			totalH = y;
			docW = 1000f * 2f + GAP;
		}
		else
		{
			float y = 0;
			for (int i = 0; i < n; i++)
			{
				top[i] = y;
				left[i] = 0;
				y += nb.pages.get(i).height + GAP;
			}
			totalH = y;
			docW = 1000f;
		}
		computeFit();
		dropStrokeCache();
		invalidate();
	}

	void setNotebook(Notebook n, PdfSource p)
	{
		// Sets the pages and PDF source, lays them out, and resets the view to fit near the top;
		// input and drawing depend on this layout.
		nb = n;
		pdf = p;
		relayout();
		scale = fit;
		tx = 0;
		ty = 20;
		clampView();
	}

	void setZoomPct(float pct)
	{
		// The percentage is relative to fit, so 100 means fit; the result is held between 55% and
		// 1000%.
		scale = Math.max(.55f * fit, Math.min(fit * 10f, fit * pct / 100f));
		clampView();
		invalidate();
	}

	void zoomReset()
	{
		scale = fit;
		clampView();
		invalidate();
	}

	float zoomPct() { return fit > 0 ? scale / fit * 100f : 100f; }

	Item soleShape()
	{
		return sel.size() == 1 && sel.get(0).type == Item.SHAPE ? sel.get(0) : null;
	}

	float[][] shapeHandles(Item s)
	{
		// Lines and arrows expose their two endpoints. Other shapes expose four sorted corners in the
		// order top-left, top-right, bottom-left, bottom-right, whatever direction they were drawn
		// in, which is the order beginTool relies on.
		if (s.shape == Item.S_LINE || s.shape == Item.S_ARROW)
			return new float[][] {{s.xs[0], s.ys[0]}, {s.xs[1], s.ys[1]}};
		float x0 = Math.min(s.xs[0], s.xs[1]), x1 = Math.max(s.xs[0], s.xs[1]);
		float y0 = Math.min(s.ys[0], s.ys[1]), y1 = Math.max(s.ys[0], s.ys[1]);
		return new float[][] {{x0, y0}, {x1, y0}, {x0, y1}, {x1, y1}};
	}

	float gridSnap(float v)
	{
		// The grid is 20 units. Example: 47 snaps to 40, and 51 snaps to 60.
		return snapGrid ? Math.round(v / 20f) * 20f : v;
	}

	void shutdown()
	{
		// shutdownNow interrupts a render in progress and discards queued ones.
		pool.shutdownNow();
	}

	private float rzTextOld;

	private Item rzText;
}
