// Stand-in for Brigadier's literal node: a fixed word.
package com.mojang.brigadier.builder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    /**
     * Public here, unlike Brigadier, whose constructor is protected behind its static literal
     * method.
     */
    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean take(String word, Map<String, Object> arguments) {
        return literal.equals(word);
    }
}
