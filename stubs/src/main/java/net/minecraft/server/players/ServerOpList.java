// Stand-in (stubs/) for the game server: the names of its operators, kept while it runs.
package net.minecraft.server.players;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServerOpList {
    private final Set<String> names = new CopyOnWriteArraySet<>();

    public String[] getUserList() {
        return names.toArray(String[]::new);
    }

    public void add(String name) {
        names.add(name);
    }

    public boolean isOp(String name) {
        return names.contains(name);
    }
}
