// Stand-in for Brigadier's StringArgumentType: here only the greedy kind, which reads the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String take(String rest) {
        return rest;
    }

    @Override
    public String parse(String taken) {
        return taken;
    }
}
