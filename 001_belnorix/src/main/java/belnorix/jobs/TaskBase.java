/*
 * Base of background jobs: a subclass implements execute, and the runners in SimpleTask and
 * QueuedTask wrap it with STARTED and FINISHED updates and pass its exceptions to handleException.
 * Progress goes to the optional update listener as TaskUpdate objects naming this task.
 */
package belnorix.jobs;

import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;

public abstract class TaskBase {

    protected String taskName = "Default name";
    protected TaskUpdateListener taskUpdateListener = null;
    protected RunnableExceptionHandler exceptionHandler = null;

    public TaskBase(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) {
        this.taskUpdateListener = taskUpdateListener;
        this.exceptionHandler = exceptionHandler;
    }

    //override this method to give the task an id
    public Integer getId() {
        // QueuedTask.removeTask(Integer) matches tasks by this id with Objects.equals, so with the
        // default null every task matches a null id.
        return null;
    }

    public String getTaskName() {
        return this.taskName;
    }

    public void setTaskUpdateListener(TaskUpdateListener listener) {
        this.taskUpdateListener = listener;
    }

    public TaskUpdateListener getTaskUpdateListener() {
        return this.taskUpdateListener;
    }

    public RunnableExceptionHandler getExceptionHandler() {
        return this.exceptionHandler;    }

    public void setExceptionHandler(RunnableExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Returns false when no handler is set, so the runners fall back to printing the stack trace;
     * otherwise passes the exception on and returns true.
     */
    public boolean handleException(Exception ex) {
        if (this.exceptionHandler == null) {
            return false;
        }
        this.exceptionHandler.handleException(ex);
        return true;
    }


    public abstract void execute() throws Exception;

    /**
     * Does nothing without a listener. Otherwise it builds one TaskUpdate per call and delivers it
     * on the caller's thread, so the listener runs on the worker thread when called from execute.
     */
    public void update(String message, TaskUpdate.MessageType messageType, Integer counter, Double progress) {
        if (taskUpdateListener == null) {
            return;
        }
        TaskUpdate u = new TaskUpdate();
        u.task = this;
        u.message = message;
        u.messageType = messageType;
        u.counter = counter;
        u.progress = progress;
        this.taskUpdateListener.taskUpdateEvent(u);
    }
}
