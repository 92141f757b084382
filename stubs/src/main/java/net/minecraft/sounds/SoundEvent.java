// Stand-in for Minecraft's SoundEvent: a sound, as a plain value.
package net.minecraft.sounds;

public record SoundEvent(String id) {
}
