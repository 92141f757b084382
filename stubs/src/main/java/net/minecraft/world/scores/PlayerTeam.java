// Stand-in for Minecraft's scoreboard PlayerTeam: its name.
package net.minecraft.world.scores;

public record PlayerTeam(String name) {
    public String getName() {
        return name;
    }

    public String m_5758_() {
        return name;
    }
}
