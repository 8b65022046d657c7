/*
 * A task body like Runnable whose run may throw checked exceptions.
 */
package belnorix.jobs.interfaces;

@FunctionalInterface
public interface RunnableException {
    void run() throws Exception;
}
