// Stand-in for Minecraft's MinecraftClient (class_310): the client's state, its task queue and its tick; output goes to the console.
package net.minecraft;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final int WINDOW_WIDTH = 854;
    private static final int WINDOW_HEIGHT = 480;

    private static class_310 instance;

    public volatile class_746 field_1724;
    public volatile class_437 field_1755;
    public volatile class_638 field_1687;
    public final class_327 field_1772 = new class_327();
    public final PrintStream out;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(PrintStream out) {
        this.out = out;
        instance = this;
    }

    /** getInstance. */
    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, WINDOW_WIDTH, WINDOW_HEIGHT);
            out.println("[screen] opened " + screen.getTitle().getString());
        } else {
            out.println("[screen] closed");
        }
    }

    /** Queues the task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick on the client thread: the tasks queued before it began, then END_CLIENT_TICK. */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            runSafely(tasks.poll());
        }
        runSafely(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this));
    }

    private void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException error) {
            out.println("[client] task failed: " + error);
        }
    }

    public void chat(class_2561 message) {
        out.println("[chat] " + message.toConsole());
    }
}
