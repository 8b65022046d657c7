/*
 * Runs queued tasks one after another, each on a new thread, in the order they were queued. queue
 * adds a task and calls checkQueue, which starts the next task only when no worker is alive or
 * when the finishing worker itself calls it. That worker's finally block clears currentTask and
 * calls checkQueue again, chaining the tasks. removeTask, halt and interrupt cancel by dropping
 * pending tasks and interrupting the running thread, which stops the task only if its execute
 * reacts to interruption.
 */
package belnorix.jobs.handler;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskUpdate;

public class QueuedTask {

    protected Queue<TaskBase> queue = new ConcurrentLinkedQueue<>();
    /**
     * The current worker thread; it is kept after its task ends, and checkQueue replaces it when
     * the next task starts.
     */
    protected Thread cur = null;
    protected TaskBase currentTask = null;
    protected Long startTime = null;
    protected String queueName;

    public QueuedTask(String queueName) {
        this.queueName = queueName;
    }

    public void removeTask(TaskBase task) {
        // Pending tasks are matched by identity; the running task is interrupted rather than
        // removed.
        this.queue.removeIf(t -> t == task);
        if (this.currentTask == null) {
            return;
        }
        synchronized (this.currentTask) {
            if (this.currentTask == null) {
                return;
            }
            if (this.currentTask == task) {
                if (this.cur != null) {
                    this.cur.interrupt();
                }
            }
        }
    }

    public void removeTask(Integer taskId) {
        // Matching uses Objects.equals on getId, so a null id matches every task that keeps the
        // default null id.
        this.queue.removeIf(t -> Objects.equals(t.getId(), taskId));
        if (this.currentTask == null) {
            return;
        }
        synchronized (this.currentTask) {
            if (this.currentTask == null) { return; }
            if (Objects.equals(this.currentTask.getId(), taskId)) {
                if (this.cur != null) {
                    this.cur.interrupt();
                }
            }

        }
    }

    public boolean isRunning() {
        if (this.cur != null && this.cur.isAlive()) {
            return true;
        }
        return false;
    }

    public void interrupt() {
        if (this.cur != null && this.cur.isAlive()) {
            this.cur.interrupt();
        }
    }

    public Long getStartTime() {
        return this.startTime;
    }

    /**
     * Milliseconds since the current task started, for example 3500 when it started at 1000 and
     * the clock reads 4500. Returns -1 before any start or once the worker thread has ended.
     */
    public Long getDuration() {
        if (this.startTime == null) {
            return -1L;
        }
        if (this.cur != null && this.cur.isAlive()) {
            return System.currentTimeMillis() - this.startTime;
        }
        return -1L;
    }

    /**
     * Clearing first keeps the finishing worker from picking up another task after the interrupt.
     */
    public void halt() {
        this.queue.clear();
        this.interrupt();
    }

    /**
     * Synchronized so two callers cannot both see no live worker and start two threads.
     */
    protected synchronized void checkQueue() {
        boolean startThread = false;
        if (this.cur == null) {
            startThread = true;
        } else if (!this.cur.isAlive()) {
            startThread = true;
        } else if (this.cur.isAlive() && this.cur.equals(Thread.currentThread())) {
            //called from the finishing worker thread itself
            startThread = true;
        }
        if (startThread) {
            // With an empty queue poll returns null, currentTask becomes null and nothing starts
            // until the next queue call.
            TaskBase task = this.queue.poll();
            this.currentTask = task;
            if (task != null) {
                this.cur = new Thread(() -> {
                    try {
                        task.update("start", TaskUpdate.MessageType.STARTED, 0, 0.0);
                        task.execute();
                        // A task whose thread was interrupted, such as one removed while running,
                        // gets no FINISHED update.
                        if (!this.cur.isInterrupted()) {
                            task.update("finished", TaskUpdate.MessageType.FINISHED, 0, 100.0);
                        }
                    } catch (Exception ex) {
                        // Without a handler on the task, the stack trace is printed and the queue
                        // still moves on.
                        if (!task.handleException(ex)) {
                            ex.printStackTrace();
                        }
                    } finally {
                        synchronized (this.currentTask) {
                            this.currentTask = null;
                        }
                        // Runs on this worker thread, which checkQueue recognizes as the current
                        // one, so the next task starts even though this thread is still alive.
                        this.checkQueue();
                    }
                });
                // Set just before start, so getDuration measures from thread launch.
                this.startTime = System.currentTimeMillis();
                this.cur.start();
            }
        }
    }

    public void queue(TaskBase task) {
        this.queue.add(task);
        this.checkQueue();
    }


}
