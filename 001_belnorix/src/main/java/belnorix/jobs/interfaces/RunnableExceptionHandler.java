/*
 * Receives an exception thrown by background work in place of printing it.
 */
package belnorix.jobs.interfaces;

@FunctionalInterface
public interface RunnableExceptionHandler {
    void handleException(Exception ex);
}
