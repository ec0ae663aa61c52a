package app.transform;

import android.content.Context;

import holder.ValueHolder;

import java.security.MessageDigest;

import pipeline.ValueTransform;

public final class EmptySignature<T> implements ValueTransform<T> {
    private static final ValueTransform<?> INSTANCE = new EmptySignature<>();

    private EmptySignature() {
    }

    public static <T> EmptySignature<T> getInstance() {
        return (EmptySignature<T>) INSTANCE;
    }

    @Override
    public void updateDigest(MessageDigest md) {
    }

    // Identity transformation: hands back the input unchanged.
    @Override
    public ValueHolder<T> transform(Context context, ValueHolder<T> resource, int width, int height) {
        return resource;
    }
}
