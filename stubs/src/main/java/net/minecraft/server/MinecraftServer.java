// Stand-in (stubs/) for the game server: a console program, run in the game folder, that ticks by
// itself 20 times a second and reads console lines (README.md lists them). At start the stand-in
// loader loads the mods and the mods' commands are registered.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;

/**
 * Runs the game as a console loop; join, join-silent, leave and as lines add, remove or act for
 * players, and op and stop are handled here before the command dispatcher sees them, not as the
 * game's commands.
 */
public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private int tickCount;

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) server.console(line);
                }
            } catch (IOException e) {
                System.out.println("error: " + e);
            }
            server.console("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.thread.join();
    }

    /** Loads the mods, builds the commands and starts the server thread. */
    public static MinecraftServer start() throws Exception {
        FabricLoader.getInstance().loadMods();
        MinecraftServer server = new MinecraftServer();
        CommandRegistrationCallback.EVENT.forEach(callback -> callback.register(server.dispatcher,
                server.overworld.registryAccess(), Commands.CommandSelection.DEDICATED));
        server.thread.start();
        System.out.println("Server started in " + FabricLoader.getInstance().getGameDir());
        return server;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Runs the task on the server thread, after the current tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Queues a console line for the server thread. */
    public void console(String line) {
        execute(() -> runConsoleLine(line.trim()));
    }

    /** Prints what one receiver got on one line, without formatting codes. */
    public static void print(String receiver, Component message) {
        String text = message.getString().replaceAll("§.", "").strip().replaceAll("\\s*\n\\s*", " | ");
        System.out.println("[" + receiver + "] " + text);
    }

    private void run() {
        long nextTick = System.nanoTime();
        while (running) {
            tickCount++;
            runTask(() -> ServerTickEvents.END_SERVER_TICK.forEach(listener -> listener.onEndTick(this)));
            for (Runnable task; (task = tasks.poll()) != null; ) runTask(task);
            nextTick += 50_000_000L;
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
        System.out.println("Server stopped");
    }

    /**
     * A failing tick listener or task only prints its error here, and the loop goes on; in the
     * game, a failure during a tick stops the server with a crash report.
     */
    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
    }

    private void runConsoleLine(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> playerList.connect(words[1], Arrays.asList(words).subList(2, words.length), true);
            case "join-silent" -> playerList.connect(words[1], List.of(), false);
            case "leave" -> playerList.remove(online(words[1]));
            case "op" -> {
                playerList.getOps().add(words[1]);
                System.out.println("Made " + words[1] + " a server operator");
            }
            case "as" -> {
                String name = online(words[1]).getName().getString();
                PermissionSet permissions = playerList.getOps().isOp(name) ? PermissionSet.ALL : PermissionSet.NONE;
                runCommand(line.split("\\s+", 3)[2], new CommandSourceStack(this, name, permissions));
            }
            // This only ends the tick loop, whereas the game's stop command also saves the worlds
            // and disconnects the players.
            case "stop" -> running = false;
            default -> runCommand(line, new CommandSourceStack(this, "console", PermissionSet.ALL));
        }
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = playerList.getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void runCommand(String command, CommandSourceStack source) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
