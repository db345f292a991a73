package engine;

import zmq.io.mechanism.Mechanism;

/**
 * A ZMTP stream engine: its security mechanism and the next step to run.
 */
public class ZmtpEngine {
    /**
     * The fields start null until the owner sets them.
     */
    public Mechanism codec;
    public Object nextStep;
    public Object pullStep;
}
