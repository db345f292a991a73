/*
 * Reports the first collected item as its description, or an empty string when there are none.
 */
package app.device2;

import app.command.CommandResult;

import java.util.ArrayList;

public final class FirstStringResult extends CommandResult {
  public final ArrayList items = new ArrayList();

  @Override
  public final String getDescription() {
    return items.isEmpty() ? "" : ((String) items.get(0));
  }
}
