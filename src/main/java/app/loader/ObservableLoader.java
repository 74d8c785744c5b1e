/*
 * Sends one Packet over a ServerConnection on an AsyncTask and reports the outcome to every
 * registered ResponseHandler. load registers its observer and starts a BackgroundTask unless one
 * is already running. The task's result code then picks which notify method of ObserverList runs
 * in onPostExecute, which AsyncTask calls on the main thread. The running flag is the only state
 * shared between load and the task, and observers stay registered across sends until
 * removeObserver drops them.
 */
package app.loader;

import android.database.Observable;
import android.os.AsyncTask;

import app.protocol.Packet;

import java.util.ArrayList;
import java.util.List;

public class ObservableLoader {

    /**
     * Codes returned by doInBackground; onPostExecute treats any value other than the first two as
     * a failure.
     */
    private static final int ACKNOWLEDGED = 1;
    private static final int NOT_ACKNOWLEDGED = 0;
    private static final int FAILED = -1;

    private final ObserverList observers = new ObserverList();

    /**
     * True from the moment load starts a task until that task's onPostExecute clears it.
     */
    private boolean running;

    /**
     * android.database.Observable throws if the same observer is registered twice, or if one is
     * unregistered that isn't registered.
     */
    private class ObserverList extends Observable<ResponseHandler<ObservableLoader>> {

        // Observers may remove themselves from their callback, so each notify walks a copy.
        private List<ResponseHandler<ObservableLoader>> snapshot() {
            // Observable's own register and unregister lock mObservers, so holding the same lock
            // keeps the copy from catching a half-done change.
            synchronized (mObservers) {
                return new ArrayList<>(mObservers);
            }
        }

        public boolean contains(ResponseHandler<ObservableLoader> observer) {
            synchronized (mObservers) {
                return mObservers.contains(observer);
            }
        }

        public void notifySucceeded() {
            for (ResponseHandler<ObservableLoader> observer : snapshot()) {
                observer.handleResponse(ObservableLoader.this);
            }
        }

        public void notifyFailed() {
            for (ResponseHandler<ObservableLoader> observer : snapshot()) {
                observer.handleFailure(ObservableLoader.this);
            }
        }

        public void notifyTimedOut() {
            for (ResponseHandler<ObservableLoader> observer : snapshot()) {
                observer.handleTimeout(ObservableLoader.this);
            }
        }
    }

    private class BackgroundTask extends AsyncTask<Void, Void, Integer> {

        private ServerConnection connection;
        private Packet packet;

        public BackgroundTask(ServerConnection connection, Packet packet) {
            this.connection = connection;
            this.packet = packet;
        }

        @Override
        protected Integer doInBackground(Void... args) {
            try {
                // False covers both no connection and no ack in time.
                return connection.sendPacket(packet) ? ACKNOWLEDGED : NOT_ACKNOWLEDGED;
            } catch (InterruptedException | RuntimeException e) {
                // Interruption and runtime errors both become FAILED, which observers receive as
                // handleFailure rather than handleTimeout.
                e.printStackTrace();
                return FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared before notifying, so an observer may call load again from its callback.
            running = false;
            // The Integer is unboxed: 1 calls handleResponse, 0 calls handleTimeout, and anything
            // else calls handleFailure.
            if(result == ACKNOWLEDGED) observers.notifySucceeded();
            else if(result == NOT_ACKNOWLEDGED) observers.notifyTimedOut();
            else observers.notifyFailed();
        }
    }

    public void removeObserver(ResponseHandler<ObservableLoader> observer) {
        if(observers.contains(observer)) {
            observers.unregisterObserver(observer);
        }
    }

    /**
     * Registers the observer and sends the packet. While a send is running the packet is not
     * sent, and the observer gets the outcome of the running send.
     */
    public void load(ServerConnection connection, Packet packet, ResponseHandler<ObservableLoader> observer) {
        // Checking first keeps a repeated load with the same observer to one registration, so that
        // observer is notified once per outcome.
        if(!observers.contains(observer)) {
            observers.registerObserver(observer);
        }

        // Only one run at a time. Calls made while running are ignored.
        if(running) return;

        running = true;
        new BackgroundTask(connection, packet).execute();
    }
}
