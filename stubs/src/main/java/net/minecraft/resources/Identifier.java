// Stand-in for Minecraft's Identifier: a namespaced id such as minecraft:the_nether; a bare path
// means the minecraft namespace.
package net.minecraft.resources;

import java.util.regex.Pattern;

public class Identifier {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private final String namespace;
    private final String path;

    protected Identifier(String id) {
        int colon = id.indexOf(':');
        // A leading colon leaves an empty namespace, which the pattern rejects; Minecraft reads
        // ":stone" as minecraft:stone.
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = colon < 0 ? id : id.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid id: " + id);
        }
    }

    public static Identifier parse(String id) {
        return new Identifier(id);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
