package app.storage;

/**
 * A storage location offered in the settings: its label and its path.
 */
public final class StorageOption {
   /**
    * Both fields start null until the caller sets them.
    */
   public String label;
   public String path;
}
