/*
 * Worker thread that runs doWork once unless cancelled, then posts onFinished to the activity's UI
 * thread if it is still not cancelled.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public abstract class CancellableTask extends Thread {

    private volatile boolean cancelled = false;
    private Context context;

    public CancellableTask(Activity context) {
        this.context = context;
        this.cancelled = false;
    }


    protected abstract void doWork();


    protected void onFinished() {}


    @Override
    public void run() {
        super.run();
        if (!this.cancelled) {
            this.doWork();
        }
        // Cancellation is checked again after doWork, so a cancel during the work suppresses
        // onFinished.
        if ((!this.cancelled) && (this.context != null)) {
            ((Activity) this.context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    CancellableTask.this.onFinished();
                }
            });
        }
    }

    /**
     * The interrupt lets interruptible waits inside doWork end early.
     */
    public void cancel() {
        this.cancelled = true;
        this.interrupt();
    }

}
