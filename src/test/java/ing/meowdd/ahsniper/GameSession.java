package ing.meowdd.ahsniper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.Launcher;

/** The mod as the stand-in launcher runs it, in a game folder of the test's; what the client prints is collected. */
final class GameSession {
    /** Nothing listens here: the scanner's polls fail at once. */
    static final String NO_API = "http://127.0.0.1:9";

    final Path configFile;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Launcher launcher;

    /**
     * The properties are set before the launcher starts so that the mod it starts sees this folder
     * and API. They are JVM-wide, so the last session created decides for every test in the run.
     */
    GameSession(Path gameDir, String hypixelApi) throws Exception {
        System.setProperty("game.dir", gameDir.toString());
        System.setProperty("ahsniper.hypixelApi", hypixelApi);
        configFile = gameDir.resolve("config/ahsniper.json");
        launcher = Launcher.start(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    static GameSession withConfig(Path gameDir, String hypixelApi, String configJson) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/ahsniper.json"), configJson);
        return new GameSession(gameDir, hypixelApi);
    }

    /** Runs the console lines and returns what was printed since the last call. */
    String run(String... lines) throws InterruptedException {
        for (String line : lines) {
            launcher.run(line);
        }
        return take();
    }

    /** Waits up to ten seconds for the text to be printed; returns all printed since the last call. */
    String await(String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        await(() -> seen.append(take()).toString().contains(text));
        return seen.toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Returns quietly after ten seconds without throwing; the caller's assertions then report
        // the failure.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    String config() throws Exception {
        return Files.readString(configFile);
    }

    private String take() {
        // The scanner's alerts can print from another thread. Holding the stream's lock keeps the
        // read and the reset together, so text printed between them is not lost.
        synchronized (printed) {
            String text = printed.toString(StandardCharsets.UTF_8);
            printed.reset();
            return text;
        }
    }
}
