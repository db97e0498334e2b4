package dhq.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe FIFO that holds at most limit items: offering to a full queue drops the oldest.
 */
public class LimitQueue<E> extends ConcurrentLinkedQueue<E> {

    private final int limit;

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public synchronized boolean offer(E e) {
        while (size() >= limit)
            super.poll();
        return super.offer(e);
    }

    @Override
    public boolean add(E e) {
        return offer(e);
    }
}
