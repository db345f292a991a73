package superuser;

import java.io.File;
import java.util.ArrayList;

public final class RootChecker {
    /**
     * Searched in this order, and the first hit wins.
     */
    public static final String[] searchPaths = {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/", "/system/sbin/", "/vendor/bin/"};

    // The first file named name in the search paths, or null
    public static File findBinary(String name, String[] paths) {
        for (String path : paths) {
            // Every entry ends with '/', and File joins parent and child either way.
            File file = new File(path, name);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public static boolean isAccessible(File file, boolean executable) {
        // A null file gives false, so the result of findBinary can be passed in directly.
        return file != null && (executable ? file.canExecute() : file.canRead());
    }

    // Runs the commands in one root shell (shell, or su when empty); the shell's exit code
    public static int runAsRoot(String shell, String[] commands) throws Exception {
        // An empty shell selects the shared su executor.
        ShellExecutor executor = shell.isEmpty() ? ShellExecutor.rootShell : new ShellExecutor(shell);
        // Commands are joined by newlines, and the output lines are collected and then dropped.
        return executor.run(String.join("\n", commands), new ArrayList<>(), new ArrayList<>());
    }
}
