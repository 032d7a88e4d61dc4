// Stand-in for Bukkit's Listener, which the plug-in implements.
package org.bukkit.event;

public interface Listener {
}
