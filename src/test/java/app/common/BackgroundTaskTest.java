/*
 * Checks that BackgroundTask runs doInBackground on a thread other than the main one and
 * onPostExecute on the main thread. It also checks that the status moves from PENDING to RUNNING
 * to FINISHED. The task records each callback's thread and the delivered result, and the test
 * polls the main looper until the task finishes.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    @Test
    public void worksOffTheMainThreadAndDeliversOnIt() throws Exception {
        // One-element arrays, because the anonymous task can only capture effectively final
        // locals, but it can still write into their elements.
        final Thread[] threads = new Thread[2];
        final String[] delivered = new String[1];
        BackgroundTask<Void, Void, String> task = new BackgroundTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                threads[0] = Thread.currentThread();
                return "loaded";
            }

            @Override
            public void onPostExecute(String result) {
                threads[1] = Thread.currentThread();
                delivered[0] = result;
            }
        };
        assertEquals(BackgroundTask.TaskStatus.PENDING, task.getStatus());
        task.execute();
        assertEquals(BackgroundTask.TaskStatus.RUNNING, task.getStatus());
        // Up to 500 rounds of 10 ms, about 5 seconds. Each round idles Robolectric's main looper
        // so the delivery posted to it can run.
        for (int i = 0; i < 500 && task.getStatus() != BackgroundTask.TaskStatus.FINISHED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(BackgroundTask.TaskStatus.FINISHED, task.getStatus());
        assertEquals("loaded", delivered[0]);
        Thread main = Looper.getMainLooper().getThread();
        assertNotEquals(main, threads[0]);
        assertEquals(main, threads[1]);
    }
}
