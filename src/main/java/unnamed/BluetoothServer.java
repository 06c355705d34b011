/*
 * Offers the game's serial-port service and serves one client at a time on its own thread, which
 * the constructor starts. The run loop makes the device discoverable, registers a btspp URL with
 * the shared service UUID, and then repeatedly waits for a client with a 120-second
 * ServerTimeoutTask armed. After a client connects, handleConnection exchanges framed packets with
 * the BtConnection queue in the same way as the client. stop() closes the streams and the notifier
 * to end any wait, and state tells onServiceTimeout whether the server is still waiting.
 */
package unnamed;

import cc.jmap.btgames.jump.BallJumpCanvas;
import cc.jmap.btgames.jump.BallJumpMidlet;
import cc.jmap.btgames.jump.GameLogic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable {

	/**
	 * Must equal the client's SERVICE_UUID, or its service search will not match this record.
	 */
	private static final UUID SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040302223", false);
	private LocalDevice localDevice;
	private StreamConnectionNotifier notifier;
	private volatile boolean stopped;
	private StreamConnection connection;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private Thread thread;
	private BtConnection messageQueue = null;
	private ServerTimeoutTask serviceTimeoutTask = null;
	private Timer timer = null;
	private static long lastActivity = 0; 
	
	/**
	 * 0 is idle or stopped, 1 is waiting in acceptAndOpen, 2 is connected, and -1 means the wait
	 * timed out and the server stopped.
	 */
	private int state = 0; 
	
	BluetoothServer(BallJumpMidlet mid, BtConnection queue) {
		messageQueue = queue;
		state = 0;
		thread = new Thread(this);
		thread.start();
	}

	public static void touch() {
		lastActivity = System.currentTimeMillis();
	}
	
    public final void run() {
		
        try {
			localDevice = LocalDevice.getLocalDevice();
			
			try { 
				// If the device cannot be made discoverable, the server still listens; the failure
				// is ignored.
				localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			}
			catch (Exception e)
			{
			}
			
			StringBuffer url = new StringBuffer("btspp://localhost:");
			url.append(SERVICE_UUID.toString()); // service UUID
			url.append(";name=BTGame"); // service name
			url.append(";authorize=false");
			

			System.out.println("bt server url: " + url);
			
			// Under JSR-82, the service record is added to the local service database when
			// acceptAndOpen first runs on this notifier.
			notifier = (StreamConnectionNotifier) Connector.open(url.toString());
			localDevice.getRecord(notifier);

			// When a session ends without stop(), the loop arms a new timer and waits for the next
			// client.
			while (!stopped) {
				connection = null;

				try
				{
					// timeout
					serviceTimeoutTask = new ServerTimeoutTask(this);
					timer = new Timer();				
					timer.schedule(serviceTimeoutTask, 120000L);
				}
				catch (Exception e) { BallJumpCanvas.logBtStatus("e8:" + e.toString()); }
				
				state = 1; // ready to connect
				// Blocks until a client connects or stop() closes the notifier, which throws an
				// IOException.
				connection = notifier.acceptAndOpen();
				state = 2; // connected
				// This pass's timer is no longer needed, so it cannot fire during a later wait.
				if (timer != null) timer.cancel();

				BallJumpCanvas.advanceToConfirm();
				BallJumpCanvas.logBtStatus("serverReadyToPlay()");

				// run
				handleConnection(connection);
			}

		} catch (IllegalArgumentException iae) {
			BallJumpCanvas.logBtStatus("run() IllegalArgumentException");
			stopped = true;
			BallJumpCanvas.showPendingScreen("e1." + iae.getMessage());
		} catch (IOException ioe) {
			BallJumpCanvas.logBtStatus("run() IOException");
			// stop() closes the notifier to end the wait; the player has left, so nothing is shown.
			if (stopped) return;
			stopped = true;
			BallJumpCanvas.showPendingScreen("e2." + ioe.getMessage());
		} catch (SecurityException se) {
			BallJumpCanvas.logBtStatus("run() SecurityException");
			stopped = true;
			BallJumpCanvas.showPendingScreen("e3." + se.getMessage());
		} catch (Exception ex)
		{
			BallJumpCanvas.logBtStatus("run() Exception");
			stopped = true;
			BallJumpCanvas.showPendingScreen("e4." + ex.getMessage());
		}
    }

    /**
     * Acts only while the server is waiting for a client. If a game is already in state 1, the
     * timer is cancelled but the server keeps waiting.
     */
    final void onServiceTimeout() {
    	if(state != 1) return;
    	
    	try
    	{
    		if(timer != null) timer.cancel();
    		
    		if(GameLogic.state == 1) return;
    		
    		BallJumpCanvas.showPendingScreen("e5.no services");
    		// Closing the notifier ends the wait in acceptAndOpen.
    		stop();
    		state = -1;
    	}
    	catch (Exception e)
    	{
    	}
    }
    	
    /**
     * Uses the same framing as the client's loop. Here, a parsing failure is logged and the
     * session goes on, and an IOException ends the session through GameLogic.onBtError.
     */
    private void handleConnection(final StreamConnection connection) {
		byte[] data = new byte[2000];
		// The start of a packet that has not fully arrived, put back before the next read. The
		// largest record, type 2, is 189 bytes.
		byte[] tail = new byte[189];
		int kept = 0;
			
		int lenRead = 0;
		
		try {
			outputStream = connection.openOutputStream();
			inputStream = connection.openInputStream();

			while (!stopped) {
				// check inactivity timer
				long timeNow = System.currentTimeMillis();

				// Reports a timeout when no data has arrived for 20 seconds while a game is in
				// state 1. The check repeats on each pass.
				if(BluetoothServer.lastActivity + 20000 < timeNow)
				{
					if(GameLogic.state == 1)
						GameLogic.onBtError("timeout");
				}

				// receiving data
				int avail = inputStream.available();
				// Reads at most the 2000-byte buffer per pass, after the kept bytes.
				if (avail > data.length - kept) {
					avail = data.length - kept;
				}

				if (avail > 0) {
					System.arraycopy(tail, 0, data, 0, kept);
					lenRead = kept + inputStream.read(data, kept, avail);
					kept = 0;

					// update inactivity timer
					BluetoothServer.lastActivity = timeNow;
					
					try {
					int pos = 0;
					while (pos < lenRead) {
						int p = Packet.findHeader(data, lenRead, pos);

						if (p < 0) {
							// If no header is found, up to 189 trailing bytes are kept and put
							// back in front of the next read.
							kept = Math.min(lenRead - pos, tail.length);
							System.arraycopy(data, lenRead - kept, tail, 0, kept);
							pos = lenRead;
							continue;
						}

						int len = Packet.readInt(data, p + 1);
						if (len <= 0) {
							pos = lenRead;
							continue;
						}
						// Moves past the packet by its length, measured from the header byte.
						pos = p + len;

						messageQueue.receiveFrom(data, lenRead, p);
					}
					} catch (Exception exX) {
						BallJumpCanvas.logBtStatus("bt e1:" + exX.getMessage());						
					}
				}
				
				// write packets
				Packet pk = null;
				while (true) {
					pk = messageQueue.pollSent();

					if (pk == null) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
							BallJumpCanvas.logBtStatus("bt e2:" + e.getMessage());							
						}
						break;
					}

					int pklen = pk.getLength();
					byte[] temp = pk.toBytes();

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

		} catch (IOException e) {
			e.printStackTrace();
			GameLogic.onBtError("ioe");
		} finally {
			try {
				if(inputStream != null)
				inputStream.close();
			} catch (IOException e) {
			}
			try {
				if(outputStream != null)
				outputStream.close();
			} catch (IOException e) {
			}
			try {
				if(connection != null)
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sets stopped before closing anything, so the IOException that acceptAndOpen or a read then
	 * throws is treated as a normal stop and shows no error.
	 */
	final void stop() {
		stopped = true;

		try {
			if(inputStream != null)
				inputStream.close();
		} catch (IOException e) {
		}
		
		try {
			if(outputStream != null)
			outputStream.close();
		} catch (IOException e) {
		}
		
		try {
			if(connection != null)
			connection.close();
		} catch (IOException e) {
		}
		
		try {
			if(notifier != null)
			notifier.close();
		} catch (IOException e) {
		}
		
		if(timer != null)
		{
			try
			{
				timer.cancel();
			}
			catch (Exception e)
			{
			}
		}

		state = 0;
	}
}
