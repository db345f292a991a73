package app.command;

import java.util.ArrayList;

public class ShellResult extends CommandResult {
    /**
     * -1 means no exit code has been recorded.
     */
    public int exitCode = -1;

    // stdout lines, then stderr lines
    public final ArrayList<String> output = new ArrayList<>();
}
