package superuser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs a command in an interactive shell (sh, or su for root): the command goes in on stdin,
 * stdout and stderr lines are collected, and the shell's exit code is returned.
 */
public final class ShellExecutor {
    public static final ShellExecutor rootShell = new ShellExecutor("su");
    public static final ShellExecutor shell = new ShellExecutor("sh");

    public final String binary;

    public ShellExecutor(String binary) {
        this.binary = binary;
    }

    public int run(String command, List<String> stdout, List<String> stderr) throws Exception {
        // Started with no arguments, so the command is read from stdin.
        Process process = new ProcessBuilder(this.binary).start();
        // stderr is drained on its own thread so a full error pipe cannot stall the shell while
        // stdout is read.
        Thread errorReader = new Thread(() -> readLines(process.getErrorStream(), stderr));
        errorReader.start();
        try (OutputStream in = process.getOutputStream()) {
            // The trailing exit and closing stdin let the shell end after the command.
            in.write((command + "\nexit\n").getBytes("UTF-8"));
        }
        readLines(process.getInputStream(), stdout);
        int exitCode = process.waitFor();
        // Joined after waitFor so all of stderr is collected before returning.
        errorReader.join();
        return exitCode;
    }

    private static void readLines(InputStream stream, List<String> lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A list may be shared with the other reader thread, so each add locks it.
                synchronized (lines) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
        }
    }
}
