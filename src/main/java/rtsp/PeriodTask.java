package rtsp;

/**
 * Runs a step of an RTSP period on its handler.
 */
public final class PeriodTask implements Runnable {
    public final RtspPeriod period;
    public final int kind;

    public PeriodTask(RtspPeriod period, int kind) {
        this.period = period;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Every task runs maybeFinishPrepare, whatever its kind.
        this.period.maybeFinishPrepare();
    }
}
