// Stand-in launcher: does the game's part for the mod, with a person playing the client from the console.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_9779;

/**
 * Reads fabric.mod.json from the classpath, calls every main entrypoint, then every client one, and runs the
 * client: a client thread ticking every 50 ms, while each console line runs on it in turn.
 * Lines: /command, join, leave, key P, wait N, hud, screen, click LABEL, type N [TEXT], esc, quit.
 */
public final class Launcher {
    private static final String LINES = "/command, join, leave, key P, wait N, hud, screen, click LABEL, type N [TEXT], esc, quit";

    private final class_310 client;
    private final ScheduledExecutorService clientThread;
    private final FabricClientCommandSource commandSource;
    private CommandDispatcher<FabricClientCommandSource> dispatcher;
    private class_634 connection;

    private Launcher(PrintStream out) throws Exception {
        client = new class_310(out);
        commandSource = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.chat(message);
            }

            @Override
            public class_310 getClient() {
                return client;
            }
        };
        callEntrypoints();
        clientThread = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "Client thread"));
        clientThread.scheduleAtFixedRate(client::tick, 0L, 50L, TimeUnit.MILLISECONDS);
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = start(System.out);
        System.out.println("[launcher] ready; lines: " + LINES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && launcher.run(line)) {
            // each line runs in turn
        }
        launcher.stop();
        System.exit(0);
    }

    public static Launcher start(PrintStream out) throws Exception {
        return new Launcher(out);
    }

    private void callEntrypoints() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL descriptor : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        for (String kind : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) {
                    continue;
                }
                // Each entrypoint must be a plain class name here; Fabric Loader also accepts an
                // object naming a value and a language adapter, which getAsString does not read.
                for (JsonElement className : entrypoints.getAsJsonArray(kind)) {
                    Object entrypoint = Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) {
                        ((ModInitializer) entrypoint).onInitialize();
                    } else {
                        ((ClientModInitializer) entrypoint).onInitializeClient();
                    }
                }
            }
        }
    }

    /** Runs one console line; false once the line says to quit. */
    public boolean run(String line) throws InterruptedException {
        String trimmed = line.trim();
        if (trimmed.equals("quit")) {
            return false;
        }
        if (trimmed.startsWith("wait ")) {
            Thread.sleep((long) (Double.parseDouble(trimmed.substring(5).trim()) * 1000));
            return true;
        }
        try {
            CompletableFuture.runAsync(() -> handle(trimmed), client::execute).join();
            // the tasks that the line queued run before the next line
            CompletableFuture.runAsync(() -> { }, client::execute).join();
        } catch (CompletionException error) {
            client.out.println("[launcher] " + trimmed + " failed: " + error.getCause());
        }
        return true;
    }

    public void stop() {
        clientThread.shutdownNow();
    }

    private void handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join();
            case "leave" -> leave();
            case "key" -> key(rest);
            case "hud" -> hud();
            case "screen" -> screen();
            case "click" -> click(rest);
            case "type" -> type(rest);
            case "esc" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25419();
                }
            }
            default -> client.out.println("[launcher] unknown line; lines: " + LINES);
        }
    }

    private void command(String command) {
        if (dispatcher == null) {
            client.out.println("[launcher] not in a world: join first");
        } else if (!dispatcher.hasCommand(command.split(" ", 2)[0])) {
            // A command that no client command starts with is only printed here, not sent to a
            // server as the game does.
            client.out.println("[server] /" + command);
        } else {
            try {
                dispatcher.execute(command, commandSource);
            } catch (CommandSyntaxException error) {
                client.chat(class_2561.method_43470(error.getMessage()).method_27692(class_124.field_1061));
            }
        }
    }

    private void join() {
        if (connection != null) {
            client.out.println("[launcher] already joined");
            return;
        }
        connection = new class_634();
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client);
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
        client.out.println("[launcher] joined a server");
        // The packet sender handed to join listeners has no methods, unlike Fabric API's, which
        // sends packets to the server.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
        }, client);
    }

    private void leave() {
        if (connection == null) {
            client.out.println("[launcher] not joined");
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
        if (client.field_1755 != null) {
            client.method_1507(null);
        }
        connection = null;
        dispatcher = null;
        client.field_1687 = null;
        client.field_1724 = null;
        client.out.println("[launcher] left the server");
    }

    /** A key goes to the key bindings while no screen is open, as in the game. */
    private void key(String name) {
        if (name.isEmpty() || client.field_1755 != null) {
            return;
        }
        int code = Character.toUpperCase(name.charAt(0));
        for (class_304 binding : KeyBindingHelper.registered()) {
            if (binding.code == code) {
                binding.press();
            }
        }
    }

    private void hud() {
        class_332 context = new class_332();
        class_9779 tickCounter = new class_9779();
        // HUD elements are drawn once, into a fresh context, only when the hud line asks, not on
        // every frame as in the game.
        HudElementRegistry.render(context, tickCounter);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
        printTexts("[hud]", context);
    }

    private void screen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            client.out.println("[screen] none open");
            return;
        }
        class_332 context = new class_332();
        // The screen is rendered once with the mouse at 0,0 and a delta of 0, not each frame with
        // the real cursor.
        screen.method_25394(context, 0, 0, 0f);
        printTexts("[screen]", context);
        for (class_339 child : screen.children()) {
            if (child instanceof class_4185) {
                client.out.println("[screen] button [" + child.getMessage().getString() + "]");
            }
        }
        List<class_342> fields = fields(screen);
        for (int i = 0; i < fields.size(); i++) {
            class_342 field = fields.get(i);
            String shown = field.method_1882().isEmpty() && field.getPlaceholder() != null
                    ? "(" + field.getPlaceholder().getString() + ")"
                    : field.method_1882();
            client.out.println("[screen] field " + (i + 1) + ": " + shown);
        }
    }

    private void click(String label) {
        if (client.field_1755 != null) {
            for (class_339 child : client.field_1755.children()) {
                if (child instanceof class_4185 button && button.getMessage().getString().startsWith(label)) {
                    // The press goes to the first button whose label starts with the text, with no
                    // mouse position, unlike a click in the game.
                    button.press();
                    return;
                }
            }
        }
        client.out.println("[launcher] no button starting with '" + label + "'");
    }

    private void type(String numberAndText) {
        String[] parts = numberAndText.split(" ", 2);
        List<class_342> fields = client.field_1755 == null ? List.of() : fields(client.field_1755);
        int index;
        try {
            index = Integer.parseInt(parts[0]) - 1;
        } catch (NumberFormatException notANumber) {
            index = -1;
        }
        if (index < 0 || index >= fields.size()) {
            client.out.println("[launcher] no field " + parts[0]);
            return;
        }
        // The field gets the text in one call rather than through key and character events as in
        // the game.
        fields.get(index).method_1852(parts.length > 1 ? parts[1] : "");
    }

    private static List<class_342> fields(class_437 screen) {
        return screen.children().stream()
                .filter(class_342.class::isInstance)
                .map(class_342.class::cast)
                .toList();
    }

    /** Prints each text drawn, top to bottom, with its position. */
    private void printTexts(String prefix, class_332 context) {
        context.texts.stream()
                .sorted(Comparator.comparingInt(class_332.Drawn::y).thenComparingInt(class_332.Drawn::x))
                .forEach(text -> client.out.println(prefix + " (" + text.x() + ", " + text.y() + ") " + text.text()));
    }
}
