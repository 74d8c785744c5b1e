/*
 * Shows a login form, unless AuthPrefs already reports a logged-in user; in that case it forwards
 * at once. A login runs a ServerConnection on the runner kept in a retained TaskFragment. The
 * activity observes that runner only between onStart and onStop, so results are delivered only
 * while it is visible. On a response it stores the credentials and a logged-in flag, then moves
 * on. On a failure it re-enables the form and shows a toast.
 */
package com.calderel.sicuropeople;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calderel.sicuropeople.auth.AuthPrefs;
import com.calderel.sicuropeople.db.LogDatabase;
import com.calderel.sicuropeople.util.SecurePreferences;

import app.loader.ResponseHandler;
import app.loader.ServerConnection;
import app.task.TaskFragment;
import app.task.TaskRunner;

/**
 * The launcher, and the target of the widget's and the notification's SOS and Check-in intents. A
 * logged-in user goes straight on to MainActivity with the intent's extras; anyone else logs in
 * here first.
 */
public class SplashActivity extends BaseActivity implements ResponseHandler<TaskRunner> {

    private TaskFragment taskFragment;
    private EditText loginText;
    private EditText passwordText;
    private Button loginButton;

    /**
     * Passing the extras on carries an SOS or Check-in request through the login step; finish
     * takes the splash off the back stack, so Back does not return to it.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    private void setFormEnabled(boolean enabled) {
        loginText.setEnabled(enabled);
        passwordText.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    private void login() {
        // Only the login is trimmed, so "  demo " is sent as "demo" while the password is kept
        // exactly as typed; either one being empty stops the login before any connection is made.
        String login = loginText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (login.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        ServerConnection connection = new ServerConnection(getApplicationContext());
        connection.setCredentials(login, password);
        // The form is not disabled here but in handleTimeout, once the runner reports that it has
        // started.
        taskFragment.getRunner().start(connection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning early skips setContentView, so the view fields and taskFragment stay null on
        // this path.
        if (AuthPrefs.INSTANCE.isLoggedIn(this)) {
            openMainActivity();
            return;
        }
        setContentView(R.layout.activity_splash);
        loginText = findViewById(R.id.login);
        passwordText = findViewById(R.id.password);
        loginButton = findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // The retained fragment keeps the runner, and a login under way, across rotation.
        FragmentManager fragmentManager = getFragmentManager();
        taskFragment = (TaskFragment) fragmentManager.findFragmentByTag("login");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fragmentManager.beginTransaction().add(taskFragment, "login").commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check covers the early return in onCreate, where no fragment was created.
        if (taskFragment != null)
            taskFragment.getRunner().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (taskFragment != null)
            taskFragment.getRunner().removeObserver(this);
    }

    /**
     * The runner signals its start through handleTimeout.
     */
    @Override
    public void handleTimeout(TaskRunner runner) {
        setFormEnabled(false);
    }

    @Override
    public void handleResponse(TaskRunner runner) {
        // The fields are read again at response time; they still match what was sent, because the
        // form stays disabled from the runner's start until a result arrives.
        SecurePreferences.writeString(getApplicationContext(), "log_in", loginText.getText().toString().trim());
        SecurePreferences.writeString(getApplicationContext(), "pass_word", passwordText.getText().toString());
        SecurePreferences.writeBoolean(getApplicationContext(), "isLoggedIn", true);
        LogDatabase.INSTANCE.writeLog("User logged in");
        openMainActivity();
    }

    @Override
    public void handleFailure(TaskRunner runner) {
        // Re-enabling lets the user correct the input and try again with the same retained runner.
        setFormEnabled(true);
        LogDatabase.INSTANCE.writeLog("Login failed");
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }
}
