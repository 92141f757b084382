/*
 * Holds the mod's settings as public fields that Gson reads from and writes to a pretty-printed
 * JSON file. load reads that file, or creates it with defaults, and records its path. Each setter
 * validates its input, changes a map through update, and rewrites the whole file at once, so load
 * or writeNew must run before any setter. Readers normalize the dimension they are given, so
 * lookups match the keys that setters store. Player, group and pass names are compared ignoring
 * case.
 */
package dev.ralsato.dimtoggle.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.ralsato.dimtoggle.gameplay.DimensionLocks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings of the mod, stored as {@code dimtoggle.json} in the config folder. Every map is keyed
 * by normalized dimension id.
 */
public final class ModConfig {
    public static final String FILE_NAME = "dimtoggle.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public boolean enableLuckPerms = false;
    public boolean teleportToSpawn = true;
    /**
     * Each entry must pass DimensionLocks.validId, or load fails.
     */
    public List<String> restrictedDimensions = new ArrayList<>();
    public boolean allowOps = true;
    public boolean allowSpectators = false;
    public Map<String, List<String>> allowedUsers = new TreeMap<>();
    public Map<String, List<String>> allowedGroups = new TreeMap<>();
    /**
     * Setters never store 0, because a limit of 0 is removed; AccessPolicy.checkCapacity treats
     * any value of 0 or less as no limit.
     */
    public Map<String, Integer> dimensionLimits = new TreeMap<>();
    public Map<String, Integer> dimensionMinLevel = new TreeMap<>();
    public Map<String, String> dimensionRequiredItem = new TreeMap<>();
    public Map<String, Boolean> dimensionConsumeItem = new TreeMap<>();
    public Map<String, String> dimensionMessages = new TreeMap<>();
    /** Dimension -> player name or UUID -> expiry in milliseconds. */
    public Map<String, Map<String, Long>> passes = new TreeMap<>();

    /** The file this config was loaded from or written to; setters save there. */
    private transient Path file;

    public ModConfig() {
    }

    /**
     * Reads {@code dir/dimtoggle.json}, or writes the defaults there when it does not exist.
     */
    public static ModConfig load(Path dir) throws IOException {
        Path path = dir.resolve(FILE_NAME);
        if (!Files.exists(path)) {
            ModConfig defaults = new ModConfig();
            defaults.writeNew(dir);
            return defaults;
        }
        // Fields missing from the file keep the defaults of the constructor.
        ModConfig config = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), ModConfig.class);
        // Gson returns null for an empty or whitespace-only document.
        if (config == null) {
            throw new IOException("Configuration " + path + " is empty");
        }
        for (String id : config.restrictedDimensions) {
            if (!DimensionLocks.validId(id)) {
                // This propagates out of load, and DimToggleMod.initialize turns it into a
                // start-up failure.
                throw new IllegalArgumentException("Invalid dimension ID in restrictedDimensions: " + id);
            }
        }
        // The path is recorded only after validation, so later saves go back to the same file.
        config.file = path;
        return config;
    }

    /**
     * Writes this config as a new {@code dimtoggle.json} in the folder; an existing file is never
     * replaced.
     */
    public void writeNew(Path dir) throws IOException {
        Files.createDirectories(dir);
        Path path = dir.resolve(FILE_NAME);
        // CREATE_NEW fails when the file exists.
        Files.writeString(path, GSON.toJson(this), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        file = path;
    }

    /**
     * Null when the dimension has no limit.
     */
    public Integer getLimit(String dimension) {
        return dimensionLimits.get(key(dimension));
    }

    public int getMinLevel(String dimension) {
        Integer level = dimensionMinLevel.get(key(dimension));
        // A missing entry reads as 0, which any non-negative experience level meets in
        // AccessPolicy.checkMinLevel.
        return level == null ? 0 : level;
    }

    public String getRequiredItem(String dimension) {
        return dimensionRequiredItem.get(key(dimension));
    }

    public boolean isConsumeItem(String dimension) {
        // A missing or null entry reads as false.
        return Boolean.TRUE.equals(dimensionConsumeItem.get(key(dimension)));
    }

    public String getMessage(String dimension) {
        return dimensionMessages.get(key(dimension));
    }

    /**
     * Whether the player holds a pass, by name ignoring case or by UUID, that ends after now.
     */
    public boolean hasPass(String dimension, String uuid, String name, long now) {
        // A null dimension looks up the empty key, which setters never store because validId
        // rejects an empty id.
        Map<String, Long> granted = passes.get(key(dimension));
        if (granted == null) {
            return false;
        }
        for (Map.Entry<String, Long> entry : granted.entrySet()) {
            String holder = entry.getKey();
            // equalsIgnoreCase(null) is false, so a null name or UUID matches nothing. A null
            // expiry, possible in a hand-edited file, never counts as active.
            if ((holder.equalsIgnoreCase(name) || holder.equalsIgnoreCase(uuid))
                    && entry.getValue() != null && entry.getValue() > now) {
                return true;
            }
        }
        return false;
    }

    public Map<String, Long> getActivePasses(String dimension, long now) {
        // With a case-insensitive key order, holder spellings that differ only in case share a
        // single entry.
        Map<String, Long> active = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Long> granted = passes.get(key(dimension));
        if (granted != null) {
            granted.forEach((player, expiry) -> {
                if (expiry != null && expiry > now) {
                    active.put(player, expiry);
                }
            });
        }
        return active;
    }

    public void setAllowOps(boolean enabled) throws IOException {
        update(() -> allowOps = enabled);
    }

    public void setAllowSpectators(boolean enabled) throws IOException {
        update(() -> allowSpectators = enabled);
    }

    /**
     * Sets the most players a dimension holds; 0 removes the limit.
     */
    public void setLimit(String dimension, int limit) throws IOException {
        String key = checkedKey(dimension);
        checkNotNegative("Player limit", limit);
        // 0 becomes null, and putOrRemove then deletes the entry; for example, setLimit("the_end",
        // 3) stores "minecraft:the_end" -> 3.
        update(() -> putOrRemove(dimensionLimits, key, limit == 0 ? null : limit));
    }

    /**
     * Sets the experience level needed to enter; 0 removes the requirement.
     */
    public void setMinLevel(String dimension, int level) throws IOException {
        String key = checkedKey(dimension);
        checkNotNegative("Minimum level", level);
        update(() -> putOrRemove(dimensionMinLevel, key, level == 0 ? null : level));
    }

    /**
     * Sets the item needed to enter; null clears it.
     */
    public void setRequiredItem(String dimension, String item) throws IOException {
        String key = checkedKey(dimension);
        checkNotBlank("Required item", item);
        // Null passes checkNotBlank and clears the entry; any other item is stored trimmed.
        update(() -> putOrRemove(dimensionRequiredItem, key, item == null ? null : item.trim()));
    }

    public void setConsumeItem(String dimension, boolean consume) throws IOException {
        String key = checkedKey(dimension);
        // false is stored as removal, so the file holds only true entries.
        update(() -> putOrRemove(dimensionConsumeItem, key, consume ? Boolean.TRUE : null));
    }

    /**
     * Sets the notice shown to players kept out; null clears it.
     */
    public void setMessage(String dimension, String message) throws IOException {
        String key = checkedKey(dimension);
        checkNotBlank("Message", message);
        // Unlike the item, the message is stored untrimmed.
        update(() -> putOrRemove(dimensionMessages, key, message));
    }

    /**
     * Returns false, and leaves the file alone, when the player is already listed in any letter
     * case.
     */
    public boolean allowUser(String dimension, String player) throws IOException {
        return addName(allowedUsers, dimension, "Player name", player);
    }

    public boolean disallowUser(String dimension, String player) throws IOException {
        return removeName(allowedUsers, dimension, "Player name", player);
    }

    public boolean allowGroup(String dimension, String group) throws IOException {
        return addName(allowedGroups, dimension, "Group name", group);
    }

    public boolean disallowGroup(String dimension, String group) throws IOException {
        return removeName(allowedGroups, dimension, "Group name", group);
    }

    /**
     * Grants a pass until the expiry time, replacing any pass the player already has.
     */
    public void addPass(String dimension, String player, long expiry) throws IOException {
        String key = checkedKey(dimension);
        String holder = checkedName("Player name", player);
        update(() -> {
            Map<String, Long> granted = passes.computeIfAbsent(key, k -> new TreeMap<>());
            // Any differently cased entry goes first, so "Steve" is replaced rather than kept
            // beside "steve".
            granted.keySet().removeIf(name -> name.equalsIgnoreCase(holder));
            granted.put(holder, expiry);
        });
    }

    /**
     * Removes the player's pass; false when the player has no active pass.
     */
    public boolean revokePass(String dimension, String player) throws IOException {
        String key = checkedKey(dimension);
        String holder = checkedName("Player name", player);
        // The holder is passed as both name and UUID, so either form given by the caller matches.
        // An expired pass counts as none, so this returns false and nothing is removed.
        if (!hasPass(key, holder, holder, System.currentTimeMillis())) {
            return false;
        }
        update(() -> {
            // Not null here, because hasPass just found an active entry under this key.
            Map<String, Long> granted = passes.get(key);
            granted.keySet().removeIf(name -> name.equalsIgnoreCase(holder));
            if (granted.isEmpty()) {
                passes.remove(key);
            }
        });
        return true;
    }

    /**
     * Shared by the user and group setters. The duplicate check comes before update, so an entry
     * that is already present causes no rewrite of the file.
     */
    private boolean addName(Map<String, List<String>> lists, String dimension, String what, String name)
            throws IOException {
        String key = checkedKey(dimension);
        String value = checkedName(what, name);
        List<String> current = lists.get(key);
        if (current != null && containsIgnoreCase(current, value)) {
            return false;
        }
        update(() -> lists.computeIfAbsent(key, k -> new ArrayList<>()).add(value));
        return true;
    }

    private boolean removeName(Map<String, List<String>> lists, String dimension, String what, String name)
            throws IOException {
        String key = checkedKey(dimension);
        String value = checkedName(what, name);
        List<String> current = lists.get(key);
        if (current == null || !containsIgnoreCase(current, value)) {
            return false;
        }
        update(() -> {
            List<String> list = lists.get(key);
            // Removes every case variant of the name. An emptied list takes its key with it, so
            // the file keeps no empty entries.
            list.removeIf(entry -> entry.equalsIgnoreCase(value));
            if (list.isEmpty()) {
                lists.remove(key);
            }
        });
        return true;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String entry : list) {
            if (entry.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** Applies a change and saves it to the file this config came from. */
    private void update(Runnable change) throws IOException {
        // The change is applied first, then the whole config is serialized again and replaces the
        // file's contents.
        change.run();
        Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
    }

    private static <V> void putOrRemove(Map<String, V> map, String key, V value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    private static String key(String dimension) {
        return dimension == null ? "" : DimensionLocks.normalize(dimension);
    }

    private static String checkedKey(String dimension) {
        // The raw text is checked before normalizing, so only lower-case ids pass: "the_end"
        // becomes "minecraft:the_end", while "The_End" or " the_end" is refused.
        if (!DimensionLocks.validId(dimension)) {
            throw new IllegalArgumentException("Invalid dimension ID: " + dimension);
        }
        return DimensionLocks.normalize(dimension);
    }

    private static String checkedName(String what, String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException(what + " must not be empty");
        }
        // Stored trimmed, so " Steve " and "Steve" name the same entry.
        return name.trim();
    }

    private static void checkNotNegative(String what, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(what + " must not be negative: " + value);
        }
    }

    // Null is allowed and means "clear"; blank text is refused.
    private static void checkNotBlank(String what, String text) {
        if (text != null && text.isBlank()) {
            throw new IllegalArgumentException(what + " must not be blank");
        }
    }
}
