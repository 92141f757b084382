/*
 * Keeps the lock state of one world's dimensions in a sorted map that mirrors a JSON file of id to
 * expiry millis, where 0 means the lock never ends. loadOrInitialize builds the instance from the
 * file, or seeds it from the restricted list when the file is missing. lock, unlock and expire
 * change the map and save it right away. isLocked and describe treat an expiry at or before now as
 * ended even before expire removes it. normalize and validId are the id rules that ModConfig and
 * AccessPolicy also use.
 */
package dev.ralsato.dimtoggle.gameplay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Lock state of the dimensions of one world, kept in a JSON file mapping each locked dimension
 * to the time in milliseconds its lock ends, where 0 means the lock never ends.
 */
public final class DimensionLocks {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic Map<String, Long> type, which a plain class literal would
     * lose, so Gson reads the values as Long.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Long>>() { }.getType();
    /**
     * The optional namespace may not contain '/', while the path may. Both are lower case only:
     * "minecraft:the_end" and "mymod:caves/deep" pass, but "The_End" fails.
     */
    private static final Pattern ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+");

    private final Path file;
    /**
     * A TreeMap keeps ids sorted, so the file and the list text come out in alphabetical order.
     */
    private final TreeMap<String, Long> locks;

    private DimensionLocks(Path file, TreeMap<String, Long> locks) {
        this.file = file;
        this.locks = locks;
    }

    /**
     * Trims and lower-cases an id and gives a bare path the "minecraft:" namespace.
     */
    public static String normalize(String id) {
        if (id == null) {
            return null;
        }
        String trimmed = id.trim().toLowerCase(Locale.ROOT);
        // For example, "  The_End " becomes "minecraft:the_end", while an id that already has a
        // colon keeps its namespace.
        return trimmed.indexOf(':') < 0 ? "minecraft:" + trimmed : trimmed;
    }

    /**
     * Whether the text is a resource id, {@code namespace:path} or a bare path.
     */
    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    public static DimensionLocks loadOrInitialize(Path file, List<String> restricted) throws IOException {
        TreeMap<String, Long> locks = new TreeMap<>();
        // An existing file wins, and the restricted list only seeds a new one.
        if (Files.exists(file)) {
            Map<String, Long> raw;
            try {
                raw = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), MAP_TYPE);
            } catch (JsonParseException exception) {
                throw new IOException("Malformed lock file " + file + ": " + exception.getMessage(), exception);
            }
            if (raw == null) {
                throw new IOException("Lock file " + file + " is empty");
            }
            // Keys are normalized on read, so hand-written ids match later lookups; two spellings
            // of one id collapse into a single entry, with the last one read kept.
            raw.forEach((id, expiry) -> locks.put(normalize(id), expiry));
            return new DimensionLocks(file, locks);
        }
        // A new world starts with the configured restricted dimensions locked for good.
        for (String id : restricted) {
            locks.put(normalize(id), 0L);
        }
        DimensionLocks created = new DimensionLocks(file, locks);
        // Saving at once creates the file, so the restricted list is not applied again on the next
        // load.
        created.save();
        return created;
    }

    public boolean isLocked(String dimension, long now) {
        Long expiry = locks.get(normalize(dimension));
        // With expiry 5000 and now 5000 the dimension counts as unlocked, which matches the <=
        // test in expire.
        return expiry != null && (expiry == 0L || expiry > now);
    }

    /**
     * Locks a dimension until the given time, or for good when the expiry is 0.
     */
    public void lock(String dimension, long expiry) throws IOException {
        if (!validId(dimension)) {
            throw new IllegalArgumentException("Invalid dimension ID: " + dimension);
        }
        // Locking again replaces any earlier expiry.
        locks.put(normalize(dimension), expiry);
        save();
    }

    /**
     * Removes the lock of a dimension; false when it had none.
     */
    public boolean unlock(String dimension) throws IOException {
        // Not validated, so an id that was never locked just returns false.
        if (locks.remove(normalize(dimension)) == null) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Removes the timed locks that have ended by now and returns their dimensions.
     */
    public List<String> expire(long now) throws IOException {
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, Long> entry : locks.entrySet()) {
            // Ended ids are gathered first and removed after the loop, because removing inside the
            // loop would break the iteration.
            if (entry.getValue() != 0L && entry.getValue() <= now) {
                expired.add(entry.getKey());
            }
        }
        // The file is written only when something was removed.
        if (!expired.isEmpty()) {
            locks.keySet().removeAll(expired);
            save();
        }
        return expired;
    }

    public Map<String, Long> snapshot() {
        // A copy, so changes made by callers do not reach the stored locks.
        return new TreeMap<>(locks);
    }

    /**
     * The text of {@code /dimtoggle list}: one line per active lock.
     */
    public String describe(long now) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Long> entry : locks.entrySet()) {
            long expiry = entry.getValue();
            // Skips locks that have ended but that expire has not yet removed.
            if (expiry != 0L && expiry <= now) {
                continue;
            }
            text.append("\n - ").append(entry.getKey()).append(": ")
                    .append(expiry == 0L ? "permanent" : timeLeft(expiry - now) + " left");
        }
        return text.length() == 0 ? "No dimensions are locked." : "Locked dimensions:" + text;
    }

    // Rounded up, so a lock with 400 ms to go still shows "1s".
    private static String timeLeft(long millis) {
        long seconds = (millis + 999) / 1000;
        // For example, 90061000 ms is 90061 s, which gives "1d 1h 1m 1s". Leading zero units are
        // left out, but once one unit is printed the rest follow, so 3605 s gives "1h 0m 5s".
        long[] amounts = {seconds / 86_400, seconds / 3_600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (out.length() > 0 || amounts[i] > 0 || i == amounts.length - 1) {
                out.append(out.length() > 0 ? " " : "").append(amounts[i]).append(units[i]);
            }
        }
        return out.toString();
    }

    private void save() throws IOException {
        // toAbsolutePath gives a bare file name a parent folder to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, GSON.toJson(locks, MAP_TYPE), StandardCharsets.UTF_8);
    }
}
