// Stand-in for the host platform's distributed lock (kd.bos.dlock.DLock); one JVM-wide lock per name.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore lock;
    private boolean held;

    private DLock(Semaphore lock) {
        this.lock = lock;
    }

    public static DLock create(String name) {
        return new DLock(LOCKS.computeIfAbsent(name, k -> new Semaphore(1)));
    }

    public DLock fastMode() {
        return this;
    }

    public synchronized boolean tryLock(long millis) {
        if (held) {
            return true;
        }
        try {
            held = lock.tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    public synchronized void unlock() {
        if (held) {
            held = false;
            lock.release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
