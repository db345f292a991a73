/*
 * Carries a result and its id to a ResultHost, so posting this Runnable to a Handler delivers the
 * result on that handler's thread.
 */
package bus;

import callback.ResultHost;

/**
 * Hands a result to its host when run.
 */
public final class ResultPoster implements Runnable {
    public final ResultHost host;
    public final int id;
    public final Object result;

    public ResultPoster(ResultHost host, int id, Object result) {
        this.host = host;
        this.id = id;
        this.result = result;
    }

    @Override
    public final void run() {
        this.host.onResult(this.id, this.result);
    }
}
