package app.threading;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the one thread of a single-thread executor: a daemon thread, so an idle link or endpoint
 * thread never keeps the process alive.
 */
public final class SingleThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "link");
        thread.setDaemon(true);
        return thread;
    }
}
