package app.transform;

import holder.ValueHolder;

import util.Checks;

public class SimpleResource<T> implements ValueHolder<T> {
    protected final T value;

    public SimpleResource(T value) {
        this.value = Checks.nonNull(value);
    }

    @Override
    public void release() {
    }

    @Override
    public final int size() {
        return 1;
    }

    @Override
    public Class<T> valueClass() {
        return (Class<T>) this.value.getClass();
    }

    @Override
    public final T get() {
        return this.value;
    }
}
