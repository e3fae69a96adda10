/*
 * Pairs a compiled regex with a minimum and a maximum value; the one-argument constructor uses 0
 * and Long.MAX_VALUE, the widest range.
 */
package unnamed;

import java.util.regex.Pattern;

public final class PatternRule {
    public final Pattern pattern;
    public final long minValue;
    public final long maxValue;

    public PatternRule(String regex, long min, long max) {
        this.pattern = Pattern.compile(regex);
        this.minValue = min;
        this.maxValue = max;
    }

    public PatternRule(String regex) {
        this.pattern = Pattern.compile(regex);
        this.minValue = 0;
        this.maxValue = Long.MAX_VALUE;
    }
}
