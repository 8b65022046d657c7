/*
 * Called with each progress update a task reports through TaskBase.update.
 */
package belnorix.jobs.interfaces;

import belnorix.jobs.TaskUpdate;

@FunctionalInterface
public interface TaskUpdateListener {
    public void taskUpdateEvent(TaskUpdate taskUpdate);
}
