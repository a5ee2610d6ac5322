/*
 * Holds one OMID verification script entry. The constructor rejects the entry unless its script
 * URL passes the HTTPS check and its vendor key and parameters fit their length caps. The URL
 * check parses the value with java.net.URI. It then refuses schemes other than HTTPS, missing
 * hosts, user info, fragments and local host names. Literal IP hosts are also refused when they
 * are wildcard, loopback, link-local, site-local or multicast addresses.
 */
package com.telrolin.render;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

public final class OmVerificationResource {
    public final String vendorKey;
    public final String javascriptResourceUrl;
    public final String verificationParameters;
    public final boolean browserOptional;

    /**
     * The URL is checked before it is trimmed, because isSafeHttpsUrl trims it for parsing. A
     * blank vendor key or blank parameters become null, and the length limits apply to the trimmed
     * values; for example, a 129-character key throws.
     */
    public OmVerificationResource(String vendorKey,
                                  String javascriptResourceUrl,
                                  String verificationParameters,
                                  boolean browserOptional) {
        if (!isSafeHttpsUrl(javascriptResourceUrl)) {
            throw new IllegalArgumentException("unsafe OMID verification URL");
        }
        vendorKey = trimToNull(vendorKey);
        verificationParameters = trimToNull(verificationParameters);
        if (vendorKey != null && vendorKey.length() > 128) {
            throw new IllegalArgumentException("OMID vendor key is too long");
        }
        if (verificationParameters != null && verificationParameters.length() > 8192) {
            throw new IllegalArgumentException("OMID verification parameters are too long");
        }
        this.vendorKey = vendorKey;
        this.javascriptResourceUrl = javascriptResourceUrl.trim();
        this.verificationParameters = verificationParameters;
        this.browserOptional = browserOptional;
    }

    /**
     * A raw length over 4096 fails before parsing, and any parse or lookup exception returns
     * false. Named hosts outside the blocked names pass without any address lookup.
     */
    public static boolean isSafeHttpsUrl(String value) {
        if (value == null || value.trim().length() == 0 || value.length() > 4096) {
            return false;
        }
        try {
            URI uri = URI.create(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null) {
                return false;
            }
            String host = uri.getHost().toLowerCase(Locale.US);
            if (host.equals("localhost")
                    || host.endsWith(".localhost")
                    || host.endsWith(".local")
                    || host.endsWith(".internal")) {
                return false;
            }
            // Literal IP hosts must not point at local, private or multicast addresses.
            if (host.indexOf(':') >= 0 || host.matches("^[0-9.]+$")) {
                InetAddress address = InetAddress.getByName(host);
                return !address.isAnyLocalAddress()
                        && !address.isLoopbackAddress()
                        && !address.isLinkLocalAddress()
                        && !address.isSiteLocalAddress()
                        && !address.isMulticastAddress();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * For example, "  ab " gives "ab", and a whitespace-only string gives null.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.length() == 0 ? null : value;
    }
}
