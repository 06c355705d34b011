/*
 * Timer task run seven seconds after a service search, so the client can report when no service
 * was found.
 */
package unnamed;

import java.util.TimerTask;

final class ServiceCheckTask extends TimerTask {

	private BluetoothClient btc;

	ServiceCheckTask(BluetoothClient btc) {
		this.btc = btc;
	}

	public final void run() {
		try
		{
			btc.checkServiceError();
		}
		catch (Exception e)
		{
		}
	}
}
