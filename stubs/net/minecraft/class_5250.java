// Stand-in for Minecraft's MutableText (class_5250): a literal string with its style and the texts appended to it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String content) {
        this.content = content;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) {
            method_27692(formatting);
        }
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    public class_5250 method_54663(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    public class_2583 getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(content);
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    /**
     * Minecraft's Text has no toConsole method. Here it shows click events only, leaving out
     * colour, bold and hover text.
     */
    @Override
    public String toConsole() {
        StringBuilder text = new StringBuilder(content);
        if (style.clickEvent() != null) {
            text.append('(').append(style.clickEvent()).append(')');
        }
        siblings.forEach(sibling -> text.append(sibling.toConsole()));
        return text.toString();
    }
}
