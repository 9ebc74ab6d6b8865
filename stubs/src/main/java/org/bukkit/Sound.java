// Stand-in for the Paper server API: a few sounds, each with its key.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND("block.anvil.land"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.fromString(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
