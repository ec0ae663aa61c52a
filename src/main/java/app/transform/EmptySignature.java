/*
 * A stateless Glide Transformation kept as one shared instance. It adds nothing to the disk cache
 * key, so applying it does not change cache identity.
 */
package app.transform;

import android.content.Context;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class EmptySignature<T> implements Transformation<T> {
    private static final Transformation<?> INSTANCE = new EmptySignature<>();

    private EmptySignature() {
    }

    public static <T> EmptySignature<T> getInstance() {
        // This unchecked cast is allowed because no method depends on T, so one instance serves
        // every type.
        return (EmptySignature<T>) INSTANCE;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest md) {
    }

    // Identity transformation: hands back the input unchanged.
    @Override
    public Resource<T> transform(Context context, Resource<T> resource, int width, int height) {
        return resource;
    }
}
