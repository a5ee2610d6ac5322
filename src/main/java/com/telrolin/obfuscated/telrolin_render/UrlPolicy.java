/*
 * URL check for image loading: the same HTTPS rule as OMID verification scripts.
 */
package com.telrolin.obfuscated.telrolin_render;

import com.telrolin.render.OmVerificationResource;

public final class UrlPolicy {

    public static boolean isSecureUrl(String url) {
        return OmVerificationResource.isSafeHttpsUrl(url);
    }
}
