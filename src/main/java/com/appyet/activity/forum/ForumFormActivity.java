package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.common.BackgroundTask;
import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/**
 * A forum form: fields under a toolbar and a button that sends them in the background. Once sent the
 * screen closes with its result code; else the server's message shows and the form stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    /** The work of a send, run in the background. */
    public interface Sending {
        ServiceResult<?> send();
    }

    /** The layout, its send button and the result code of a sent form. */
    protected abstract int[] form();

    /** Reads the fields: what sends them. */
    protected abstract Sending prepare();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(form()[0]);
        ForumActivity.setUpToolbar(this);
        findViewById(form()[1]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(prepare());
            }
        });
    }

    private void send(final Sending sending) {
        findViewById(R.id.forum_progress).setVisibility(View.VISIBLE);
        new BackgroundTask<Void, Void, ServiceResult<?>>() {
            @Override
            public ServiceResult<?> doInBackground(Void... params) {
                return sending.send();
            }

            @Override
            public void onPostExecute(ServiceResult<?> result) {
                findViewById(R.id.forum_progress).setVisibility(View.GONE);
                if (result.success) {
                    setResult(form()[2], getIntent());
                    finish();
                } else {
                    Toast.makeText(ForumFormActivity.this, TextUtils.isEmpty(result.message)
                            ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /** A field's text; null when the form has no such field. */
    protected String text(int id) {
        EditText field = findViewById(id);
        return field == null ? null : field.getText().toString();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
