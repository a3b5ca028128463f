package cymevan.net.serafah.b;

/**
 * Receives the reply of a ServerRequestTask on the UI thread: the response text, the action tag
 * the task was created with, and extra args (args[0] is the task's status flag).
 */
public interface ResponseListener {
    /**
     * action lets one listener tell apart the replies of several tasks.
     */
    void onResponse(String response, String action, String... args);
}
