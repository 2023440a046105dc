/*
 * Stand-in for the outside API type org.bukkit.permissions.PermissionAttachmentInfo, written from the
 * plugin's calls; not the real library.
 */
package org.bukkit.permissions;

/** One permission node in effect for a player, with its value. */
public final class PermissionAttachmentInfo {

    private final String permission;
    private final boolean value;

    /** The node and whether it is granted. */
    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    /** The node. */
    public String getPermission() {
        return permission;
    }

    /** True when granted, false when denied. */
    public boolean getValue() {
        return value;
    }
}
