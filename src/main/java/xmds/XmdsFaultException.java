package xmds;

/**
 * A SOAP fault or an unreadable reply from XMDS.
 */
public class XmdsFaultException extends Exception {
    public final String faultMessage;
    /**
     * code holds the same text as faultMessage.
     */
    public final String code;

    public XmdsFaultException(String faultMessage) {
        super(faultMessage);
        this.faultMessage = faultMessage;
        this.code = faultMessage;
    }
}
