/*
 * Starts work on a new thread per call and returns that thread, except for the TaskBase overload,
 * which returns nothing. Exceptions thrown by the work go to the given handler, or are printed
 * when it is null.
 */
package belnorix.jobs.handler;

import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskUpdate;
import belnorix.jobs.interfaces.RunnableException;
import belnorix.jobs.interfaces.RunnableExceptionHandler;

public class SimpleTask {

    public static Thread run(Runnable run) {
        Thread t = new Thread(run);
        t.start();
        return t;
    }

    public static Thread run(RunnableException run, RunnableExceptionHandler exceptionHandler) {
        Thread t = new Thread(() -> {
            try {
                run.run();
            } catch (Exception ex) {
                if (exceptionHandler != null) {
                    exceptionHandler.handleException(ex);
                } else {
                    ex.printStackTrace();
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * runFinished runs on the same thread, and only after run completes without an exception; an
     * exception from either one goes to the handler.
     */
    public static Thread runFinish(RunnableException run, RunnableException runFinished, RunnableExceptionHandler exceptionHandler) {
        Thread t = new Thread(() -> {
            try {
                run.run();
                if (runFinished != null) {
                    runFinished.run();
                }
            } catch (Exception ex) {
                if (exceptionHandler != null) {
                    exceptionHandler.handleException(ex);
                } else {
                    ex.printStackTrace();
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * Sends STARTED, runs execute and sends FINISHED on a new thread; unlike QueuedTask, it sends
     * FINISHED even if the thread was interrupted.
     */
    public static void run(TaskBase task) {
        try {
            SimpleTask.run(() -> {
                try {
                    task.update("start", TaskUpdate.MessageType.STARTED, 0, 0.0);
                    task.execute();
                    task.update("finished", TaskUpdate.MessageType.FINISHED, 0, 100.0);
                } catch (Exception ex) {
                    if (task.getExceptionHandler() != null) {
                        task.getExceptionHandler().handleException(ex);
                    } else {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            // Only failures in creating or starting the thread reach here; exceptions from execute
            // are handled on the new thread.
            task.handleException(ex);
        }
    }

}
