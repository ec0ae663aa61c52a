/*
 * Combines IndexedQueue with RxJava's Disposable so implementations can be disposed.
 */
package app.queue;

import io.reactivex.disposables.Disposable;

public interface SizedQueue<T> extends IndexedQueue<T>, Disposable {
}
