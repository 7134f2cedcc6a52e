package app.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work run once off the main thread: onPreExecute on the caller's thread, doInBackground on a
 * single background thread shared by all tasks, onPostExecute back on the main thread.
 */
public abstract class BackgroundTask<P, Pr, R> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private volatile TaskStatus status = TaskStatus.PENDING;

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final void execute(final P... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs only once: " + status);
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final R result = doInBackground(params);
            mainHandler.post(() -> {
                onPostExecute(result);
                status = TaskStatus.FINISHED;
            });
        });
    }

    public void onPreExecute() {
    }

    public abstract R doInBackground(P... params);

    public void onProgressUpdate(Pr... values) {
    }

    public void onPostExecute(R result) {
    }
}
