/*
 * Gets the user into a session. A stored token skips straight to ConfigActivity. Otherwise the
 * form's button starts UserLoginTask, which calls the login endpoint through RestClient on a
 * background thread. On code 200 it stores the returned token, together with the typed username
 * and password, in AppPreferences. Back on the main thread, onPostExecute clears mAuthTask and
 * restores the form, then either moves on or shows a toast: error_login for 401 and error_ws for
 * any other code. The mAuthTask field is what stops a second login from starting while one is
 * running.
 */
package zalleria.inventariadofarmacias;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import zalleria.inventariadofarmacias.utils.AppPreferences;
import zalleria.inventariadofarmacias.utils.RestClient;

import org.json.JSONObject;

/**
 * Pantalla de inicio: pide usuario y contraseña y guarda el token de la sesión. Con un token ya
 * guardado pasa directamente a ConfigActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private AppPreferences appPreferences;
    /**
     * Non-null only while a login request is in flight. attemptLogin checks it, and both
     * onPostExecute and onCancelled set it back to null.
     */
    private UserLoginTask mAuthTask = null;

    // UI referencias.
    EditText mUsernameView;
    EditText mPasswordView;
    View mProgressView;
    View mLoginFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = new AppPreferences();
        // errorAuth y el cierre de sesión borran el token para obligar a entrar de nuevo
        if (!TextUtils.isEmpty(appPreferences.get(this, "token"))) {
            // The early return comes before setContentView, so this finishing activity never
            // inflates the login layout and the view fields below stay null.
            iraConfigActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        findViewById(R.id.entrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        // A second tap while the request runs is ignored, so only one request and one set of
        // stored credentials can come from this screen at a time.
        if (mAuthTask != null) {
            return;
        }
        showProgress(true);
        // Empty fields are not rejected here; the server's answer decides, and a 401 ends in the
        // error_login toast.
        mAuthTask = new UserLoginTask(mUsernameView.getText().toString(), mPasswordView.getText().toString());
        mAuthTask.execute((Void) null);
    }

    private void iraConfigActivity() {
        Intent intent = new Intent(this, ConfigActivity.class);
        startActivity(intent);
        // finish removes the login screen from the back stack, so Back from ConfigActivity does
        // not return to this form.
        finish();
    }

    /**
     * Animación para cuando se está validando el usuario
     */
    private void showProgress(final boolean show) {
        // Both views fade over the platform's short animation time. Visibility is set up front so
        // the change is immediate, and set again when each fade ends so the final state holds
        // after the alpha animation.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Hace login con la misma petición que Sincroservice.renewSession y guarda el token, el
     * usuario y la contraseña.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mUsername;
        private final String mPassword;
        /**
         * Kept on the task so that onPostExecute can still tell a 401 apart from other failures
         * after doInBackground has returned false.
         */
        private HashMap<String, String> mRespuesta;

        UserLoginTask(String username, String password) {
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Uri.encode escapes the username and password, so characters such as & or + stay
            // inside their value instead of splitting or changing query parameters. The
            // environment comes from Application.getEntorno, so a debug build logs in against
            // development.
            mRespuesta = RestClient.get("login?username=" + Uri.encode(mUsername) + "&password=" + Uri.encode(mPassword)
                    + "&version=" + Application.getAppVersionname(LoginActivity.this)
                    + "&numserie=" + Build.SERIAL, null, ((Application) getApplication()).getEntorno());
            try {
                // Only the string code 200 counts as success. A body that is not JSON or has no
                // token throws into the catch, so the task returns false before anything is
                // written.
                if (mRespuesta.get("code").equalsIgnoreCase("200")) {
                    JSONObject json = new JSONObject(mRespuesta.get("response"));
                    appPreferences.set(LoginActivity.this, "token", json.getString("token"));
                    appPreferences.set(LoginActivity.this, "username", mUsername);
                    appPreferences.set(LoginActivity.this, "password", mPassword);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that the button can start a new attempt after any outcome.
            mAuthTask = null;
            showProgress(false);

            if (success) {
                iraConfigActivity();
            } else if (mRespuesta.get("code").equalsIgnoreCase("401")) {
                // 401 means the credentials were rejected; any other non-success code falls
                // through to the generic service error below.
                Toast.makeText(LoginActivity.this, R.string.error_login, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(LoginActivity.this, R.string.error_ws, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled; it only frees the guard
            // and brings the form back.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
