package app.command;

// A command run on the device; context is the Context it runs in
public abstract class RunnableCommand {
   /**
    * Fixed at construction. context is assigned separately.
    */
   public final int kind;
   public Object context;

   public RunnableCommand(int kind) {
      this.kind = kind;
   }
}
