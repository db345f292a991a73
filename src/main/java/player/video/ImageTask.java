/*
 * Does the two halves of loading an image for an ImageElement: mode 0 decodes the file into a
 * shared cached drawable on a worker thread, and any other mode builds and places the view on the
 * UI thread. A successful decode posts the owner's mode 1 task, which shows the image at once if
 * start() has already run. Both halves read and write the owner's fields directly, locking on the
 * drawable around its bitmap, size and reference count. A failed decode is stored as a fault, and
 * the owner's view and reference are dropped.
 */
package player.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.graphics.RecyclableDrawable;
import app.scheduling.BitmapCache;
import app.scheduling.FileManager;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

public final class ImageTask implements Runnable {
    /**
     * 0 selects prepareImage(); every other value selects the view-building branch of run().
     */
    public final int mode;
    public final ImageElement owner;

    public ImageTask(ImageElement owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch(mode) {
            case 0:
                prepareImage();
                break;
            default:
                 try {
                     Log2.tag("XFA:Image").verbose("setImage: %s", this.owner.describe());
                     if (this.owner.isReady()) {
                         // A view is built at most once per prepare; a repeat post only logs.
                         if (!this.owner.imageSet) {
                             boolean bitmapReady = false;
                             BitmapDrawable draw = this.owner.cachedDrawable;
                             // The bitmap must exist and not be recycled; otherwise the
                             // IllegalArgumentException below is thrown and only logged, leaving
                             // no view.
                             if (draw != null) {
                                 synchronized (draw) {
                                     Bitmap bitmap = draw.getBitmap();
                                     if (bitmap != null && !bitmap.isRecycled()) {
                                         bitmapReady = true;
                                     }
                                 }
                                 if (bitmapReady) {
                                     SelfRecyclingImageView imageView = new SelfRecyclingImageView(this.owner.player.getApplicationContext());
                                     // Storing the reference makes owner.isDone() true, which
                                     // startImage() needs.
                                     this.owner.viewRef = new WeakReference(imageView);
                                     ImageElement imageElement = this.owner;
                                     RecyclableDrawable sized = imageElement.cachedDrawable;
                                     int sourceWidth;
                                     // The size comes from setSourceSize() in prepareImage() and
                                     // is read under the drawable's lock.
                                     synchronized (sized) {
                                         sourceWidth = sized.sourceWidth;
                                     }
                                     sized = this.owner.cachedDrawable;
                                     int sourceHeight;
                                     synchronized (sized) {
                                         sourceHeight = sized.sourceHeight;
                                     }
                                     imageElement.imageRect = ImageElement.computeImageRect(imageElement, sourceWidth, sourceHeight);
                                     String mediaOptionsScaleType = this.owner.options.getOrDefault("scaleType", "center");
                                     ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                                     ImageView.ScaleType scaleType2;
                                     // Case-insensitive mapping: stretch gives FIT_XY, fit gives
                                     // CENTER_CROP and anything else FIT_CENTER, while
                                     // computeImageRect only adjusts the rectangle for an exact
                                     // lowercase center.
                                     if (mediaOptionsScaleType.equalsIgnoreCase("stretch")) {
                                         scaleType2 = ImageView.ScaleType.FIT_XY;
                                     } else if (!mediaOptionsScaleType.equalsIgnoreCase("fit")) {
                                         scaleType2 = scaleType;
                                     } else {
                                         scaleType2 = ImageView.ScaleType.CENTER_CROP;
                                     }
                                     imageView.setImageDrawable(this.owner.cachedDrawable);
                                     imageView.setScaleType(scaleType2);
                                     // The view is added to the scene with the off-screen layout
                                     // now; startImage() later applies imageRect or the
                                     // transition.
                                     this.owner.applyOffScreenLayout(this.owner.imageRect);
                                     this.owner.addViewToScene();
                                     this.owner.imageSet = true;
                                     Log2.tag("XFA:Image").verbose("setImage: %s, should we call startImage? startCalled: %s.", this.owner.describe(), Boolean.valueOf(this.owner.startCalled));
                                     // When start() ran first it could not show the image, so it
                                     // is shown from here.
                                     if (this.owner.startCalled) {
                                         this.owner.startImage();
                                     }
                                     return;
                                 }
                             }
                             throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
                         }
                         Log2.tag("XFA:Image").debug("setImage: %s, prepare already finished.", this.owner.describe());
                     }
                 } catch (IllegalArgumentException ex) {
                     Log2.tag("XFA:Image").error("setImage: %s, exception setting image, e = %s", this.owner.describe(), ex.getMessage());
                 } catch (NullPointerException ex) {
                     Log2.tag("XFA:Image").error("setImage: %s, unable to set image", this.owner.describe());
                 }
                break;
        }
    }

    private void prepareImage() {
        FileInputStream gd = null;
        boolean preparedOk = false;
        String tag_error = "";
        // 3000 stays the code for every failure except an undecodable image (3001) and running out
        // of memory (3002).
        int tag_errorCode = 3000;
        try {
            if (!this.owner.isReady()) {
                return;
            }
            try {
                if (this.owner.cacheKey == null) {
                    throw new Exception("Cache Identifier is Null");
                }
                boolean bitmapAvailable = false;
                // The cache is read again here, so an entry stored since prepare() looked is
                // reused rather than decoded twice.
                this.owner.cachedDrawable = (RecyclableDrawable) BitmapCache.instance.cache.get(this.owner.cacheKey);
                if (this.owner.cachedDrawable != null) {
                    bitmapAvailable = true;
                }
                if (!bitmapAvailable) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    String srcName = this.owner.options.get("uri");
                    // First pass only reads the image bounds
                    gd = FileManager.getInstance(this.owner.player).openFile(this.owner.player, srcName);
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(gd, null, opts);
                    gd.close();
                    gd = null;
                    // The target is the larger of marginLeft and marginTop, and only an image
                    // bigger than it in either dimension is subsampled, by 2^round(log2(largest
                    // side / target)). For a 4000 px side and a 1000 px target, 1000/4000 = 0.25,
                    // log base 0.5 gives 2, so inSampleSize is 4; a 1500 px side gives about 0.58,
                    // rounded to 1, so 2.
                    int scalingRatio = Math.max(this.owner.marginLeft, this.owner.marginTop);
                    int scale = 1;
                    if (opts.outHeight > scalingRatio || opts.outWidth > scalingRatio) {
                        scale = (int) Math.pow(2.0d, (double) ((int) Math.round(Math.log(((double) scalingRatio) / ((double) Math.max(opts.outHeight, opts.outWidth))) / Math.log(0.5d))));
                    }
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = scale;
                    // Second pass decodes the bitmap with the computed sample size
                    gd = FileManager.getInstance(this.owner.player).openFile(this.owner.player, srcName);
                    try {
                        this.owner.cachedDrawable = new RecyclableDrawable(this.owner.player.getResources(), BitmapFactory.decodeStream(gd, null, opts));
                    } catch (NullPointerException e) {
                        tag_errorCode = 3001;
                        throw new Exception("Unsupported Image. Unable to decode.");
                    }
                    this.owner.cachedDrawable.setSourceSize(opts.outWidth, opts.outHeight);
                    BitmapCache.put(this.owner.cacheKey, this.owner.cachedDrawable);
                }
                // A cached and a freshly decoded drawable alike get one reference here, which
                // destroyView() later returns.
                synchronized (this.owner.cachedDrawable) {
                    this.owner.cachedDrawable.refCount = this.owner.cachedDrawable.refCount + 1;
                }
                preparedOk = true;
            } catch (OutOfMemoryError e2) {
                tag_errorCode = 3002;
                tag_error = "Prepare Image - Out of Memory Error";
                Log2.tag("XFA:Image").error("prepareImage: %s. %s", this.owner.describe(), "Prepare Image - Out of Memory Error");
                this.owner.cachedDrawable = null;
                try {
                    BitmapCache.instance.cache.evictAll();
                } catch (Exception ex2) {
                }
            } catch (IOException e3) {
                tag_error = "Prepare Image - I/O Exception, please check your selected storage.";
                Log2.tag("XFA:Image").error("prepareImage: %s. %s", this.owner.describe(), "Prepare Image - I/O Exception, please check your selected storage.");
            } catch (Exception e4) {
                // A blank message gets the decoding text and any other is passed through; the null
                // cache key case lands here too.
                tag_error = Strings.isNullOrEmpty(e4.getMessage()) ? "Prepare Image - Problem decoding image, likely an issue with the image DPI." : "Prepare Image - General Error, message = " + e4.getMessage();
                Log2.tag("XFA:Image").error("prepareImage: %s. %s", this.owner.describe(), tag_error);
            } catch (Throwable th) {
                if (gd != null) {
                    try {
                        gd.close();
                    } catch (IOException e5) {
                    }
                }
                throw th;
            }
            // A failure is stored as a fault keyed by the uri and expiring 300 seconds from now,
            // then the owner reports errors and drops any view and reference.
            if (!preparedOk) {
                Fault fault = new Fault(tag_errorCode, Strings.isNullOrEmpty(tag_error) ? "Unsupported Image. Unknown Error." : tag_error, new LocalDateTime().plusSeconds(300), 0, this.owner.widgetData.layout.layoutId, this.owner.getMediaIntId());
                fault.setKey(this.owner.options.get("uri"));
                FaultManager.store(fault);
                this.owner.reportErrors();
                this.owner.destroyView();
            }
            // Closes the second-pass stream after a success, or whatever stream an exception left
            // open.
            if (gd != null) {
                try {
                    gd.close();
                } catch (IOException e5) {
                }
            }
            // Cleared after success and failure alike, so a later start() can launch a new
            // attempt.
            this.owner.prepareStarted = false;
            // The view is built only if the element is still ready and the decode succeeded.
            if (this.owner.isReady() && preparedOk) {
                this.owner.player.runOnUiThread(this.owner.setImageTask);
            }
        } catch (NullPointerException e6) {
            Log2.tag("XFA:Image").error("prepareImage: %s, unable to prepare", this.owner.describe());
        }
    }
}
