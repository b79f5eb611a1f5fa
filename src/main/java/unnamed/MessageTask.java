/*
 * Worker thread like a cancellable task, but it reports completion through a Handler message that
 * carries 1 under the key "message1" and makes onFinished run.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class MessageTask extends Thread {

    private volatile boolean cancelled = false;
    private Context context;

    public MessageTask(Context context) {
        this.context = context;
        this.cancelled = false;
    }

    public void sendMessage(int request) {
        Message message = new Message();
        Bundle data = new Bundle();
        data.putInt("message1", request);
        message.setData(data);
        this.handler.sendMessage(message);
    }

    /**
     * Created while the constructor runs, so it binds to the constructing thread's Looper and
     * onFinished runs on that thread; that thread must have a Looper.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int message = msg.getData().getInt("message1");
            // Any other value in the message is ignored.
            if (message == 1) {
                MessageTask.this.onFinished();
            }
        }
    };

    protected abstract void doWork();


    protected void onFinished() {}


    @Override
    public void run() {
        super.run();
        if (!this.cancelled) {
            this.doWork();
        }
        // Checked again after doWork, so a cancel during the work suppresses the message.
        if ((!this.cancelled) && (this.context != null)) {
            this.sendMessage(1);
        }
    }

    public void cancel() {
        this.cancelled = true;
        this.interrupt();
    }
}
