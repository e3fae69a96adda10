/*
 * Holds either an arbitrary value (kind 0, from the no-argument constructor) or a compiled regex
 * (kind 1). toString prints the value, or, for kind 1, the pattern's source string.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PatternHolder implements Serializable {
    public final int kind;
    public Object value;

    public PatternHolder() {
        this.kind = 0;
    }

    /**
     * The regex is compiled at construction, so an invalid pattern throws PatternSyntaxException
     * here.
     */
    public PatternHolder(String regex) {
        this.kind = 1;
        Pattern pattern = Pattern.compile(regex);
        pattern.getClass();
        this.value = pattern;
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return String.valueOf(value);
            default:
                String patternString = ((Pattern) value).toString();
                patternString.getClass();
                return patternString;
        }
    }
}
