/*
 * Walks a program held in GdfData's byte array as 3-byte records of command, display position and
 * duration in ticks. pc points at the current record, and programStart is kept so that command 9
 * can loop back to it. Every method is synchronized, so go from one thread and next or getTime
 * from another see a consistent pc.
 */
package sk.torlevia.infosmart;

import android.graphics.Bitmap;

public class PrgIterator {
    /**
     * Duration byte 61 gives (int) (61 × 16.384) = 999 ms.
     */
    private static final double MS_PER_TICK = 16.384;
    private int pc;
    private int programStart;
    private GdfData gdfData;

    PrgIterator(GdfData gdfData) {
        this.gdfData = gdfData;
        pc = gdfData.prgGetStart(0);
        programStart = pc;
    }

    public synchronized void go(int program) {
        pc = gdfData.prgGetStart(program);
        programStart = pc;
    }

    public synchronized int getDispPos() {

        // A programStart of 0 means there is no program, and -1 is returned instead of a display
        // position.
        return (programStart == 0) ? -1 : (gdfData.getData()[pc + 1] & 0xff);
    }

    private synchronized int getCmd() {
        return gdfData.getData()[pc] & 0xff;
    }

    public synchronized int getTime() {
        return (int) (MS_PER_TICK * (gdfData.getData()[pc + 2] & 0xff));
    }

    public synchronized Bitmap renderScreen(Bitmap bitmap) {
        return gdfData.renderScreen(getDispPos(), bitmap);
    }

    public synchronized int getDispData(byte[] dataOut, int offset) {
        return gdfData.getDispData(getDispPos(), dataOut, offset);
    }

    /**
     * Moves ahead one 3-byte record. Command 1 returns true, and command 9 returns to programStart
     * and returns true. Any other command returns false, but pc stays advanced. When pc is 0,
     * nothing moves.
     */
    public synchronized boolean next() {
        boolean ret = false;
        if (pc != 0) {
            pc += 3;
            if (getCmd() == 1) {
                ret = true;
            } else if (getCmd() == 9) {
                pc = programStart;
                ret = true;
            }
        }
        return ret;
    }
}
