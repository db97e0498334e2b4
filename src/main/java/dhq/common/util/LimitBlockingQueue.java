package dhq.common.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Blocking FIFO of at most limit items: offer never fails, it drops the oldest items to make room.
 */
public class LimitBlockingQueue<E> extends LinkedBlockingQueue<E> {

    public LimitBlockingQueue(int limit) {
        super(limit);
    }

    @Override
    public synchronized boolean offer(E e) {
        while (!super.offer(e)) {
            poll();
        }
        return true;
    }
}
