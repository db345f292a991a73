/*
 * Two address families separating IPv4 from IPv6 endpoints.
 */
package net;

public enum AddressFamily {
    INET,
    INET6
}
