/*
 * Captures the ArrayList<Command> type so Gson can deserialise command lists.
 */
package uk.org.galrivio.xmds;

import java.util.ArrayList;

import uk.org.galrivio.command.Command;

class CommandListHolder extends com.google.gson.reflect.TypeToken<ArrayList<Command>> {
    public CommandListHolder() {
    }
}
