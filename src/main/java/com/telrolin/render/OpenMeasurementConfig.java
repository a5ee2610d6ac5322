/*
 * Immutable OMID settings made of a trimmed API version and a copied, unmodifiable list of one to
 * sixteen non-null verification resources, plus a check for whether measurement is mandatory.
 */
package com.telrolin.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OpenMeasurementConfig {
    public final String omidApiVersion;
    public final List<OmVerificationResource> resources;

    /**
     * The 32-character cap applies to the untrimmed version string, and null, empty or oversized
     * lists throw, as does any null entry.
     */
    public OpenMeasurementConfig(String omidApiVersion,
                                 List<OmVerificationResource> resources) {
        if (omidApiVersion == null || omidApiVersion.trim().length() == 0
                || omidApiVersion.length() > 32) {
            throw new IllegalArgumentException("OMID version and resources are required");
        }
        if (resources == null || resources.isEmpty() || resources.size() > 16) {
            throw new IllegalArgumentException("OMID version and resources are required");
        }
        for (OmVerificationResource resource : resources) {
            if (resource == null) {
                throw new IllegalArgumentException("OMID resource is required");
            }
        }
        this.omidApiVersion = omidApiVersion.trim();
        this.resources = Collections.unmodifiableList(new ArrayList<>(resources));
    }

    /**
     * True when any resource is not browser optional. For example, one optional and one required
     * resource give true, while all-optional resources give false.
     */
    public boolean requiresMeasurement() {
        for (OmVerificationResource resource : resources) {
            if (resource != null && !resource.browserOptional) {
                return true;
            }
        }
        return false;
    }
}
