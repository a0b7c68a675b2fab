/*
 * A blocking first-in, first-out queue of load tasks shared between producers and consumer
 * threads. add() drops interrupted tasks, appends the new one and wakes one waiter. poll() blocks
 * until a task is present. All three mutators lock the same monitor that wait and notify use.
 */
package com.dh.usdk.support.ualbum.common

import android.util.Log
import com.dh.usdk.support.ualbum.view.LoadData
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 加载队列，先进先出
 */
class OriginTasksQueue {

    private val queue: ConcurrentLinkedQueue<LoadData> = ConcurrentLinkedQueue()
    /**
     * This monitor guards every change to the queue and serves as the wait/notify target.
     */
    private val lock = Object()

    fun add(element: LoadData) {
        synchronized(lock) {
            // Interrupted tasks are pruned on every add, so stale requests never reach a consumer.
            val removes: ArrayList<LoadData> = ArrayList()
            for (task in queue) {
                if (task.isInterrupt) {
                    removes.add(task)
                }
            }
            queue.removeAll(removes)
            queue.add(element)
            // Each add supplies one task, so waking one waiting poller is enough.
            lock.notify()
        }
    }

    fun poll(): LoadData? {
        synchronized(lock) {
            // The loop rechecks after each wakeup, because wakeups can be spurious or another
            // poller may already have taken the task.
            while (queue.isEmpty()) {
                Log.d("ualbum", "线程 ${Thread.currentThread()} 进入等待")
                lock.wait()
            }
            Log.d("ualbum", "线程 ${Thread.currentThread()} 被唤醒")
            return queue.poll()
        }
    }

    fun clear() {
        synchronized(lock) {
            queue.clear()
        }
    }

    /**
     * This is read without the lock, so the value can be stale.
     */
    fun size() = queue.size

}
