/*
 * Declares the callback contract a bean implements to get a parameterless init() call.
 */
package belnorix.container;

public interface BeanEventListener {
    void init();
}
