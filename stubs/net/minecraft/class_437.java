// Stand-in for Minecraft's Screen (class_437): a titled screen with its widgets, sized and filled when the client opens it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** What the client does when it opens the screen: size and text renderer set, children cleared, init called. */
    public final void init(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        children.clear();
        method_25426();
    }

    /** init. */
    protected void method_25426() {
    }

    /** close. */
    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    /** render: draws the children. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        children.forEach(child -> child.render(context));
    }

    /** addDrawableChild. */
    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public List<class_339> children() {
        return children;
    }

    public class_2561 getTitle() {
        return field_22785;
    }
}
