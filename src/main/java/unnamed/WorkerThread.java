/*
 * Runs one Bluetooth client step on its own thread: by default run calls connectAt with the stored
 * code, and after switchToMode2 it calls serviceConnect instead. An IOException shows the pending
 * screen with an "e20." prefix; code and mode must be set before start.
 */
package unnamed;

import cc.jmap.btgames.jump.BallJumpCanvas;

import java.io.IOException;

public final class WorkerThread extends Thread {

    private int code = 0;
    private int mode = 1;

    public final void setCode(int serviceCode) {
        this.code = serviceCode;
    }

    public final void switchToMode2(int serviceCode) {
        this.mode = 2;
    }
    public final void run() {
        try {
        if (this.mode == 1) {
            BluetoothClient.instance.connectAt(this.code);
        }
        if (this.mode != 2) {
        return;
        }
        BluetoothClient.instance.serviceConnect();
        }
        catch(IOException e) {
			BallJumpCanvas.showPendingScreen("e20."+e.getMessage());
        }
    }
}
