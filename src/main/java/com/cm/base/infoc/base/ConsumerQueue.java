/*
 * Passes items from any number of producer threads to a single background consumer thread, which
 * hands each one to the listener. The queue object is both the lock and the monitor: enqueue adds
 * an item and notifies, and the consumer waits on it when empty. The thread is started on demand.
 * It exits after waitMillis with no data, and the next enqueue starts a fresh one.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

public final class ConsumerQueue<E> {
    /**
     * The longest an idle consumer waits for new data before its thread ends.
     */
    int waitMillis = 17 * 1000;
    /**
     * This is cleared by the first thread, so only the first consumer thread ever sleeps its 3
     * seconds before draining.
     */
    boolean delayFirst = true;

    Thread consumerThread = null;
    final Queue<E> queue;
    final ItemListener<E> listener;

    private ConsumerQueue(final Builder<E> builder) {
        this.queue = new LinkedList<>();
        listener = builder.listener;
    }

    public final void enqueue(E e) {
        // Null items are dropped because the consumer uses the poll result directly.
        if (e == null) {
            return;
        }
        synchronized (queue) {
            queue.offer(e);
            // The field is read and cleared only while holding the queue lock. A producer
            // therefore sees null only once the old thread has committed to exiting, so at most
            // one consumer runs at a time.
            if (consumerThread == null) {
                consumerThread = new Thread() {

                    @Override
                    public final void run() {
                        Logger.log("创建消费队列线程");
                        if (delayFirst) {
                            delayFirst = false;
                            try {
                                sleep(3 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        E e;
                        while (true) {
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        queue.wait(waitMillis);
                                        // Still being empty after the wait means no enqueue
                                        // notified within waitMillis, so the thread clears its
                                        // slot and ends.
                                        if (queue.isEmpty()) {
                                            // 等待超时后仍无数据，结束消费线程
                                            consumerThread = null;
                                            return;
                                        }
                                    } catch (final InterruptedException e1) {
                                        consumerThread = null;
                                        return;
                                    }
                                }
                                e = queue.poll();
                            }
                            // The listener runs outside the lock so that producers are not blocked
                            // by slow consumption. With no listener, items are polled and dropped.
                            if (listener != null) {
                                listener.consume(e);
                            }
                        }
                    }

                };
                consumerThread.start();
            }
            // This wakes a consumer that is blocked in wait on an empty queue.
            queue.notify();
        }

    }

    public interface ItemListener<E> {
        void consume(E data);// 消费处理回调
    }

    /**
     * Only the listener is configurable here. The wait limit and first-run delay keep their field
     * defaults.
     */
    static final class Builder<E> {
        ItemListener<E> listener = null;

        ConsumerQueue<E> build() {
            return new ConsumerQueue<>(this);
        }
    }

}
