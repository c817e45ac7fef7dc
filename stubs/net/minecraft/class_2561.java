// Stand-in for Minecraft's Text (class_2561).
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** The plain string of this text and all it appends. */
    String getString();

    /** The string as the console shows it: each click event in brackets behind the text it belongs to. */
    String toConsole();
}
