package me.server.antifreecam;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A stand-in server started as the README starts it (the loader finds the mod's fabric.mod.json on
 * the class path) and driven with console lines. The shared one runs in this JVM, in the tests'
 * working folder, with short check delays; the others run as processes in folders of their own.
 */
class TestServer implements AutoCloseable {
    private static TestServer shared;

    final List<String> lines = new CopyOnWriteArrayList<>();
    MinecraftServer server;
    private Consumer<String> input;
    private Process process;

    static synchronized TestServer shared() throws Exception {
        if (shared == null) {
            Path dir = Path.of("").toAbsolutePath();
            for (String old : List.of("config", "logs", "usercache.json")) delete(dir.resolve(old));
            writeConfig(dir, "{\"checkDelayTicks\": 10, \"responseTimeoutTicks\": 2}");
            TestServer run = new TestServer();
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    run.lines.add(line);
                    super.println(line);
                }
            });
            run.server = MinecraftServer.start();
            run.input = run.server::console;
            shared = run;
        }
        return shared;
    }

    /** Runs a class of the stand-in (the server when none is named) as a process in dir. */
    static TestServer process(Path dir, String... mainAndArgs) throws IOException {
        TestServer run = new TestServer();
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(mainAndArgs.length > 0 ? List.of(mainAndArgs) : List.of("net.minecraft.server.MinecraftServer"));
        run.process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        PrintWriter stdin = new PrintWriter(run.process.getOutputStream(), true);
        run.input = stdin::println;
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(run.process.getInputStream()))
                .lines().forEach(run.lines::add));
        reader.setDaemon(true);
        reader.start();
        return run;
    }

    /** An empty game folder under the working folder, with config/antifreecam.json when config is given. */
    static Path folder(String name, String config) throws IOException {
        Path dir = Path.of(name).toAbsolutePath();
        delete(dir);
        Files.createDirectories(dir);
        if (config != null) writeConfig(dir, config);
        return dir;
    }

    void send(String... consoleLines) {
        for (String line : consoleLines) input.accept(line);
    }

    /** The first line that contains text, waiting up to 15 seconds for it. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String line : lines) if (line.contains(text)) return line;
            Thread.sleep(50);
        }
        return fail("No line with '" + text + "' in " + lines);
    }

    long count(String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    <T> T onServer(Supplier<T> task) throws Exception {
        return CompletableFuture.supplyAsync(task, server::execute).get(10, TimeUnit.SECONDS);
    }

    /** Waits until the tasks queued so far, and those they queue, have run on the server thread. */
    void flush() throws Exception {
        onServer(() -> null);
        onServer(() -> null);
    }

    ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    private static void writeConfig(Path dir, String json) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/antifreecam.json"), json);
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }
}
