/*
 * Immutable result of a diagnostic run: config version, app and token validity, and check entries.
 */
package com.telrolin.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WbtDiagnosticResult {
    public final String configVersion;
    public final boolean appValid;
    public final boolean tokenValid;
    public final List<String> checks;

    public WbtDiagnosticResult(
            String configVersion,
            boolean appValid,
            boolean tokenValid,
            List<String> checks
    ) {
        this.configVersion = configVersion == null ? "" : configVersion;
        this.appValid = appValid;
        this.tokenValid = tokenValid;
        // The caller's list is copied and then wrapped, so later edits to it do not show here;
        // null becomes an empty list.
        this.checks = checks == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(checks));
    }
}
