package address;

import java.net.InetSocketAddress;

/**
 * An address resolved for binding.
 */
public interface BoundAddress {
    /**
     * Host and port to bind to, together in one value.
     */
    InetSocketAddress getLocalAddress();

    AddressProtocol getProtocol();
}
