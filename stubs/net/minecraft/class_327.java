// Stand-in for Minecraft's TextRenderer (class_327): measures text at a fixed 6 pixels a character.
package net.minecraft;

public final class class_327 {
    public int width(String text) {
        return text.length() * 6;
    }
}
