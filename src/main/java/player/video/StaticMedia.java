/*
 * Timed media that is playable only once ready; on initialize it can mark itself for
 * pre-navigation, reads transparency and refreshes its cache.
 */
package player.video;

public final class StaticMedia extends TimedPlayer {
    public final boolean preNavigate2;

    public StaticMedia() {
        this.preNavigate2 = false;
    }

    public StaticMedia(final boolean preNavigate2) {
        this.preNavigate2 = preNavigate2;
    }

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void initialize() {
        super.initialize();

        if (preNavigate2)
            options.put("isPreNavigate", "1");

        mWebViewTransparent = options.getInt(1, "transparency") == 1;

        refreshCache(5);
    }
}
