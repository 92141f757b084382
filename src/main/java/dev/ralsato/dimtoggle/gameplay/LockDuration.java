/*
 * Turns a duration text of one whole number and one unit letter into an absolute deadline in
 * milliseconds. deadline validates the form, scales the number by its unit and adds it to the
 * given time, and throws IllegalArgumentException with a usage hint on any bad or oversized input.
 */
package dev.ralsato.dimtoggle.gameplay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses durations such as {@code 30s}, {@code 10m}, {@code 2h} and {@code 1d}.
 */
public final class LockDuration {
    /**
     * One unit only, in lower case, so "1h30m" and "10M" are refused.
     */
    private static final Pattern FORM = Pattern.compile("([0-9]+)([smhd])");
    private static final String HINT =
            "use a positive whole number followed by s, m, h or d, such as 30s, 10m, 2h or 1d";

    private LockDuration() {
    }

    /**
     * Returns now plus the duration, in milliseconds.
     */
    public static long deadline(String duration, long now) {
        Matcher matcher = duration == null ? null : FORM.matcher(duration);
        if (matcher == null || !matcher.matches()) {
            throw invalid(duration);
        }
        // The default can only be "d", since the pattern admits no other letter.
        long unit = switch (matcher.group(2)) {
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            default -> 86_400_000L;
        };
        try {
            // More digits than a long can hold throws NumberFormatException, which is reported as
            // too long.
            long amount = Long.parseLong(matcher.group(1));
            if (amount <= 0) {
                // "0m" is rejected here. This exception is not a NumberFormatException, so it
                // passes the catch below unchanged.
                throw invalid(duration);
            }
            // For example, "10m" at now = 1000 gives 1000 + 600000 = 601000. An overflow in either
            // step throws ArithmeticException.
            return Math.addExact(now, Math.multiplyExact(amount, unit));
        } catch (NumberFormatException | ArithmeticException exception) {
            throw new IllegalArgumentException("Duration '" + duration + "' is too long; " + HINT);
        }
    }

    private static IllegalArgumentException invalid(String duration) {
        return new IllegalArgumentException("Invalid duration '" + duration + "'; " + HINT);
    }
}
