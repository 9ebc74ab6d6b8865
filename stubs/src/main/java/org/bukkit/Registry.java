// Stand-in for the Paper server API: game values by key.
package org.bukkit;

import java.util.Arrays;

public interface Registry<T> {
    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values())
        .filter(sound -> sound.getKey().equals(key))
        .findFirst()
        .orElse(null);

    T get(NamespacedKey key);
}
