// Stand-in for Mojang's Brigadier (not served by any registry). Here a builder is also the tree node
// it builds: its children, who may use it, and what it runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract String getName();

    /**
     * Reads this node's part of the input at the reader's cursor, keeping an argument's value.
     * Answers false when the input does not match.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> values) throws CommandSyntaxException;

    /**
     * A child named like one already here is merged into it, so registering a command again adds
     * to it instead of duplicating it.
     */
    public T then(ArgumentBuilder<S, ?> argument) {
        ArgumentBuilder<S, ?> existing = arguments.putIfAbsent(argument.getName(), argument);
        if (existing != null) {
            if (argument.command != null) {
                existing.command = argument.command;
            }
            argument.arguments.values().forEach(existing::then);
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<ArgumentBuilder<S, ?>> getArguments() {
        return arguments.values();
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }
}
