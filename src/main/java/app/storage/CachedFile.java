/*
 * Holds a file with a fixed local flag and changeable pinned and hidden flags.
 */
package app.storage;

import java.io.File;

public final class CachedFile {
   public final boolean local;
   public final File file;
   public boolean pinned, hidden;

   public CachedFile(final File file, final boolean local) {
      super();
      this.file = file;
      this.local = local;
   }
}
