/*
 * A plain record of one progress report from a task: its kind, message, counter and progress
 * value, any of which may be null.
 */
package belnorix.jobs;

public class TaskUpdate {
    public enum MessageType {
        STARTED,
        UPDATE,
        FINISHED,
        ABORTED
    }

    public TaskBase task = null;
    public String message = null;
    public Double progress = null;
    public Integer counter = null;
    public MessageType messageType;
}
