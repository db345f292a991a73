/*
 * Mutable pair of a name string and a value string.
 */
package uk.org.galrivio.xmds;

public final class NameValuePair {
    public String name;

    public String
            value;
}
