/*
 * Stand-in for the outside API type org.bukkit.Sound, written from the plugin's calls; not the real library.
 */
package org.bukkit;

import net.kyori.adventure.key.Key;

/** Named game sounds; each is an adventure sound type with its key. */
public enum Sound implements net.kyori.adventure.sound.Sound.Type {
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no");

    private final Key key;

    Sound(String path) {
        this.key = Key.key(Key.MINECRAFT_NAMESPACE, path);
    }

    @Override
    public Key key() { return key; }
}
