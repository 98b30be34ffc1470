package com.garnotra.picture;

/**
 * A job that runs on its own thread while an AlertScreen shows its message
 * and progress. When run() returns and the task was not cancelled, the
 * AlertScreen hands it to its listener.
 */
public abstract class NetworkTask implements Runnable {
    /** 0 done, 2 reading, 3 cancelled, 4 failed. */
    public int status = 0;
    /** 0..100 */
    protected int progress = 0;
    protected Thread taskThread = null;
    private String message = null;
    AlertScreen alert = null;

    public void execute() {
        taskThread = new Thread(new Runnable() {
            public void run() {
                NetworkTask.this.run();
                if (3 != status && null != alert)
                    alert.taskEnded();
            }
        });
        taskThread.start();
    }

    public synchronized void cancel() {
        status = 3;
    }

    public void setMessage(String message) {
        this.message = message;
        update();
    }

    public String getMessage() {
        return message;
    }

    /** A cancelled task stays cancelled. */
    public void setStatus(int status) {
        if (3 != this.status)
            this.status = status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        update();
    }

    public void advance(int step) {
        setProgress(progress + step);
    }

    private void update() {
        if (null != alert)
            alert.repaint();
    }
}
