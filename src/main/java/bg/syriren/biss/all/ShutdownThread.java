/*
 * A thread whose only job is to end the JVM with status 0 when CloseController starts it.
 */
package bg.syriren.biss.all;

class ShutdownThread extends Thread {
    final CloseController owner;

    ShutdownThread(CloseController closeController) {
        this.owner = closeController;
    }

    @Override
    public void run() {
        System.exit(0);
    }
}
