/*
 * Runs one of four layout-controller actions chosen by an action code, so each can be posted as a
 * plain Runnable. Code 0 retries starting the next layout, 1 starts it, 2 sets the next layout,
 * and any other code brings regions and overlays to the front.
 */
package app.scheduling;

import android.widget.AbsoluteLayout;

import uk.org.galrivio.log.Log2;

public final class LayoutRunnable implements Runnable {
    public final LayoutController layoutManager;
    public final int action;

    public LayoutRunnable(LayoutController layoutManager, int action) {
        this.action = action;
        this.layoutManager = layoutManager;
    }

    @Override
    public final void run() {
        LayoutController manager;
        switch (this.action) {
            case 0:
                manager = this.layoutManager;
                try {
                    Log2.tag("XFA:LayoutManager").verbose("retryStartNextLayout");
                    // The retry flag is reset first, so startNextLayout sees no retry pending.
                    manager.retryQueued = false;
                    manager.startNextLayout();
                } catch (NullPointerException ex) {
                    // NullPointerExceptions from starting a layout are logged at verbose level and
                    // swallowed.
                    Log2.tag("Runnable").verbose("retryStartNextLayout: NPE");
                }
                break;

            case 1:
                manager = this.layoutManager;
                try {
                    Log2.tag("XFA:LayoutManager").debug("startNextLayout from outside.");
                    manager.startNextLayout();
                } catch (NullPointerException ex) {
                    Log2.tag("Runnable").verbose("startNextLayout: NPE");
                }
                break;

            case 2:
                // Unlike the two start actions, exceptions here are not caught.
                this.layoutManager.setNextLayout();
                break;

            default:
                manager = this.layoutManager;
                // Does nothing when no layout is current; otherwise it raises regions before
                // overlays and then requests a relayout of the root view.
                if (manager.currentLayout != null) {
                    manager.currentLayout.bringRegionsToFront();
                    manager.bringOverlaysToFront();
                    manager.displayState.root.requestLayout();
                }
                break;
        }
    }
}
