/*
 * Carries a command's outcome as a public success flag and an error code; both constructors set
 * the code to -1, and success starts false.
 */
package app.command;

public class CommandResult
{
   public int errorCode;
   public boolean success;

   public CommandResult() {
      this.success = false;
      this.errorCode = -1;
   }

   public CommandResult(boolean success) {
      this.errorCode = -1;
      this.success = success;
   }

   public String getDescription() {
      return "";
   }

   public boolean isSuccessful(String value) {
      return this.success;
   }
}
