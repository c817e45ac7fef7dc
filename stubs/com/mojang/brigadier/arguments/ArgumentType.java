// Stand-in for Brigadier's ArgumentType: reads one argument's value from a typed command.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** The part of the rest of the input that this argument reads: one word, unless the type says otherwise. */
    default String take(String rest) {
        int space = rest.indexOf(' ');
        return space < 0 ? rest : rest.substring(0, space);
    }

    T parse(String taken) throws CommandSyntaxException;
}
