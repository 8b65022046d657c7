/*
 * Lets a job be asked to stop through a single stop method.
 */
package belnorix.jobs;

public interface TaskStoppable {
    public void stop();
}
