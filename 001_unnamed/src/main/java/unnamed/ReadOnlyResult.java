/*
 * Snapshot of a SignerConfig that keeps its config reference and an unmodifiable copy of its
 * entries.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReadOnlyResult {
    public final ApiClient config;
    public final List entries;

    public ReadOnlyResult(SignerConfig signerConfig) {
        this.config = signerConfig.config;
        // Because the list is copied first, later changes to the SignerConfig's list do not show
        // through.
        this.entries = Collections.unmodifiableList(new ArrayList<>(signerConfig.entries));
    }
}
