package stubs;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for ART's hidden-API bypass (org.lsposed HiddenApiBypass works only on ART and throws
 * in its static initializer on the JVM): answers as ART does when nothing is restricted, recording
 * the exempted signature prefixes. Enabled through robolectric.properties (shadows, instrumentedPackages).
 */
@Implements(HiddenApiBypass.class)
public class ShadowHiddenApiBypass {
    public static final Set<String> EXEMPTIONS = Collections.synchronizedSet(new LinkedHashSet<>());

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean addHiddenApiExemptions(String... signaturePrefixes) {
        Collections.addAll(EXEMPTIONS, signaturePrefixes);
        return true;
    }
}
