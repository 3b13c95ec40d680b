// Stand-in for Brigadier's string argument: one unquoted word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

import java.util.regex.Pattern;

public final class StringArgumentType {

    private static final Pattern WORD = Pattern.compile("[0-9A-Za-z_.+-]+");

    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Reads one word of the typed line; a word holds only letters, digits and _ . + -. */
    public String parse(String word) {
        if (!WORD.matcher(word).matches()) {
            // Brigadier throws CommandSyntaxException here.
            throw new IllegalArgumentException("Invalid word: " + word);
        }
        return word;
    }
}
