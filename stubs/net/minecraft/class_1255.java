// Stand-in for Minecraft's ThreadExecutor (class_1255): tasks queued from any thread, run on the game thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255<R extends Runnable> implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
