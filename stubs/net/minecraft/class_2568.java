// Stand-in for Minecraft's HoverEvent (class_2568): the text shown when the mouse rests on a chat text.
package net.minecraft;

public interface class_2568 {
    /** ShowText. */
    record class_10613(class_2561 value) implements class_2568 {
    }
}
