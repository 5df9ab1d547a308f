// Stand-in (stubs/) for the game server: what a command source may do. The console and ops hold
// every permission, other players none.
package net.minecraft.server.permissions;

public enum PermissionSet {
    ALL, NONE;

    public boolean hasPermission(String permission) {
        return this == ALL;
    }
}
