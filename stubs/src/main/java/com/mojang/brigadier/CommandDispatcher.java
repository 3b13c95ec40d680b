// Stand-in for Brigadier's dispatcher: it walks the registered tree word by word and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Whether a registered command is called {@code name}. */
    public boolean knows(String name) {
        return roots.stream().anyMatch(root -> root.getLiteral().equals(name));
    }

    /** Runs {@code input}, a typed command without its slash; an unknown word or a missing argument throws. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split(" +")) {
            node = null;
            for (ArgumentBuilder<S, ?> option : options) {
                if (option.take(word, arguments)) {
                    node = option;
                    break;
                }
            }
            if (node == null) {
                break;
            }
            options = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            // Brigadier throws CommandSyntaxException here, not IllegalArgumentException.
            throw new IllegalArgumentException("Unknown or incomplete command: /" + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
