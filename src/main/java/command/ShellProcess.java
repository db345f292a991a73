/*
 * Runs one CMS command on the device. run() splits the command string at '|' and dispatches on the
 * first field: rs232 goes to Rs232Command; intent, wifi and sony go to PlatformCommand with modes
 * 0, 1 and 3; anything else runs through ShellExecutor. Each outcome, or the message of any
 * exception, is logged, and nothing is returned or rethrown.
 */
package command;

import android.content.Context;

import app.command.PlatformCommand;
import app.command.Rs232Command;

import java.util.ArrayList;

import superuser.ShellExecutor;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;

/**
 * Runs one command line in a shell. A line that starts with "su " runs the rest as root.
 */
public final class ShellProcess implements Runnable {
    public final Context context;
    public final int kind;
    public final Command command;

    /**
     * Wraps a raw command line, with kind 0.
     */
    public ShellProcess(Context context, String commandLine) {
        this(context, 0, new Command(commandLine));
    }

    public ShellProcess(Context context, int kind, Command command) {
        this.context = context;
        this.kind = kind;
        this.command = command;
    }

    /**
     * The prefix includes the space, so "sudo ls" or a bare "su" run in the normal shell.
     */
    public final boolean isRooted() {
        return this.command.commandString.startsWith("su ");
    }

    /**
     * True when su starts and runs a command.
     */
    public static boolean isRootAvailable() {
        try {
            // Runs id in the root shell and treats only exit code 0 as success; any exception
            // yields false.
            return ShellExecutor.rootShell.run("id", new ArrayList<>(), new ArrayList<>()) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A CMS command whose first field names a platform command (intent, wifi, rs232, sony) runs
     * as that command; any other line runs in a shell.
     */
    @Override
    public final void run() {
        ArrayList<String> output = new ArrayList<>();
        try {
            // A string without '|' yields the whole string as its first field, so "reboot" gives
            // type "reboot" and falls through to the shell.
            String type = this.command.commandString.split("\\|")[0];
            if (type.equals("rs232")) {
                Rs232Command rs232 = new Rs232Command();
                rs232.context = this.context;
                rs232.command = this.command;
                Log2.tag("XFA:ShellCommand").debug("run: %s, rs232 sent: %s", this.command.code, rs232.processRs232Command(false));
                return;
            }
            // Returns -1 when no platform command matches.
            int mode = type.equals("intent") ? 0 : type.equals("wifi") ? 1 : type.equals("sony") ? 3 : -1;
            if (mode >= 0) {
                PlatformCommand platformCommand = new PlatformCommand(mode);
                platformCommand.context = this.context;
                Log2.tag("XFA:ShellCommand").debug("run: %s, success: %s", this.command.code, platformCommand.execute(this.command).success);
                return;
            }
            // substring(3) strips "su ", so "su reboot" runs "reboot" in the root shell; stdout
            // and stderr collect into the same list.
            int exitCode = isRooted()
                    ? ShellExecutor.rootShell.run(this.command.commandString.substring(3), output, output)
                    : ShellExecutor.shell.run(this.command.commandString, output, output);
            Log2.tag("XFA:ShellCommand").debug("run: %s, exit code %s, output: %s", this.command.code, exitCode, output);
        } catch (Exception e) {
            // Failures are only logged, so code that posts this Runnable never sees an exception.
            Log2.tag("XFA:ShellCommand").error("run: %s, error: %s", this.command.code, e.getMessage());
        }
    }
}
