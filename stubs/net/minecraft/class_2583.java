// Stand-in for Minecraft's Style (class_2583): colour, bold, underline, click and hover event of a text.
package net.minecraft;

public record class_2583(Integer color, Boolean bold, Boolean underline, class_2558 clickEvent, class_2568 hoverEvent) {
    public static final class_2583 EMPTY = new class_2583(null, null, null, null, null);

    public class_2583 method_10977(class_124 formatting) {
        return withColor(formatting.color);
    }

    public class_2583 withColor(Integer rgb) {
        return new class_2583(rgb, bold, underline, clickEvent, hoverEvent);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    /** Applies a formatting code: a colour, or bold. */
    public class_2583 withFormatting(class_124 formatting) {
        // Any non-colour code means bold here; Minecraft applies each code's own effect.
        return formatting.color == null ? method_10982(true) : method_10977(formatting);
    }
}
