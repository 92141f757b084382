// Stand-in for Forge's PlayerEvent and the login, logout and respawn events.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class PlayerEvent extends Event {
    private final Entity entity;

    public PlayerEvent(Entity entity) {
        this.entity = entity;
    }

    /**
     * Returns a plain Entity, whereas Forge's PlayerEvent gives a Player.
     */
    public Entity getEntity() {
        return entity;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Entity entity) {
            super(entity);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Entity entity) {
            super(entity);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Entity entity) {
            super(entity);
        }
    }
}
