package unnamed;

import java.util.TimerTask;

/**
 * Run 200 ms after requestSearch; searchName is used as the connection URL.
 */
final class SearchTask extends TimerTask {

	private BluetoothClient owner;
	private String searchName;

	public SearchTask(BluetoothClient btc, String searchName) {
		this.owner = btc;
		this.searchName = searchName;
	}

	public final void run() {
		try
		{
			BluetoothClient.callConnect(owner, searchName);
		}
		catch (Exception e)
		{
		}
	}
}
