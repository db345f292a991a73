/*
 * Contract for anything exposing its local socket address and address family.
 */
package net;

import java.net.InetSocketAddress;

public interface Endpoint {
    InetSocketAddress getLocalAddress();
    AddressFamily getFamily();
}
