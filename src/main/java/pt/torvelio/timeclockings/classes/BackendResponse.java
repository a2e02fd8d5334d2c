/*
 * Callback that BackendRequest invokes with the parsed result, null, or on cancellation.
 */
package pt.torvelio.timeclockings.classes;

public interface BackendResponse {
    void processFinish(Object output);
    void processCancelled();
}
