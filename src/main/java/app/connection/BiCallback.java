/*
 * Callback that receives two related values together in one accept call.
 */
package app.connection;

public interface BiCallback<T, U> {
    void accept(T t, U u);
}
