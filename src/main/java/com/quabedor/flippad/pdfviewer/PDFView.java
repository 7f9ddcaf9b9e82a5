package com.quabedor.flippad.pdfviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.quabedor.flippad.pdfviewer.listener.OnDrawListener;
import com.quabedor.flippad.pdfviewer.listener.OnLoadCompleteListener;
import com.quabedor.flippad.pdfviewer.listener.OnPageChangeListener;
import com.quabedor.flippad.pdfviewer.listener.OnPageErrorListener;
import com.quabedor.flippad.pdfviewer.listener.OnPageScrollListener;
import com.quabedor.flippad.pdfviewer.listener.OnSwipeDownListener;
import com.quabedor.flippad.pdfviewer.listener.OnSwipeUpListener;
import com.quabedor.flippad.pdfviewer.source.DocumentSource;
import com.quabedor.flippad.pdfviewer.util.Constants;
import com.quabedor.flippad.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.SizeF;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows a document one screen at a time (one page, or two facing pages when PdfFile.doublePage
 * holds), paged horizontally: a drag moves the pages, and on release they slide to the nearest
 * screen, or to the next one once the drag is longer than a few touch slops. A mostly vertical
 * swipe goes to the swipe up/down listeners. A pinch zooms the screen's pages (Constants.Pinch), and
 * while zoomed a drag pans them within that screen; a jump to a page or a new size shows it at zoom 1.
 * The document is opened and its pages rendered on one background thread; the pages of the
 * current screen and its two neighbours are kept. Children (the link overlays) draw on top.
 */
public class PDFView extends RelativeLayout {
    private static final String TAG = PDFView.class.getSimpleName();

    public PdfFile pdfFile;
    /**
     * Folder of the thumb-N images, drawn in place of a page until it is rendered.
     */
    public String ResourcesPath;

    private final PdfiumCore pdfiumCore;
    // One thread, ended when idle.
    private final ExecutorService renderingExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    // Its results go back through the main looper: a View.post from that thread is lost when it races the view's attach.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Bitmap> bitmaps = new HashMap<>();
    private final Set<Integer> requested = new HashSet<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF pageRect = new RectF();
    private final int touchSlop;
    private final ScaleGestureDetector scaleDetector;
    private Configurator config;
    private PdfDocument pdfDocument;
    private ValueAnimator animator;
    private float currentXOffset, currentYOffset, downX, downY, downScroll, lastX, lastY, zoom = 1;
    private int currentPage;
    private boolean pinched;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
        paint.setColor(Color.WHITE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pdfiumCore = new PdfiumCore(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator((context, core, password) ->
                core.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), password));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pdfFile == null ? 0 : pdfFile.pagesCount;
    }

    /**
     * Size of the page drawn at zoom 1, or 0 x 0 before the document is shown.
     */
    public SizeF getPageSize(int pageIndex) {
        return pdfFile == null ? new SizeF(0, 0) : pdfFile.getPageSize(pageIndex);
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Screen position of the document's top left corner; add PdfFile's page offsets at the zoom to place a page.
     */
    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    public List<PdfDocument.Link> getLinks(int pageIndex) {
        return pdfFile == null ? Collections.emptyList() : pdfiumCore.getPageLinks(pdfDocument, pageIndex);
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return pdfFile == null ? Collections.emptyList() : pdfiumCore.getTableOfContents(pdfDocument);
    }

    /**
     * Shows the screen holding the zero-based page at once. Ignored until the document is shown.
     */
    public void jumpTo(int page) {
        if (pdfFile == null) return;
        stopSliding();
        unzoom();
        showPage(page, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::setUp);
    }

    /**
     * Lays the pages out for the view size once both the size and the document are known, and again
     * on each size change. The first time, reports the load and then the default page.
     */
    private void setUp() {
        if (pdfDocument == null || getWidth() == 0 || getHeight() == 0) return;
        boolean first = pdfFile == null;
        stopSliding();
        pdfFile = new PdfFile(pdfiumCore, pdfDocument, config.pageFitPolicy, getWidth(), getHeight(),
                config.spacing * getResources().getDisplayMetrics().density);
        unzoom();
        bitmaps.clear();
        requested.clear();
        if (first && config.onLoadCompleteListener != null) config.onLoadCompleteListener.loadComplete(pdfFile.pagesCount);
        showPage(first ? config.defaultPage : currentPage, first);
    }

    private void showPage(int page, boolean report) {
        int slot = pdfFile.slotOf(Math.max(0, Math.min(page, pdfFile.pagesCount - 1)));
        moveTo(slot * pdfFile.slotWidth);
        setCurrentPage(pdfFile.firstPageOf(slot), report);
    }

    private void moveTo(float x) {
        currentXOffset = -Math.max(0, Math.min(x, (pdfFile.slotCount() - 1) * pdfFile.slotWidth));
        scrolled();
    }

    private void scrolled() {
        float max = (pdfFile.slotCount() - 1) * pdfFile.slotWidth * zoom;
        invalidate();
        if (config.onPageScrollListener != null) {
            config.onPageScrollListener.onPageScrolled(currentPage, max > 0 ? -currentXOffset / max : 0);
        }
    }

    private void unzoom() {
        zoom = 1;
        currentYOffset = (getHeight() - pdfFile.maxPageHeight) / 2;
    }

    /**
     * Zooms about the focus point, which stays where it is on the screen unless the pan limits move it.
     */
    private void zoomTo(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(Constants.Pinch.MINIMUM_ZOOM, Math.min(newZoom, Constants.Pinch.MAXIMUM_ZOOM));
        float ratio = newZoom / zoom;
        zoom = newZoom;
        panTo(focusX - (focusX - currentXOffset) * ratio, focusY - (focusY - currentYOffset) * ratio);
    }

    /**
     * Moves the zoomed document, keeping the current screen's pages over the whole view, or centred
     * where they are shorter than the view. At zoom 1 this is the screen's own place.
     */
    private void panTo(float x, float y) {
        float left = pdfFile.slotOf(currentPage) * pdfFile.slotWidth * zoom, height = pdfFile.maxPageHeight * zoom;
        currentXOffset = Math.max(getWidth() - left - pdfFile.viewWidth * zoom, Math.min(x, -left));
        currentYOffset = height > getHeight() ? Math.max(getHeight() - height, Math.min(y, 0)) : (getHeight() - height) / 2;
        scrolled();
    }

    private void setCurrentPage(int page, boolean report) {
        if (page == currentPage && !report) return;
        currentPage = page;
        int slot = pdfFile.slotOf(page);
        for (Integer p : new HashSet<>(requested)) {
            if (Math.abs(pdfFile.slotOf(p) - slot) > 1) {
                requested.remove(p);
                bitmaps.remove(p);
            }
        }
        for (int s : new int[]{slot, slot + 1, slot - 1}) {
            for (int p = pdfFile.firstPageOf(Math.max(s, 0)); p < pdfFile.pagesCount && pdfFile.slotOf(p) == s; p++) render(p);
        }
        if (config.onPageChangeListener != null) config.onPageChangeListener.onPageChanged(page, pdfFile.pagesCount);
    }

    private void render(int page) {
        if (!requested.add(page)) return;
        PdfFile file = pdfFile;
        SizeF size = file.getPageSize(page);
        File thumb = new File(String.valueOf(ResourcesPath), "thumb-" + (page + 1));
        Bitmap placeholder = ResourcesPath != null && thumb.exists() ? BitmapFactory.decodeFile(thumb.getPath()) : null;
        if (placeholder != null) bitmaps.put(page, placeholder);
        boolean annotations = config.annotationRendering;
        renderingExecutor.execute(() -> {
            try {
                Bitmap bitmap = Bitmap.createBitmap(Math.round(size.getWidth()), Math.round(size.getHeight()), Bitmap.Config.ARGB_8888);
                pdfiumCore.renderPageBitmap(file.pdfDocument, bitmap, page, 0, 0, bitmap.getWidth(), bitmap.getHeight(), annotations);
                mainHandler.post(() -> {
                    if (file == pdfFile && requested.contains(page)) {
                        bitmaps.put(page, bitmap);
                        invalidate();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (config.onPageErrorListener != null) config.onPageErrorListener.onPageError(page, e);
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pdfFile == null) return;
        int slot = (int) (-currentXOffset / (pdfFile.slotWidth * zoom));
        for (int page = pdfFile.firstPageOf(slot); page < pdfFile.pagesCount && pdfFile.slotOf(page) <= slot + 1; page++) {
            SizeF size = pdfFile.getPageSize(page);
            float x = currentXOffset + pdfFile.getPageOffset(page, zoom), y = currentYOffset + pdfFile.getSecondaryPageOffset(page, zoom);
            float width = size.getWidth() * zoom, height = size.getHeight() * zoom;
            if (x >= getWidth() || x + width <= 0) continue;
            pageRect.set(x, y, x + width, y + height);
            render(page);
            Bitmap bitmap = bitmaps.get(page);
            if (bitmap != null) canvas.drawBitmap(bitmap, null, pageRect, paint);
            else canvas.drawRect(pageRect, paint);
            if (config.onDrawListener != null) {
                canvas.translate(x, y);
                config.onDrawListener.onLayerDrawn(canvas, width, height, page);
                canvas.translate(-x, -y);
            }
        }
    }

    /**
     * Takes a pinch, and a horizontal drag (any drag when zoomed) once it passes the touch slop,
     * away from the children (link overlays).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) startDrag(event);
        float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
        return pdfFile != null && (event.getPointerCount() > 1
                || event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.max(dx, dy) > touchSlop && (dx > dy || zoom > 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pdfFile == null) return super.onTouchEvent(event);
        float dx = event.getX() - downX, dy = event.getY() - downY, position = -currentXOffset / pdfFile.slotWidth;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) startDrag(event);
        scaleDetector.onTouchEvent(event);
        pinched |= event.getPointerCount() > 1;
        if (pinched || zoom > 1) {
            // One finger pans; when one of two fingers lifts, the other goes on from where it is.
            int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) panTo(currentXOffset + event.getX() - lastX, currentYOffset + event.getY() - lastY);
            lastX = event.getX(index);
            lastY = event.getY(index);
            if (action == MotionEvent.ACTION_UP && zoom == 1) slideTo(Math.round(position));
            pinched &= action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(dx) > Math.abs(dy)) moveTo(downScroll - dx);
                break;
            case MotionEvent.ACTION_UP:
                boolean vertical = Math.abs(dy) > Math.abs(dx), swiped = Math.max(Math.abs(dx), Math.abs(dy)) > 3 * touchSlop;
                if (vertical && swiped && dy < 0 && config.onSwipeUpListener != null) config.onSwipeUpListener.onSwipeUp();
                if (vertical && swiped && dy > 0 && config.onSwipeDownListener != null) config.onSwipeDownListener.onSwipeDown();
                if (!config.pageSnap) {
                    setCurrentPage(pdfFile.firstPageOf(Math.round(position)), false);
                } else if (!vertical && swiped && config.pageFling) {
                    slideTo((int) (dx < 0 ? Math.ceil(position) : Math.floor(position)));
                } else {
                    slideTo(Math.round(position));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                slideTo(Math.round(position));
                break;
        }
        return true;
    }

    private void startDrag(MotionEvent event) {
        stopSliding();
        lastX = downX = event.getX();
        lastY = downY = event.getY();
        downScroll = -currentXOffset;
    }

    private void slideTo(int slot) {
        slot = Math.max(0, Math.min(slot, pdfFile.slotCount() - 1));
        int page = pdfFile.firstPageOf(slot);
        animator = ValueAnimator.ofFloat(-currentXOffset, slot * pdfFile.slotWidth).setDuration(200);
        animator.addUpdateListener(animation -> moveTo((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setCurrentPage(page, false);
            }
        });
        animator.start();
    }

    private void stopSliding() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    public class Configurator {
        private final DocumentSource documentSource;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnPageErrorListener onPageErrorListener;
        private OnDrawListener onDrawListener;
        private OnSwipeUpListener onSwipeUpListener;
        private OnSwipeDownListener onSwipeDownListener;
        private FitPolicy pageFitPolicy = FitPolicy.BOTH;
        private int defaultPage, spacing;
        private boolean annotationRendering, pageSnap = true, pageFling = true;

        private Configurator(DocumentSource documentSource) {
            this.documentSource = documentSource;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener onPageScrollListener) {
            this.onPageScrollListener = onPageScrollListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            this.onDrawListener = onDrawListener;
            return this;
        }

        public Configurator onSwipeUp(OnSwipeUpListener onSwipeUpListener) {
            this.onSwipeUpListener = onSwipeUpListener;
            return this;
        }

        public Configurator onSwipeDown(OnSwipeDownListener onSwipeDownListener) {
            this.onSwipeDownListener = onSwipeDownListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            this.pageFitPolicy = pageFitPolicy;
            return this;
        }

        /**
         * Gap between screens, in dp.
         */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            this.pageSnap = pageSnap;
            return this;
        }

        /**
         * With pageFling, a short swipe is enough to turn the page; without it, the drag must pass
         * half the screen.
         */
        public Configurator pageFling(boolean pageFling) {
            this.pageFling = pageFling;
            return this;
        }

        /**
         * Paging is always horizontal in this view.
         */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        /**
         * Each screen always holds one page or one pair of facing pages.
         */
        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public void load() {
            config = this;
            renderingExecutor.execute(() -> {
                try {
                    PdfDocument document = documentSource.createDocument(getContext(), pdfiumCore, null);
                    mainHandler.post(() -> {
                        pdfDocument = document;
                        setUp();
                    });
                } catch (IOException e) {
                    Log.e(TAG, "cannot open the document", e);
                }
            });
        }
    }
}
