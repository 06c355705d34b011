/*
 * Timer task that cancels the client's running device inquiry, ignoring any failure.
 */
package unnamed;

import java.util.TimerTask;

final class InquiryCancelTask extends TimerTask {

	InquiryCancelTask(BluetoothClient btc) {
	}

	public final void run() {
		try
		{
			if(BluetoothClient.instance.discoveryAgent == null) return;
			
			BluetoothClient.cancelInquiry();
		}
		catch (Exception e)
		{
			
		}
	}
}
