// Stand-in for the Minecraft server (Minecraft is not served by any registry): its players, its
// commands, and its own thread, which runs the tasks handed to it one at a time, in order. The
// console is its own command source, at permission level 4.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

public class MinecraftServer {
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::runTasks, "Server thread");

    public MinecraftServer() {
        thread.setDaemon(true);
        thread.start();
    }

    private void runTasks() {
        while (true) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * On the server thread the task runs at once; from any other thread it is queued for it.
     */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return isSameThread() ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, this::execute);
    }

    /**
     * Runs the task on the server thread and waits until it has run.
     */
    public void executeBlocking(Runnable task) {
        submit(() -> {
            task.run();
            return null;
        }).join();
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }
}
