// Stand-in for the Paper server API: what can shoot a projectile.
package org.bukkit.projectiles;

/**
 * Paper declares launchProjectile methods here; this stub is empty.
 */
public interface ProjectileSource {
}
