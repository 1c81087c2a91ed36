package sk.torlevia.infosmart;

import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class ProgramTask implements Runnable {
    OnProgramTaskInteractionListener mListener;
    private GdfData gdfData;
    /**
     * Starts at zero permits; prgGo and thrStop release it to cut the current wait short. A permit
     * that no wait took is dropped by thrStart and the next prgGo, so it cuts no later wait.
     */
    private Semaphore sem = new Semaphore(0);
    private Thread thread;
    private boolean goStop = false;
    private PrgIterator prgIterator = null;

    public ProgramTask(OnProgramTaskInteractionListener mListener) {
        this.mListener = mListener;
        this.gdfData = mListener.getGdfData();
        prgIterator = new PrgIterator(mListener.getGdfData()); // get first display

    }

    public void thrStart() {
        Log.v("Infosmart", "Starting Program Thread");
        synchronized (this) {
            if (thread == null)
                try {
                    goStop = false;
                    sem.drainPermits();

                    thread = new Thread(this);
                    thread.start();
                } catch (IllegalThreadStateException ex) {
                    ex.printStackTrace();
                }
            else
                Log.d("", "ProgramTask.start: thread already running");
        }
    }

    public void thrStop() {
        Log.v("Infosmart", "Stopping Program Thread");
        // Waits at most 100 ms for the thread, then drops the reference; a thread still busy then
        // ends after its current step, even if thrStart has started another.
        try {
            synchronized (this) {
                if (thread == null)
                    return;
                goStop = true;
                sem.release();
            }
            thread.join(100);
            thread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void prgGo(int prg) {
        // Under the same lock as run's step, so a program switch never lands mid-render.
        synchronized (this) {
            prgIterator.go(prg);
            sem.drainPermits();
            sem.release();
        }
        Log.v("Infosmart", "started prg:" + prg);
    }

    @Override
    public void run() {
        long startTime;

        // Each pass shows the current step, advances, then waits that step's time.
        while (true) {
            startTime = System.nanoTime();
            // 100 ms is used while no data is loaded.
            int waitTime = 100;
            boolean isBtAvail = mListener.isBtAvail();
            synchronized (this) {
                if (prgIterator != null) {
                    if (gdfData.getData() != null) {
                        waitTime = prgIterator.getTime();
                        mListener.updateScreen(prgIterator, false, isBtAvail);
                        prgIterator.next();
                    }
                }
            }
            int wt;
            // Remaining ms of this step. Waits over 140 are sliced to 100 so the screen is
            // re-rendered about every 100 ms; 500 ms gives five slices.
            while ((wt = waitTime - (int) ((System.nanoTime() - startTime) / (1000 * 1000))) > 0) {
                if (wt > 140) wt = 100;

                try {
                    // A release from prgGo or thrStop ends the wait at once, so a new program or
                    // stop takes effect without waiting out the step.
                    if (sem.tryAcquire(wt, TimeUnit.MILLISECONDS))
                        break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mListener.updateScreen(prgIterator, true, isBtAvail);
            }

            // Stop is checked only after the wait, which thrStop's release shortens. A thread that
            // thrStart has replaced stops too.
            if (goStop || thread != Thread.currentThread()) break;
        }
        Log.v("Infosmart", "leaving program thread");
    }

    public interface OnProgramTaskInteractionListener {
        public void updateScreen(PrgIterator prgIterator, boolean onlyBtn, boolean btAvail);

        public GdfData getGdfData();

        public boolean isBtAvail();
    }
}
