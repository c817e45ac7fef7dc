// Stand-in for Minecraft's ClickableWidget (class_339): a box on a screen with a message.
package net.minecraft;

public abstract class class_339 {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getY. */
    public int method_46427() {
        return y;
    }

    /** getHeight. */
    public int method_25364() {
        return height;
    }

    public class_2561 getMessage() {
        return message;
    }

    public void render(class_332 context) {
        // Unlike Minecraft's, render takes no mouse or delta arguments and only fills a box.
        context.method_25294(x, y, x + width, y + height, 0xFF202020);
    }
}
