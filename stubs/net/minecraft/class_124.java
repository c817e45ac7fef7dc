// Stand-in for Minecraft's Formatting (class_124): the chat colours and the bold code that the mod uses.
package net.minecraft;

public enum class_124 {
    field_1054(0xFFFF55), // YELLOW
    field_1060(0x55FF55), // GREEN
    field_1061(0xFF5555), // RED
    field_1063(0x555555), // DARK_GRAY
    field_1065(0xFFAA00), // GOLD
    field_1067(null), // BOLD
    field_1075(0x55FFFF), // AQUA
    field_1080(0xAAAAAA); // GRAY

    /** The colour as RGB, null for a formatting code that is not a colour. */
    public final Integer color;

    class_124(Integer color) {
        this.color = color;
    }
}
