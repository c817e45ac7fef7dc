// Stand-in for Minecraft's DrawContext (class_332): nothing is rendered; each text drawn is recorded with its position.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public record Drawn(int x, int y, String text) {
    }

    public final List<Drawn> texts = new ArrayList<>();

    /** fill: nothing to record. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawText. */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Drawn(x, y, text));
    }

    /** drawCenteredTextWithShadow. */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.width(text) / 2, y, color, true);
    }

    /** drawCenteredTextWithShadow, for a Text. */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }
}
