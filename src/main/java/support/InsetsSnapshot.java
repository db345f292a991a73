/*
 * Immutable wrapper over WindowInsetsCompat: its getters read the system window insets, and
 * replace builds a new snapshot with changed values, leaving this one as it was.
 */
package support;

import androidx.core.view.WindowInsetsCompat;

/**
 * Window insets, read as their system window insets.
 */
public final class InsetsSnapshot {
    public final WindowInsetsCompat impl;

    public InsetsSnapshot(WindowInsetsCompat impl) {
        this.impl = impl;
    }

    public int left() {
        return this.impl.getSystemWindowInsetLeft();
    }

    public int top() {
        return this.impl.getSystemWindowInsetTop();
    }

    public int right() {
        return this.impl.getSystemWindowInsetRight();
    }

    public int bottom() {
        return this.impl.getSystemWindowInsetBottom();
    }

    public InsetsSnapshot replace(int left, int top, int right, int bottom) {
        return new InsetsSnapshot(this.impl.replaceSystemWindowInsets(left, top, right, bottom));
    }
}
