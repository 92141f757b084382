/*
 * Boots the server once per call and records its exit status and all of its output. run turns the
 * step list into a Reader, so the server consumes the steps as console input. When the steps run
 * out the reader reports end of input, and the server's run returns. The assertion methods return
 * this, so checks can be chained on a single result.
 */
package dev.ralsato.dimtoggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.DedicatedServer;

/** Boots the stand-in server under a loader, types console lines and keeps what it printed. */
public record ServerConsole(int status, String output) {

    /** Each step is a console line, or a Runnable run when the server reads the line after it. */
    public static ServerConsole run(String loader, Path gameDir, Object... steps) {
        // Collects everything the server prints. The PrintStream over it flushes automatically and
        // is UTF-8 encoded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Hands out one step per read call, keeping its position in next between calls.
        Reader input = new Reader() {
            private int next;

            @Override
            public int read(char[] buffer, int offset, int length) {
                // A Runnable runs only when the server asks for input after the preceding line.
                // Several Runnables in a row all run before the next line is returned.
                while (next < steps.length && steps[next] instanceof Runnable step) {
                    next++;
                    step.run();
                }
                // Returning -1 signals end of input once every step has been used.
                if (next >= steps.length) {
                    return -1;
                }
                // Each step becomes a line through its toString, followed by a newline.
                String line = steps[next++] + "\n";
                line.getChars(0, line.length(), buffer, offset);
                return line.length();
            }

            @Override
            public void close() {
            }
        };
        try {
            // The status is whatever DedicatedServer.run returns. The tests treat 0 as a clean
            // stop and 1 as a failed start.
            int status = DedicatedServer.run(loader, gameDir, input, new PrintStream(bytes, true, StandardCharsets.UTF_8));
            return new ServerConsole(status, bytes.toString(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Each text only has to appear somewhere in the output, in any order.
     */
    public ServerConsole printed(String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), () -> "expected '" + text + "' in:\n" + output);
        }
        return this;
    }

    public ServerConsole notPrinted(String... texts) {
        for (String text : texts) {
            assertFalse(output.contains(text), () -> "did not expect '" + text + "' in:\n" + output);
        }
        return this;
    }

    /**
     * A limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts
     * non-overlapping matches. For example, "ab ab" split on "ab" gives "", " " and "", which
     * counts 2.
     */
    public ServerConsole printedTimes(int times, String text) {
        assertEquals(times, output.split(java.util.regex.Pattern.quote(text), -1).length - 1, () -> text + " in:\n" + output);
        return this;
    }
}
