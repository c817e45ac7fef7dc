// Stand-in for Minecraft's ClientPlayerEntity (class_746): its messages and sounds are printed on the console.
package net.minecraft;

import java.util.Locale;

public class class_746 {
    private final class_310 client;

    public class_746(class_310 client) {
        this.client = client;
    }

    /** sendMessage: to chat, or to the action bar above the hotbar. */
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            client.out.println("[action bar] " + message.toConsole());
        } else {
            client.chat(message);
        }
    }

    /** playSound. */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        // Minecraft plays it; this only prints.
        client.out.println(String.format(Locale.US, "[sound] %s (volume %.2f, pitch %.2f)", sound.id(), volume, pitch));
    }
}
