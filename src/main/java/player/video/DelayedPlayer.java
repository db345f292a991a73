package player.video;

/**
 * A TimedPlayer that calls refreshCache(5) after the base initialization.
 */
public final class DelayedPlayer extends TimedPlayer {
   public DelayedPlayer() {
      super();
   }

   @Override
   public final void initialize() {
      super.initialize();
      refreshCache(5);
   }
}
