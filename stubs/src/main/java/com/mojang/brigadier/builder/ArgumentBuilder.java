// Stand-in (stubs/) for brigadier, the game's command library: one node of a command tree, either a
// literal word or a typed argument, with its children, requirement and command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type; // null for a literal
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public static <S> ArgumentBuilder<S> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static <S> ArgumentBuilder<S> argument(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * The command that words[i..] reach from this node, or null when the source may not use the
     * node or the words lead nowhere. Each matched node's value goes into arguments.
     */
    public Command<S> find(String[] words, int i, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!requirement.test(source) || (type == null && !name.equals(words[i]))) return null;
        arguments.put(name, type == null ? words[i] : type.parse(words[i]));
        if (i + 1 == words.length) return command;
        for (ArgumentBuilder<S> child : children) {
            Command<S> found = child.find(words, i + 1, source, arguments);
            if (found != null) return found;
        }
        return null;
    }
}
