/*
 * Accepts every file name except those starting with a dot, such as ".nomedia".
 */
package app.scheduling;

import java.io.File;
import java.io.FilenameFilter;

public final class HiddenFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File it, String name) {
        return !name.startsWith(".");
    }
}
