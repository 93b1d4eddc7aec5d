// Stand-in for Mojang's Brigadier (not served by any registry): holds the command tree and runs
// typed commands through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * This stub's register returns nothing, while Brigadier's register returns the built literal
     * node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Walks the tree one space-separated node at a time. Nodes the source can't use are skipped as
     * if absent. The last node matched must have a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> values = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + reader.getCursor() + ": " + input);
                }
                reader.skip();
            }
            node = parseChild(node, reader, values, source);
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor() + ": " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, values));
    }

    private ArgumentBuilder<S, ?> parseChild(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> values, S source) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // The first usable child that matches a whole word is kept, in registration order, and a
        // failure in a later word never retries its siblings; Brigadier instead parses every
        // relevant child and keeps the best result.
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                if (child.parse(reader, values) && (!reader.canRead() || reader.peek() == ' ')) {
                    return child;
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
            reader.setCursor(start);
        }
        if (error != null) {
            throw error;
        }
        throw new CommandSyntaxException((node == root ? "Unknown command" : "Incorrect argument for command") + " at position " + start + ": " + reader.getString());
    }
}
