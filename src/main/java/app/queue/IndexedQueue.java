/*
 * Extends ElementQueue with capacityFor, which returns an int per row.
 */
package app.queue;

public interface IndexedQueue<T> extends ElementQueue<T> {
    int capacityFor(int row);
}
