/*
 * Finds other devices over Bluetooth and connects to the game's service on one of them, then
 * exchanges game packets over that link. The constructor makes a thread without starting it.
 * requestSearch("") starts it, and run() does one device inquiry that fills the static devices
 * list through the deviceDiscovered callback. connectAt(index) searches that device for the
 * service, servicesDiscovered collects the records, and connectAllServices opens the first URL
 * that works. connectToUrl then loops, reading framed packets into the BtConnection queue and
 * writing the queue's outgoing packets. It also stores the connected name and URL as records 1 and
 * 2 of the "bt" record store.
 */
package unnamed;

import cc.jmap.btgames.jump.BallJumpCanvas;
import cc.jmap.btgames.jump.BallJumpMidlet;
import cc.jmap.btgames.jump.GameLogic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BluetoothClient implements Runnable, DiscoveryListener {

	// save
	public static String friendlyName = "";
	/**
	 * Connection URL of the last device that was opened. It is read from record 2 at start and
	 * written back on every successful open.
	 */
	public static String url = "";
	/**
	 * Name of the most recently discovered device; disconnect resets it to "".
	 */
	public static String lastDeviceName = "";
	/**
	 * Copied into friendlyName when connectToUrl opens a connection; the value is set outside this
	 * class.
	 */
	public static String pendingName = "";

	private StreamConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	/**
	 * Must match the UUID that BluetoothServer registers, or the service search finds nothing.
	 */
	private static final UUID SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040302223", false);

	public DiscoveryAgent discoveryAgent;
	/**
	 * Volatile because the search thread, the timer threads and the connection loop all read it,
	 * while disconnect and the error paths set it.
	 */
	private volatile boolean stopped;

	private Thread thread;
	/**
	 * Service records from servicesDiscovered. They are cleared before each service search and on
	 * disconnect.
	 */
	private Vector services = new Vector();
	/**
	 * Written by inquiryCompleted and read by runInquiry after its wait ends.
	 */
	private int inquiryStatus;
	/**
	 * One transaction ID per device index. A slot is -1 when the search failed to start or has
	 * completed.
	 */
	private int[] searchIds;
	private UUID[] uuids;
	private int[] attributeIds;

	/**
	 * searching allows one inquiry per thread, connecting lets only the first connectAt run a
	 * service search, and linking lets only the first connectAllServices connect.
	 */
	private boolean searching = false;
	private boolean connecting = false;
	private boolean linking = false;
	private BtConnection messageQueue = null;

	public static Vector devices = new Vector();
	public static BluetoothClient instance = null;
	/**
	 * Time of the last received data, compared with a 20-second idle window in the connection
	 * loop.
	 */
	private static long lastActivity = 0; 
	
	/**
	 * Clears the shared device list and registers this object as instance, which the static
	 * cancelInquiry and InquiryCancelTask use.
	 */
	BluetoothClient(BallJumpMidlet mid, BtConnection queue) {
		this.messageQueue = queue;
		devices.removeAllElements();
		services.removeAllElements();
		searchIds = null;
		instance = this;
		thread = new Thread(this);
	}
	
	/**
	 * Resets the idle timer; the connection loop does the same on every read.
	 */
	public static void touch() {
		lastActivity = System.currentTimeMillis();
	}
	
	/**
	 * Loads the saved name and URL. On any failure, such as an empty store on first run where
	 * getRecord(1) throws, it calls saveData, which creates records 1 and 2 from the current
	 * values.
	 */
	public static void restoreData() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("bt", true);

			byte[] data = rs.getRecord(1);
			byte[] data2 = rs.getRecord(2);
			
			rs.closeRecordStore();
			
			// Decoded with the platform default encoding, which matches the getBytes calls in
			// saveData.
			friendlyName = new String(data);
			url = new String(data2);
			
			System.out.println("restoreData() friendlynane:" + friendlyName + "/url:" + url);
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Closes the store when reading a record failed while it was open.
				if (rs != null) rs.closeRecordStore();
			} catch (Exception closeError) {
			}
			saveData();
		}
		
		System.out.println("restoreData #N");
	}

	public static boolean hasDevices()
	{
		if (devices.size() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Runs on the search thread. If no discovery agent can be obtained, the error is only logged
	 * and the thread ends without starting an inquiry.
	 */
	public final void run() {
		boolean initialized = false;
		try {
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			initialized = true;
		} catch (Exception e) {
			System.err.println("Can't initialize bluetooth: " + e);
		}

		if (!initialized)
			return;

		// searchServices only reports services whose records contain every UUID in this set, so
		// the server's record must carry both.
		uuids = new UUID[2];
		uuids[0] = new UUID(4353L);
		uuids[1] = SERVICE_UUID;
		
		attributeIds = new int[1];
		attributeIds[0] = 0x4321; // service attribute ID

		runSearchLoop();
	}

	/**
	 * getFriendlyName(false) may return a cached name without contacting the device. A null name
	 * becomes "UNKNOWN", a blank name becomes the Bluetooth address, and an IOException also gives
	 * "UNKNOWN".
	 */
	public static String deviceName(final RemoteDevice device) {
		String name = null;

		try {
			name = device.getFriendlyName(false);

			if (name == null) {
				name = "UNKNOWN";
				lastDeviceName = name;
			}
			if (name.trim().equals(""))
				name = device.getBluetoothAddress();
		} catch (IOException ioe) {
			name = "UNKNOWN";
		}

		return name;
	}

	/**
	 * Ignores devices that are already listed (by equals). Because the check is size > 20, the
	 * list stops growing at 21 entries.
	 */
	public final void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
		if (devices.size() > 20)
			return;

		if (devices.indexOf(remoteDevice) == -1) {
			devices.addElement(remoteDevice);
			try
			{
				lastDeviceName = deviceName(remoteDevice);
				BallJumpCanvas.repaintCanvas();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Each call creates its own Timer, and the inquiry is cancelled 400 ms later.
	 */
	public final void scheduleInquiryCancel() {
		java.util.Timer timer = new java.util.Timer();
		java.util.TimerTask task = new InquiryCancelTask(this);
		
		timer.schedule(task, 400);
	}

	/**
	 * If instance is null, the NullPointerException is absorbed by the catch.
	 */
	public static void cancelInquiry() {
		try {
			if(instance.discoveryAgent == null) return;

			instance.discoveryAgent.cancelInquiry(instance);
		}
		catch (Exception e)
		{
			
		}
	}

	public final void inquiryCompleted(final int status) {
		this.inquiryStatus = status;
		BallJumpCanvas.logBtStatus("bt inquiryCompleted()");
		BallJumpCanvas.showDeviceList();
	}

	/**
	 * May be called several times per search. Each batch is appended before the canvas is asked to
	 * start connecting, so the records are in place when connectAllServices runs.
	 */
	public final void servicesDiscovered(final int transID, final ServiceRecord[] servRecord) {
		for (int i = 0; i < servRecord.length; i++) {
			services.addElement(servRecord[i]);
		}
		
		BallJumpCanvas.logBtStatus("servicesDiscovered size:" + servRecord.length);
		BallJumpCanvas.startServiceConnect();
	}

	/**
	 * Transaction IDs that are not in searchIds are ignored.
	 */
	public final void serviceSearchCompleted(final int transID, final int respCode) {
		int index = -1;
		for (int i = 0; i < searchIds.length; i++) {
			if (searchIds[i] == transID)
			{
				index = i;
				break;
			}
		}
		
		if(index != -1) 
			searchIds[index] = -1;
	}

	/**
	 * An empty name starts the inquiry thread. Any other value is used as a connection URL and
	 * opened by SearchTask on a timer thread 200 ms later.
	 */
	final void requestSearch(final String deviceName) {
		
		if(deviceName.equals("")) 
		{
			thread.start();
		}
		else {
			SearchTask st = new SearchTask(this, deviceName);
			java.util.Timer timer = new java.util.Timer();
			timer.schedule(st, 200);
		}

		BallJumpCanvas.logBtStatus("bt requestSearch() #N");
	}

	/**
	 * Sets stopped first, so the loops on other threads exit. Closing the streams makes a read
	 * that is in progress fail instead of blocking.
	 */
	final void disconnect() {
		// try stop all threads
		stopped = true;
		// wakes the search thread waiting in runInquiry, which then ends
		synchronized (this) {
			notifyAll();
		}
		
		// close streams
		
		try {
			if(inputStream != null)
				inputStream.close();
			inputStream = null;
		}
		catch (Exception e)
		{
		}
		
		try {
			if(outputStream != null)
				outputStream.close();
			outputStream = null;
		}
		catch (Exception e)
		{
		}
		
		try {
			if(connection != null)
				connection.close();
			connection = null;
		}
		catch (Exception e)
		{
		}

		lastDeviceName = "";
		
		// close searches
		if(discoveryAgent != null)
		{
			try
			{
				discoveryAgent.cancelInquiry(this);
			}
			catch (Exception e)
			{
			}
			
			try
			{
				// If searchIds is already null, the loop throws at once and the catch swallows it,
				// so nothing is cancelled.
				for(int i = 0; i < searchIds.length; i++)
				{
					discoveryAgent.cancelServiceSearch(searchIds[i]);
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// reset
		services.removeAllElements();
		searchIds = null;
	}

	/**
	 * Whether or not the inquiry finds devices, the next pass returns at the searching check, so
	 * each thread runs at most one inquiry.
	 */
	private synchronized void runSearchLoop() {
		while (!stopped) {
			if (stopped) {
				System.out.println("processImagesSearchDownload #2A");
				return;
			}

			// One inquiry per client: a second pass ends the thread instead of spinning.
			if (searching == true) return;

			searching = true;
			
			if (!runInquiry()) {
				System.out.println("processImagesSearchDownload #2B");
				return;
			}
			
			if (devices.size() == 0) {
				System.out.println("processImagesSearchDownload #2C");
				continue;
			}
		}
	}

	public final void connectAt(final int index) throws IOException {
		if (!connecting) {
			connecting = true;
			
			if (!searchServices(index))
				return;
		}

		connectAllServices();
	}

	public final void serviceConnect() throws IOException {
		BallJumpCanvas.logBtStatus("#1 serviceConnect()");
		connectAllServices();
	}
	
	// //////////////////////////////////////////////////

	private boolean runInquiry() {
		// The list is emptied, so the device indexes used by connectAt refer only to this
		// inquiry's results.
		devices.removeAllElements();
		try {
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException bse) {
			BallJumpCanvas.showPendingScreen("e11." + bse.getMessage());
			// A start failure is shown but still returns true; the search loop then ends.
			return true;
		}

		try {
			synchronized (this) {
				this.wait();
			}
		} catch (InterruptedException ie) {
			System.err.println("Unexpected interruption: " + ie);
			return false;
		}

		System.out.println("searchDevices() #4");

		// A wake-up caused by disconnect ends the search loop here, before the status is checked.
		if (stopped)
			return false;

		switch (inquiryStatus) {
		case DiscoveryListener.INQUIRY_COMPLETED: {
			System.out.println("searchDevices() INQUIRY_COMPLETED");
			if (devices.size() == 0) {
				BallJumpCanvas.showPendingScreen("e12.INQUIRY_COMPLETED");
			}
		}
			break;
		// INQUIRY_ERROR shows its message and then falls through into the TERMINATED case, which
		// also empties the device list.
		case DiscoveryListener.INQUIRY_ERROR:
			System.out.println("searchDevices() INQUIRY_ERROR");
			BallJumpCanvas.showPendingScreen("e12.INQUIRY_ERROR");
		case DiscoveryListener.INQUIRY_TERMINATED:
			System.out.println("searchDevices() INQUIRY_TERMINATED");
			devices.removeAllElements();
			break;
		// Any other status value disconnects and ends the search loop.
		default:
			disconnect();
			return false;
		}

		return true;
	}

	/**
	 * An index of -1 searches every device; any other index searches only that device. searchIds
	 * is sized for all devices, so with 3 devices and index 1 it becomes {0, id, 0}.
	 */
	private boolean searchServices(int index) {
		services.removeAllElements();
		boolean servicesFound = false;
		searchIds = new int[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			
			if(index != -1) {
				if(index != i) {
					continue;
				}
			}
			
			RemoteDevice remoteDevice = (RemoteDevice) devices.elementAt(i);
			System.out.println("searchServices device:" + remoteDevice);
			try {
				searchIds[i] = discoveryAgent.searchServices(attributeIds, uuids, remoteDevice, this);
				servicesFound = true;
			} catch (BluetoothStateException bse) {
				System.err.println("Can't search services for: " + remoteDevice.getBluetoothAddress() + " due to " + bse);
				searchIds[i] = -1;
			}
		}

		if (!servicesFound) {			
			BallJumpCanvas.logBtStatus("Can't search services.");
			BallJumpCanvas.showPendingScreen("e13.not search services");
			return false;
		}
		
		// Seven seconds later, ServiceCheckTask reports an error if no record has arrived by then.
		ServiceCheckTask sct = new ServiceCheckTask(this);
		java.util.Timer timer = new java.util.Timer();
		timer.schedule(sct, 7000);

		return true;
	}

	/**
	 * Shows the error only when no service records exist and no connection stream is open.
	 */
	public final void checkServiceError() {
		if(services.size() == 0)
		{
			if(outputStream == null) {
				BallJumpCanvas.showPendingScreen("e14.checkIfNoServiceError");
			}
		}
	}
	
	// connect to (bluetooth) url
	private boolean connectToUrl(final String url) {
		boolean res = false;
		
		try {
			// Blocks until the link opens or fails. A failure goes to the outer catches, which set
			// stopped and return false, so the caller tries the next record.
			connection = (StreamConnection) Connector.open(url);

			// save connected device
			friendlyName = pendingName;
			// The name and URL are saved as soon as the link opens, before the streams are
			// obtained.
			BluetoothClient.url = url;
			BluetoothClient.saveData();
			
			// run
			byte[] data = new byte[2000];
			// The start of a packet that has not fully arrived, put back before the next read.
			// The largest record, type 2, is 189 bytes.
			byte[] tail = new byte[189];
			int kept = 0;

			int lenRead = 0;
			
			try {
				outputStream = connection.openOutputStream();
				inputStream = connection.openInputStream();

				BallJumpCanvas.logBtStatus("connected openConnection()");
				BallJumpCanvas.onBtClientConnected();

				while (!stopped) {
					// check inactivity timer
					long timeNow = System.currentTimeMillis();

					// For example, if the last data came at 10 000 ms and now is 30 001 ms, 20 000
					// ms have passed and a game in state 1 is told it timed out. The check repeats
					// each pass, about every 50 ms when idle.
					if(BluetoothClient.lastActivity + 20000 < timeNow)
					{
						if(GameLogic.state == 1)
							GameLogic.onBtError("timeout");
					}

					// receiving data
					int avail = inputStream.available();
					// Never read past the 2000-byte buffer after the kept bytes; the rest waits for
					// the next pass.
					if (avail > data.length - kept) {
						avail = data.length - kept;
					}

					if (avail > 0) {
						// The kept bytes go back to the start of the buffer, so a split packet is
						// rebuilt. For example, with 189 bytes kept, the read may add at most 1811
						// bytes at offset 189.
						System.arraycopy(tail, 0, data, 0, kept);
						lenRead = kept + inputStream.read(data, kept, avail);
						kept = 0;

						// update inactivity timer
						BluetoothClient.lastActivity = timeNow;
						
						int pos = 0;
						while (pos < lenRead) {
							// A negative result means no header remains from pos onward. Up to 189
							// trailing bytes are then kept for the next read. For example, with
							// lenRead 300 and pos 250, the last 50 bytes are kept.
							int p = Packet.findHeader(data, lenRead, pos);
							if (p < 0) {
								kept = Math.min(lenRead - pos, tail.length);
								System.arraycopy(data, lenRead - kept, tail, 0, kept);
								pos = lenRead;
								continue;
							}

							// The length is read just after the header byte. A zero or negative
							// length drops the rest of this buffer.
							int len = Packet.readInt(data, p + 1);
							if (len <= 0) {
								pos = lenRead;
								continue;
							}
							// The next search starts len bytes after the header, so len is
							// measured from the header byte.
							pos = p + len;

							// The queue receives the whole buffer and the header offset, and
							// parses the packet itself.
							messageQueue.receiveFrom(data, lenRead, p);
						}
					}
					
					// write packets
					Packet pk = null;
					// Each pass sends every queued packet and sleeps 50 ms only once the queue is
					// empty.
					while (true) {
						pk = messageQueue.pollSent();

						if (pk == null) {
							try {
								Thread.sleep(50);
							} catch (Exception e) {
								BallJumpCanvas.showPendingScreen("e15." + e.getMessage()); 
							}
							break;
						}

						int pklen = pk.getLength();
						byte[] temp = pk.toBytes();

						// The receive buffer is reused for sending; this is safe because this
						// pass's received data has already been parsed.
						System.arraycopy(temp, 0, data, 0, pklen);

						try {
							outputStream.write(data, 0, pklen);
							outputStream.flush();
						} catch (IOException e) {
							e.printStackTrace();
							// the link is gone: reported below like a failed read
							throw e;
						}
					}
				}

			} catch (IOException exception) {
				exception.printStackTrace();
				GameLogic.onBtError("ioe");
			} finally {
				try {
					if(inputStream != null)
						inputStream.close();
					inputStream = null;
				} catch (Exception e) {
				}

				try {
					if(outputStream != null)
						outputStream.close();
					outputStream = null;
				} catch (Exception e) {
				}

				try {
					if(connection != null)
						connection.close();
					connection = null;
				} catch (Exception e) {
				}
			}

			// Still true after a lost link, so connectAllServices does not move on to another
			// record once a connection had opened.
			res = true;

		} catch (IllegalArgumentException iae) {
			BallJumpCanvas.logBtStatus("run() IllegalArgumentException");
			stopped = true;
			BallJumpCanvas.showPendingScreen("e16." + iae.getMessage());
			res = false;
		} catch (IOException ioe) {
			BallJumpCanvas.logBtStatus("run() IOException");
			stopped = true;
			BallJumpCanvas.showPendingScreen("e17." + ioe.getMessage());
			res = false;
		} catch (SecurityException se) {
			BallJumpCanvas.logBtStatus("run() SecurityException");
			stopped = true;
			BallJumpCanvas.showPendingScreen("e18." + se.getMessage());
			res = false;
		} finally {
			try {
				if(connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
		
		return res;
	}

	/**
	 * Blocks for the whole game session, because connectToUrl returns only when the link ends.
	 * getConnectionURL(0, false) asks for no authentication or encryption and does not require the
	 * master role.
	 */
	private void connectAllServices() {
		// One tap runs this from connectAt and from servicesDiscovered; only the first to see a
		// service record connects.
		synchronized (services) {
			if (linking || services.size() == 0) return;
			linking = true;
		}
		for (int i = 0; i < services.size(); i++) {
			ServiceRecord serviceRecord = (ServiceRecord) services.elementAt(i);
			
			String url = serviceRecord.getConnectionURL(0, false);

			BallJumpCanvas.logBtStatus("bt url():" + url);

			boolean ok = connectToUrl(url);
			
			
			if (ok)
				break;
			
		}
	}
	
	/**
	 * Names longer than 20 characters are cut to their first 19; for example, a 25-character name
	 * keeps characters 0 to 18, while a name of exactly 20 is kept whole.
	 */
	private static void saveData() {
		
		if(friendlyName.length() > 20) {
			friendlyName = friendlyName.substring(0, 19);
		}
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("bt", true);
			
			// Next ID 1 means the store never held a record, so the two adds create IDs 1 and 2
			// that restoreData reads.
			if ( rs.getNextRecordID() == 1 )
			{
				rs.addRecord(friendlyName.getBytes(), 0, friendlyName.getBytes().length);
				rs.addRecord(url.getBytes(), 0, url.getBytes().length);
			}
			else
			{
				// save
				rs.setRecord(1, friendlyName.getBytes(), 0, friendlyName.getBytes().length);
				rs.setRecord(2, url.getBytes(), 0, url.getBytes().length);					
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			// Closed here, so a failed write does not leave the store open.
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("saveData #N");
	}

	/**
	 * Lets SearchTask reach the private connectToUrl.
	 */
	static boolean callConnect(BluetoothClient b, String url) {
		return b.connectToUrl(url);
	}
}
