package uk.org.galrivio.xmds;

import java.util.ArrayList;

import uk.org.galrivio.command.Command;

class CommandListHolder extends b4.a_2<ArrayList<Command>> {
    public CommandListHolder() {
    }
}
