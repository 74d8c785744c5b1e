/*
 * Callbacks that report a command's response, failure or timeout.
 */
package app.loader;

public interface ResponseHandler<T> {
    void handleResponse(T commandResponse);
    void handleFailure(T commandResponse);
    void handleTimeout(T commandResponse);
}
