/*
 * Stand-in for the task that Singular's controller posts to its saver worker when the app pauses
 * (compiled in the SDK as the anonymous class Controller$3, which the game names): it saves the
 * events still queued, so a process ended in the background sends them after its next start.
 */
package net.singular.sdk;

public class Controller$3 implements Runnable {
    private final Controller controller;

    public Controller$3(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.saveQueue();
    }
}
