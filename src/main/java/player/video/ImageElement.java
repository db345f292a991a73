/*
 * Shows one still image in a layout region, sharing decoded bitmaps with other elements through a
 * reference-counted cache. prepare() either takes a cached drawable and counts a reference, or
 * starts a worker thread running prepareTask to decode one. Once a drawable exists, setImageTask
 * runs on the UI thread to build and size the view, and shows it if start() has already been
 * called. start() covers whichever step has not happened yet, so prepare and start may finish in
 * either order. stop() and destroy() both end in destroyView(), which drops the view and the
 * reference.
 */
package player.video;

import android.view.View;
import android.widget.AbsoluteLayout;

import app.geometry.ScreenRect;
import app.graphics.RecyclableDrawable;
import app.scheduling.BitmapCache;
import app.scheduling.FileManager;

import java.lang.ref.WeakReference;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

public final class ImageElement extends BasePlayer {

    /**
     * Built by initialize(); prepare() looks the cache up with it, so initialize() must run first.
     */
    public String cacheKey = null;
    public RecyclableDrawable cachedDrawable = null;
    public ScreenRect imageRect;
    /**
     * Mode 0 task, run on a worker thread to decode the bitmap; setImageTask is the mode 1 task
     * posted to the UI thread to build the view.
     */
    public final ImageTask prepareTask = new ImageTask(this, 0);
    public Thread prepareThread = null;
    /**
     * True while a decode thread is outstanding; the task clears it when it ends, and start()
     * launches its own thread only while it is false.
     */
    public boolean prepareStarted = false;
    public final ImageTask setImageTask = new ImageTask(this, 1);
    public boolean startCalled = false;
    public boolean imageSet = false;
    public boolean imageShown = false;
    public boolean isBackground;
    /**
     * Holds the view only weakly; a non-null reference is what isDone() and startImage() take to
     * mean the view exists.
     */
    public WeakReference viewRef;

    @Override
    public final void prepare() {
        Log2.tag("XFA:Image").verbose("preLoad: %s", describe());

        // A prepare that arrives while a stop is still under way is only recorded as requested,
        // and nothing is loaded now.
        if (this.stopped) {
            Log2.tag("XFA:Image").verbose("preLoad: %s, still stopping", describe());
            this.preloadRequested = true;
            return;
        }
        this.imageSet = false;
        this.startCalled = false;
        this.imageShown = false;

        // On a hit the element shares the cached drawable and raises its count, pairing with the
        // decrease in destroyView(); on a miss the decode runs off the calling thread.
        this.cachedDrawable = (RecyclableDrawable) BitmapCache.instance.cache.get(cacheKey);
        if (this.cachedDrawable == null) {
            Log2.tag("XFA:Image").info("Not in Cache: %s, %s", cacheKey, describe());
            this.prepareStarted = true;
            this.prepareThread = new Thread(prepareTask, "PrepareImage" + mediaId);
            this.prepareThread.setName("PrepareImage" + mediaId);
            this.prepareThread.start();
        } else {
            Log2.tag("XFA:Image").verbose("Serve from Cache: %s, %s", cacheKey, describe());
            synchronized (cachedDrawable) {
                cachedDrawable.refCount += 1;
            }
            if(player != null){
                player.runOnUiThread(this.setImageTask);
            }
        }
        // Marked complete even while the decode is still running; start() tells the two cases
        // apart by checking cachedDrawable.
        this.preloadComplete = true;
    }

    @Override
    public final void start(int seekMillis) throws Exception {
        this.startCalled = true;
        this.isBackground = mediaId.equals("background");
        // No drawable yet: a thread is started only when none is pending, and that thread posts
        // setImageTask, which shows the image because startCalled is already true.
        if (this.cachedDrawable == null) {
            Log2.tag("XFA:Image").verbose("start: %s. Not quite finished caching: %s", describe(), cacheKey);
            if (!this.prepareStarted) {
                Log2.tag("XFA:Image").verbose("start: %s. Not preparing by the time we have reached start: %s", describe(), cacheKey);
                this.prepareStarted = true;
                this.prepareThread = new Thread(this.prepareTask, "PrepareImage" + this.mediaId);
                this.prepareThread.setName("PrepareImage");
                this.prepareThread.start();
            }
        } else {
            Log2.tag("XFA:Image").verbose("start: %s. Normal run - image set before start: %s", describe(), cacheKey);
            // A drawable exists; a built view is shown once, otherwise setImageTask builds it and
            // then shows it.
            if (this.imageSet) {
                Log2.tag("XFA:Image").verbose("start: %s. Prepare has finished.", describe());
                if (!this.imageShown) {
                    startImage();
                }
            } else {
                this.player.runOnUiThread(this.setImageTask);
            }
        }
        // seekMillis is not passed on; the base always receives 0.
        super.start(0);
    }

    @Override
    public final void stop() {
        Log2.tag("XFA:Image").verbose("stop: %s", describe());

        this.imageSet = false;
        this.startCalled = false;
        this.imageShown = false;

        destroyView();

        super.stop();
    }

    @Override
    public final boolean isDone() {
        // True from the moment setImageTask stores a view until destroyView() clears it, even if
        // the weakly held view itself has been collected.
        return viewRef != null;
    }

    @Override
    public final View getView() {
        if(viewRef != null) {
            return (View) viewRef.get();
        }
        return null;
    }

    @Override
    public final boolean isPlayable() {
        return FileManager.getInstance(player).isFileValid(player, this.options.get("uri"));
    }

    @Override
    public final void destroy() {
        Log2.tag("XFA:Image").verbose("preDestroy: %s", describe());

        this.destroyView();

        super.destroy();
    }

    @Override
    public final void initialize() {
        ready = true;
        // For example uri a.png in layout 7, region 3 gives the key a.png_7_3, so the same file in
        // two regions gets separate cache entries.
        this.cacheKey = options.get("uri") + "_" + widgetData.layout.layoutId + "_" + widgetData.regionId;
        setReady(true);
    }

    public final void destroyView() {
        Log2.tag("XFA:Image").verbose("destroyView: %s", describe());

        // The view is hidden and taken off the scene before its drawable is detached; finally
        // drops the reference even when a step throws.
        if (this.viewRef != null) {
            try {
                SelfRecyclingImageView mcbiv = (SelfRecyclingImageView) this.viewRef.get();

                if (mcbiv != null) {
                    mcbiv.setVisibility(View.GONE);

                    removeViewFromScene();
                    mcbiv.setImageDrawable(null);
                }
                this.viewRef.clear();
            } catch (Exception ex) {
                Log2.tag("XFA:Image").error("destroyView: %s, error: %s", describe(), ex.getMessage());
            } finally {
                this.viewRef = null;
            }
        }
        // Gives back the one reference that prepare() or prepareTask took, then releases the
        // drawable; the field is nulled in any case, so a second call skips this.
        if (this.cachedDrawable != null) {
            try {
                synchronized (this.cachedDrawable) {
                    this.cachedDrawable.refCount -= 1;
                }
                this.cachedDrawable.release();
            } catch (Exception ex) {
                Log2.tag("XFA:Image").error("destroyView: %s, error: %s", describe(), ex.getMessage());
            } finally {
                this.cachedDrawable = null;
            }
        }
    }

    public final void startImage() {
        boolean isTranisted = false;
        // Marked shown first, so even after an early return start() will not call this again until
        // the next prepare or stop.
        this.imageShown = true;

        Log2.tag("XFA:Image").verbose("startImage: %s, dimensions: %s", describe(), this.imageRect.dimensions());

        if (!isReady()) {
            Log2.tag("XFA:Image").wtf("startImage: %s, not initialised.", describe());
            return;
        }
        if (!this.isDone()) {
            Log2.tag("XFA:Image").wtf("startImage: %s, view has gone, this image will be missing.", describe());
            return;
        }
        boolean hasTransIn = this.options.has("transIn");
        if (hasTransIn && isBackground) {
            hasTransIn = false;
        }
        if (hasTransIn) {
            try {
                options.buildAnimatorSet(this.widgetData.getBounds(), getView(), this.imageRect, "transIn", "transInDuration", "transInDirection").start();
                isTranisted = true;
            } catch (Exception e2) {
                isTranisted = false;
            }
        }
        // With no transition, or when building or starting the animator throws, the view is placed
        // straight at imageRect.
        if (!isTranisted) {
            AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(this.imageRect.width, this.imageRect.height, this.imageRect.left, this.imageRect.top);
            getView().setLayoutParams(p);
        }
    }

    /**
     * Fits the bitmap inside a box marginLeft wide and marginTop high, offset by widthPx down and
     * heightPx across; only scaleType center changes the box. For an 800x400 bitmap in a 400x400
     * box, aspect 2 exceeds 1, so the height becomes 400/2 = 200 and middle alignment gives a top
     * of (400-200)/2 + widthPx = 100 + widthPx.
     */
    public static ScreenRect computeImageRect(ImageElement owner, int bmpWidth, int bmpHeight) {
        int availableWidth = owner.marginLeft;
        int availableHeight = owner.marginTop;
        int insetTop = owner.widthPx;
        int insetLeft = owner.heightPx;
        String scaleType = owner.options.getOrDefault("scaleType", "center");
        if (scaleType.equals("center")) {
            float sourceAspect = ((float) bmpWidth) / ((float) bmpHeight);
            // Aspect not above the box's: the height fills and the width shrinks, so a 400x800
            // bitmap in a 400x400 box gets width 200 and, centred, left (400-200)/2 + heightPx.
            if (!(sourceAspect > ((float) availableWidth) / ((float) availableHeight))) {
                availableWidth = (int) (((float) owner.marginTop) * sourceAspect);
                String halign = owner.options.getOrDefault("align", "center");
                if (halign.equals("center")) {
                    insetLeft = ((owner.marginLeft - availableWidth) / 2) + owner.heightPx;
                } else {
                    if (halign.equals("right")) {
                        insetLeft = (owner.marginLeft - availableWidth) + owner.heightPx;
                    }
                }
            } else {
                availableHeight = (int) (((float) owner.marginLeft) / sourceAspect);
                String valign = owner.options.getOrDefault("valign", "middle");
                if (valign.equals("middle")) {
                    insetTop = ((owner.marginTop - availableHeight) / 2) + owner.widthPx;
                } else {
                    if (valign.equals("bottom")) {
                        insetTop = (owner.marginTop - availableHeight) + owner.widthPx;
                    }
                }
            }
        }
        return new ScreenRect(insetTop, insetLeft, availableWidth, availableHeight);
    }
}
