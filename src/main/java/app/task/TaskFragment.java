/*
 * Fragment that keeps its instance across configuration changes, so its one TaskRunner outlives
 * recreation of the hosting activity.
 */
package app.task;

import android.app.Fragment;
import android.os.Bundle;

public class TaskFragment extends Fragment {

    private final TaskRunner runner = new TaskRunner();

    public TaskRunner getRunner() {
        return runner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
