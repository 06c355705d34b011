/*
 * Timer task that passes the server's 120-second wait timeout on to
 * BluetoothServer.onServiceTimeout.
 */
package unnamed;

import java.util.TimerTask;

final class ServerTimeoutTask extends TimerTask  {

	private BluetoothServer owner;

	ServerTimeoutTask(BluetoothServer owner) {
		this.owner = owner;		
	}

	@Override
	public final void run() {
			owner.onServiceTimeout();
	}
}
