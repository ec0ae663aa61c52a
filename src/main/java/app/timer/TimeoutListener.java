/*
 * Single-method listener whose onTimeout receives one long value.
 */
package app.timer;

public interface TimeoutListener {
    void onTimeout(long value);
}
