// Stand-in for Minecraft's ClickEvent (class_2558): running or suggesting a command when a chat text is clicked.
package net.minecraft;

public interface class_2558 {
    /** RunCommand. */
    record class_10609(String command) implements class_2558 {
        @Override
        public String toString() {
            return "run " + command;
        }
    }

    /** SuggestCommand. */
    record class_10610(String command) implements class_2558 {
        @Override
        public String toString() {
            return "suggest " + command;
        }
    }
}
