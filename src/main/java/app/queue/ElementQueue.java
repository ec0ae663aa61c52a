/*
 * Minimal queue contract: offer adds, poll removes, clear empties.
 */
package app.queue;

public interface ElementQueue<T> {
    void clear();
    boolean isEmpty();
    boolean offer(T item);
    T poll();
}
