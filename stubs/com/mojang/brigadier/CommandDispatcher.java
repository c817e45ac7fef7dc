// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and runs a typed command through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns the builder it was given, where Brigadier's register builds and returns a
     * LiteralCommandNode.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    /** Whether a registered command starts with this word. */
    public boolean hasCommand(String name) {
        return root.getChildren().stream()
                .anyMatch(child -> child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(name));
    }

    /**
     * Matches the input word by word: literals first, then arguments; runs the command of the node where it ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        String rest = input;
        while (!rest.isEmpty()) {
            ArgumentBuilder<S, ?> next = null;
            int read = -1;
            List<ArgumentBuilder<S, ?>> children = node.getChildren();
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder && (read = child.read(rest, arguments)) >= 0) {
                    next = child;
                    break;
                }
            }
            // Only the first argument child is tried, and its parse error is not caught, whereas
            // Brigadier tries every child and keeps the best parse.
            for (ArgumentBuilder<S, ?> child : children) {
                if (next == null && !(child instanceof LiteralArgumentBuilder)) {
                    read = child.read(rest, arguments);
                    next = child;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Incorrect argument for command at position "
                        + (input.length() - rest.length()) + ": " + rest);
            }
            node = next;
            rest = rest.substring(read);
            if (rest.startsWith(" ")) {
                rest = rest.substring(1);
            }
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
