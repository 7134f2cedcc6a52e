package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;

import app.common.BackgroundTask;
import app.core.data.forum.ForumState;
import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/** Signs in to a forum module with user name and password and keeps them; RESULT_OK once signed in. */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(form()[0]);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(form()[1]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(text(R.id.forum_user_name), text(R.id.forum_password), text(R.id.forum_email));
            }
        });
    }

    /** The form's layout and its button. */
    protected int[] form() {
        return new int[]{R.layout.forum_sign_in, R.id.forum_sign_in_button};
    }

    /** The step before signing in: none here (null); sign-up registers the account. */
    protected ServiceResult<?> register(String userName, String password, String email) {
        return null;
    }

    private void send(final String userName, final String password, final String email) {
        findViewById(R.id.forum_progress).setVisibility(View.VISIBLE);
        new BackgroundTask<Void, Void, ServiceResult<?>>() {
            @Override
            public ServiceResult<?> doInBackground(Void... params) {
                ServiceResult<?> result = register(userName, password, email);
                if (result != null && !result.success) {
                    return result;
                }
                ForumState state = appContext.forumManager.getForumState(moduleId);
                result = appContext.forumManager.signIn(userName, password);
                if (result.success) {
                    appContext.forumManager.loadUser(moduleId);
                    appContext.settings.setForumUserName(state, userName);
                    appContext.settings.setForumPassword(state, password);
                }
                return result;
            }

            @Override
            public void onPostExecute(ServiceResult<?> result) {
                findViewById(R.id.forum_progress).setVisibility(View.GONE);
                if (result.success) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    Toast.makeText(ForumSignInActivity.this, TextUtils.isEmpty(result.message)
                            ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private String text(int id) {
        EditText field = findViewById(id);
        return field == null ? null : field.getText().toString();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
