// Stand-in for Brigadier's LiteralArgumentBuilder: a node matched by one fixed word.
package com.mojang.brigadier.builder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /**
     * Real Brigadier builders do not parse; its built LiteralCommandNode does the matching
     * instead.
     */
    @Override
    public int read(String rest, Map<String, Object> arguments) {
        boolean matches = rest.startsWith(literal) && (rest.length() == literal.length() || rest.charAt(literal.length()) == ' ');
        return matches ? literal.length() : -1;
    }
}
