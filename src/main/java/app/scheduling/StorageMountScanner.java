/*
 * Builds a static list of writable external storage options from /proc/mounts. Only vold
 * block-device mounts outside secure, asec, obb, device-mapper and tmpfs paths are considered, and
 * each must exist, be a directory and be writable. The scan never clears the list, so repeat scans
 * only add paths that are not already covered.
 */
package app.scheduling;

import android.content.Context;

import app.quavalor.CommonUtils;
import app.stat.LogWriter;
import app.storage.StorageOption;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;

public abstract class StorageMountScanner {
   /**
    * Shared across calls, and holds StorageOption entries with their path and label set.
    */
   public static final ArrayList mountPoints = new ArrayList();

   public static void scanMountPoints(Context context) {
      try {
         Scanner scanner = new Scanner(new File("/proc/mounts"));

         while(scanner.hasNext()) {
            String line = scanner.nextLine();
            if(line.startsWith("/dev/block/vold/")) {
               // The second whitespace-separated field is the mount point, so
               // "/dev/block/vold/public /mnt/media vfat rw 0 0" gives /mnt/media.
               String mountPath = line.split("\\s+")[1];
               if(!mountPath.contains("/mnt/secure") && !mountPath.contains("/mnt/asec") && !mountPath.contains("/mnt/obb") && !mountPath.contains("/dev/mapper") && !mountPath.contains("tmpfs")) {
                  File mountDir = new File(mountPath);
                  if(!mountDir.exists()) {
                     ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StorageOptions", "Removing point that doesn't exist: " + mountDir.getAbsolutePath()), true);
                  } else if(!mountDir.isDirectory()) {
                     ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StorageOptions", "Removing point as it is not a directory: " + mountDir.getAbsolutePath()), true);
                  } else if(!mountDir.canWrite()) {
                     ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StorageOptions", "Removing un-writable point: " + mountDir.getAbsolutePath()), true);
                  } else {
                     StorageOption option = new StorageOption();
                     // The app-specific files suffix is stripped only from the label, and
                     // option.path keeps the raw mount path.
                     String displayPath = mountDir.getAbsolutePath().replace("/Android/data/" + LicenceState.getPackageName(context) + "/files", "");
                     // Free space over total space as a rounded percentage, so 3 GB free of 8 GB
                     // gives 38%.
                     option.label = "External Storage " + displayPath + ": " + Math.round(100.0D * ((double)mountDir.getFreeSpace() / (double)mountDir.getTotalSpace())) + "% free.";
                     option.path = mountPath;
                     Iterator iterator = mountPoints.iterator();

                     // Skip the point if a listed path already starts with it.
                     boolean alreadyListed;
                     while(true) {
                        if(iterator.hasNext()) {
                           StorageOption existing = (StorageOption)iterator.next();
                           // Matching is by prefix of the listed path. With /mnt/sdcard/ext
                           // listed, /mnt/sdcard is skipped, but /mnt/sdcard/ext is still added
                           // when /mnt/sdcard came first.
                           if(!existing.path.startsWith(option.path)) {
                              continue;
                           }

                           alreadyListed = true;
                           break;
                        }

                        alreadyListed = false;
                        break;
                     }

                     if(!alreadyListed) {
                        mountPoints.add(option);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         // Any failure, including an unreadable mounts file, ends the scan and keeps whatever was
         // already added.
         ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StorageOptions", CommonUtils.appendExceptionMessage(e, new StringBuilder("Unable to Get Mount file: "))), true);
      }

   }
}
