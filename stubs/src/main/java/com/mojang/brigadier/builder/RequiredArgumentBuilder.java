// Stand-in for Brigadier's argument node: a named value read by its type.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {

    private final String name;
    private final StringArgumentType type;

    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }

    /**
     * Claims every word and throws on a bad one; Brigadier tries sibling nodes instead.
     */
    @Override
    public boolean take(String word, Map<String, Object> arguments) {
        arguments.put(name, type.parse(word));
        return true;
    }
}
