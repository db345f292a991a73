package address;

/**
 * Transport protocol of a bound address.
 */
public enum AddressProtocol {
    /**
     * The only value, so a protocol that is not null is always INET.
     */
    INET
}
