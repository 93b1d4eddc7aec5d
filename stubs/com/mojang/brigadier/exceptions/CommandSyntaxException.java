// Stand-in for Mojang's Brigadier (not served by any registry): unknown, incomplete or malformed
// command input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
