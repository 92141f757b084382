// Stand-in for Minecraft's Util: the nil UUID that marks a message sent by the server itself.
package net.minecraft;

import java.util.UUID;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static final UUID f_137441_ = NIL_UUID;

    private Util() {
    }
}
