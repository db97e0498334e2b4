/*
 * Runs tasks on a pool of exactly two threads with a two-slot waiting queue, built on the first
 * execute call, so at most four tasks are held at once. When both threads are busy and the queue
 * is full, the new task is logged through WebRTCUtil.logE and dropped, and the caller gets no
 * error. shutdown stops intake, waits up to one second, then interrupts whatever still runs. The
 * executor is not rebuilt after shutdown, so later execute calls are rejected and dropped.
 */
package dhq.service.thread;

import dhq.service.webrtc.WebRTCUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool_fixed {
    // 线程池维护线程的最少数量
    //核心线程池的大小 核心线程数，是线程池中常驻的线程数，它可以防止不必要的销毁及重建，能够有效地提高效率。
    // 核心线程数小于最大线程数，扩展出来的线程按需申请，空闲后释放
    private final static  int CORE_POOL_SIZE = 2;
    // 线程池维护线程的最大数量
    //当线程池中线程大于核心线程数时，如果此时队列满了的话，会开启一个非核心线程。等非核心线程执行完任务后，就会被销毁掉，以节省资源
    private final static int MAX_POOL_SIZE =2;

    //keepAliveTime：当存在非核心线程数时，非核心线程存活的最大时长
    //unit：当存在非核心线程数时，非核心线程存活的时长单位
    //当存在非核心线程数时，非核心线程存活的最大时长。即时长为keepAliveTime，单位为unit，超时没有任务执行，该非核心线程会被销毁掉
    private final static long KEEP_ALIVE_TIME = 0;
    //线程池阻塞队列
    private volatile  BlockingQueue<Runnable> queue = null;
    /**
     * Both fields are volatile so that the unsynchronized null check in minUseSense sees a fully
     * built executor once another thread has created it.
     */
    private volatile  ThreadPoolExecutor executor = null;
    //只接收有限的任务，再多会被抛 RejectedExecution 异常
    private void  minUseSense(){

        // Double-checked locking: the lock is taken only while the executor is still null, and the
        // inner check stops two racing callers from building two pools.
        if(executor == null) {
            synchronized (this) {
                if(executor == null) {
                // The queue holds two tasks. With core and maximum size both two, the fifth task
                // submitted while four are still pending is rejected.
                queue  = new LinkedBlockingDeque<>(2);
                executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                        TimeUnit.SECONDS, queue);
                }
            }
        }

    }

    public void execute(Runnable runable){
        minUseSense();
        try{
            // The task runs at once if a core thread is free; otherwise it waits in the queue.
            executor.execute(runable);
        } catch ( RejectedExecutionException re) {
            WebRTCUtil.logE("Queue is full, can not submit tasks!");
            // 丢弃当前任务
        }

    }

    public void shutdown(){
        // execute was never called, so there is no pool to stop.
        if(executor == null) return;
        // 关闭线程池
        executor.shutdown();
        try {
            // 等待1秒，等待线程池中的任务完成执行
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                // Tasks were still running after one second: interrupt the workers and drop the
                // queued tasks.
                executor.shutdownNow();
            }
        } catch (InterruptedException ie) {
            // The wait itself was interrupted, so force the stop without waiting any longer.
            executor.shutdownNow();
        }

    }
}
