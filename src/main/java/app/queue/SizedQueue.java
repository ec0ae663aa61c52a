package app.queue;

import lifecycle.Subscription;

public interface SizedQueue<T> extends IndexedQueue<T>, Subscription {
}
