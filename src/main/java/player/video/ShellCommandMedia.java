/*
 * Runs a shell command as a media item. initialize builds a ShellProcess either from a stored
 * command looked up by commandCode or from a URL-encoded command line taken from the options.
 * start then hands that process to a shared executor and starts the base timing with texture 0.
 * The item shows no view and never reports itself done. isPlayable returns isReady(), which
 * initialize sets false first and true only after the process has been built.
 */
package player.video;

import android.view.View;

import com.google.common.base.Strings;
import com.signage.lab.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;

import command.ShellProcess;
import app.stat.LogWriter;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

public final class ShellCommandMedia extends BasePlayer {

    public ShellProcess shellProcess;

    @Override
    public final void start(int textureId) throws Exception {

        Log2.tag("XFA:ShellCommand").verbose("executeCommand: %s", describe());

        if (shellProcess != null) {
            // The command runs on the executor, so start returns without waiting for it; a null
            // process means initialize failed, and nothing runs.
            ErrorReporter2.INSTANCE.xmdsExecutor.execute(shellProcess);
        }

        super.start(0);
    }

    @Override
    public final boolean isPlayable() {
        return isReady();
    }

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    @Override
    public final void initialize() {
        ready = true;
        setReady(false);

        try {
            String commandCode = options.getOption("commandCode");
            if (Strings.isNullOrEmpty(commandCode)) {

                // Fallback order: globalCommand wins, then androidCommand, then linuxCommand. For
                // example, with only linuxCommand set, both getOptionOr calls fall back to it.
                String defaultCommand = options.getOption("linuxCommand");
                String androidCommand
                        = options.getOptionOr("androidCommand", defaultCommand);


                String commandLine = options.getOptionOr("globalCommand", androidCommand);

                if (Strings.isNullOrEmpty(commandLine)) {
                    throw new RuntimeException("Command string empty");
                }

                // The command line is stored URL-encoded, so "ls%20-l" becomes "ls -l" before it
                // is run.
                shellProcess = new ShellProcess(player.getApplicationContext(), URLDecoder.decode(commandLine, "UTF-8"));

                if (shellProcess.isRooted()) {
                    // Root commands need the system uid and a working su
                    Boolean shellAsSystem = player.getResources().getBoolean(R.bool.is_system_uid);
                    // Both the system uid and a working su must be present. Throwing here leaves
                    // shellProcess assigned, but setReady(true) is never reached.
                    if (!shellAsSystem || !ShellProcess.isRootAvailable()) {
                        throw new RuntimeException("Root is not available");
                    }

                }

            } else {

                shellProcess = new ShellProcess(player.getApplicationContext(), 1, XmdsConfig.findCommand(commandCode));
            }

            setReady(true);

        } catch (UnsupportedEncodingException e) {
            ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 2, "XFA:ShellCommand", "Unable to decode command"), true);

        } catch (NoSuchElementException nsee) {
            ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 2, "XFA:ShellCommand", "Command not found with code: " + nsee.getMessage()), true);

        } catch (RuntimeException re) {
            ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 2, "XFA:ShellCommand", "Root Access not available for Shell Command"), true);
        }
    }

}
