// Stand-in for Minecraft's TextFieldWidget (class_342): a text with a maximum length and a placeholder shown while empty.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setText: cut to the maximum length. */
    public void method_1852(String text) {
        // Minecraft also applies a text predicate and change listener.
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** setMaxLength. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    /** getText. */
    public String method_1882() {
        return text;
    }

    /** setPlaceholder. */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public class_2561 getPlaceholder() {
        return placeholder;
    }
}
