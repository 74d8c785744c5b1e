/*
 * Runs ServerConnection.login() on an AsyncTask and reports the result to registered
 * ResponseHandler observers on the main thread. start does nothing while a run is active.
 * Otherwise it calls handleTimeout on every observer, then launches the task. onPostExecute clears
 * the running flag and calls handleResponse on success or handleFailure otherwise. cancel stops
 * the task; a cancelled AsyncTask skips onPostExecute, so observers get no result call.
 */
package app.task;

import android.database.Observable;
import android.os.AsyncTask;

import app.loader.ResponseHandler;
import app.loader.ServerConnection;

public class TaskRunner {

    private final ObserverList observers = new ObserverList();

    private BackgroundTask task;
    /**
     * Set by start and cleared by onPostExecute or cancel; it lets at most one task run at a time.
     */
    private boolean running;

    private class ObserverList extends Observable<ResponseHandler<TaskRunner>> {

        public void notifySucceeded() {
            for (ResponseHandler<TaskRunner> observer : mObservers) {
                observer.handleResponse(TaskRunner.this);
            }
        }

        public void notifyFailed() {
            for (ResponseHandler<TaskRunner> observer : mObservers) {
                observer.handleFailure(TaskRunner.this);
            }
        }

        public void notifyStarted() {
            for (ResponseHandler<TaskRunner> observer : mObservers) {
                observer.handleTimeout(TaskRunner.this);
            }
        }
    }

    private class BackgroundTask extends AsyncTask<Void, Void, Boolean> {

        private ServerConnection job;

        public BackgroundTask(ServerConnection job) {
            this.job = job;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return job.login();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            running = false;
            if(success) observers.notifySucceeded();
            else observers.notifyFailed();
        }
    }

    public void addObserver(ResponseHandler<TaskRunner> observer) {
        observers.registerObserver(observer);
        // An observer that registers during a run gets the same handleTimeout call the others got
        // when the run started.
        if(running) {
            observer.handleTimeout(this);
        }
    }

    public void removeObserver(ResponseHandler<TaskRunner> observer) {
        observers.unregisterObserver(observer);
    }

    public void start(ServerConnection job) {
        if(running) return;

        observers.notifyStarted();

        running = true;
        task = new BackgroundTask(job);
        task.execute();
    }

    public void cancel() {
        if(running) {
            task.cancel(true);
            // Clearing the flag here lets start launch a new task before the cancelled one has
            // finished.
            running = false;
        }
    }
}
