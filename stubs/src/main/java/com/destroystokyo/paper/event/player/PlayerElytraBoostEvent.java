// Stand-in for the Paper server API: a player boosting an elytra flight with a firework rocket.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's event, this stub implements no Cancellable and lacks getItemStack.
 */
public class PlayerElytraBoostEvent extends PlayerEvent {
    private final Firework firework;
    private boolean cancelled;
    private boolean shouldConsume = true;

    public PlayerElytraBoostEvent(Player player, Firework firework) {
        super(player);
        this.firework = firework;
    }

    public Firework getFirework() {
        return firework;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean shouldConsume() {
        return shouldConsume;
    }

    public void setShouldConsume(boolean shouldConsume) {
        this.shouldConsume = shouldConsume;
    }
}
