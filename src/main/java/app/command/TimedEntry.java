/*
 * Plain data holder for a label, a local timestamp and an enabled flag.
 */
package app.command;

import org.joda.time.LocalDateTime;

public final class TimedEntry
{
   public String label;
   public LocalDateTime timestamp;
   public boolean enabled;
}
