/*
 * Contract for building an object on demand; createObject may throw any exception.
 */
package belnorix.container;

public interface BeanFactory {
    Object createObject() throws Exception;
}
