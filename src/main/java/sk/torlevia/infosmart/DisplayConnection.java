/*
 * Holds one Bluetooth serial link to a bonded device named "infosign" and exchanges raw bytes with
 * it. enable stores the default adapter in a static field and asks the user to turn Bluetooth on.
 * checkConnection then finds the device, connects, and keeps the socket's two streams, which
 * sendData, readAll and recvAck use. A failed write or a dropped socket closes and nulls the
 * socket and both streams, so isAvail turns false until checkConnection reconnects. Callers share
 * one instance through getDefaultConnection, and the I/O methods other than btread synchronize on
 * it.
 */
package sk.torlevia.infosmart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class DisplayConnection {
	
	// Serial Port Profile UUID, which the sign listens on
	private static final UUID SPP_UUID=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Request code for the enable prompt started by enable and checkBluetoothState; onResult does
	 * not compare against it.
	 */
	public static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Static, so it is shared by every instance, and only enable sets it; until then
	 * checkConnection, checkBluetoothState and isAvail treat Bluetooth as absent.
	 */
	private static BluetoothAdapter bluetooth=null;

	OutputStream  bOutputStream=null;
	InputStream bInputStream=null;
	BluetoothSocket bSocket=null;
	
	/**
	 * Remaining poll budget for btread, in roughly one-millisecond steps; recvAck sets it once, so
	 * all reads of one acknowledgement share the same budget.
	 */
	private int readto=0;

	/**
	 * Writes the string's bytes in the platform default charset without flushing. Returns false
	 * when there is no stream or the write fails, and a failure also closes the link.
	 */
	public synchronized boolean sendData(String data) {
		boolean res=false;
		if (bOutputStream!=null) {
			Log.w( "InfoSmart", "BT Sending data: "+data );
			try {
				bOutputStream.write(data.getBytes());
				res=true;
			} catch (IOException e) {
				Log.w( "InfoSmart", "bt exception: "+e.getMessage() );
				btclose();
			}
		}
		return res;
	}

	/**
	 * Closes input, output and socket in that order; if one close throws, the rest are skipped,
	 * but all three fields are still nulled, which is what isAvail and checkConnection test.
	 */
	private void btclose() {
		Log.i("Infosmart","closing bt socket!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		try {
    		if (bInputStream!=null) bInputStream.close();
    		if (bOutputStream!=null) bOutputStream.close();
            if (bSocket!=null) bSocket.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		bSocket=null;
    		bOutputStream=null;
    		bInputStream=null;
	}
	
	/**
	 * Polls available() instead of blocking on read(), so a silent device cannot hang the caller;
	 * each empty poll sleeps and spends one unit of readto. When the budget reaches zero, the
	 * thrown timeout is caught here and -1 is returned, as it is when there is no stream.
	 */
	public int btread() {
		int res=-1;
		if (bInputStream==null) return res;
		
		try {
			while (readto>0) {
    			if (bInputStream.available()>0) {
    				res=bInputStream.read();
    				return res;
    			} else {
    				Thread.sleep(1);
    				readto--;
    			}
    		}
			throw new IOException("read timeout");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return res;
	}

	/**
	 * Discards only bytes already buffered, without waiting, so a following recvAck sees only
	 * input that arrives afterwards.
	 */
	public synchronized void  readAll() {
		if (bInputStream==null) return;
		try {
			while (bInputStream.available()>0) {
				bInputStream.read();
			}
		} catch (IOException e) {
			Log.w( "InfoSmart", "bt exception: "+e.getMessage() );
		}
	}
	
	/**
	 * Skips bytes until 0xAA, then expects 0xAC, one value byte and 0x7F; for AA AC 05 7F it
	 * returns 5. A wrong second or fourth byte yields -1 without searching for a new 0xAA, and a
	 * timeout during the search also yields -1.
	 */
	public synchronized int recvAck() {
		int res=-1;
		if (bInputStream==null) return res;
		try{
			
			// About 100 empty polls for the whole reply, not for each byte: if the first byte
			// arrives after 30 empty polls, 70 remain for the rest.
			readto=100;
			int ch=0;
			do {
				ch=btread();
				if (ch<0) throw new IOException("bt read error (eof)");
			} while (ch!=0xaa);
			if (btread()==0xac)	{
				ch=btread();
				if (btread()==0x7f) {
					res=ch&255;
				}
			}
		} catch (IOException e) {
			Log.w( "InfoSmart", "bt exception: "+e.getMessage() );
		}
		return res;
	}

	/**
	 * Writes the first len bytes and flushes; a failure returns false and closes the link, as in
	 * the string version.
	 */
	public synchronized boolean sendData(byte[] data, int len) {
		boolean res=false;
		if (bOutputStream!=null) {
			Log.w( "InfoSmart", "BT Sending bin data." );
			try {
				bOutputStream.write(data,0,len);
				bOutputStream.flush();
				Log.w( "InfoSmart", "BT data sent." );
				res=true;
			} catch (IOException e) {
				Log.w( "InfoSmart", "bt exception: "+e.getMessage() );
				btclose();
			}
		}
		return res;
	}

	private static DisplayConnection defaultConnection=null;
	/**
	 * Lazily creates one shared instance; the class lock keeps concurrent first calls from
	 * creating two.
	 */
	public static synchronized DisplayConnection getDefaultConnection() {
		if (defaultConnection==null) defaultConnection=new DisplayConnection();
		return defaultConnection;
	}
	
	public boolean isAvail() {
        synchronized (this) {
			// True only after enable has found an adapter and a connection has opened both
			// streams.
			return (bluetooth!=null) && (bInputStream!=null) && (bOutputStream!=null);
		}
	}

	/**
	 * Drops a socket that is no longer connected, with its streams, then tries bonded devices named
	 * "infosign" until one socket is created. Any runtime exception, such as a null device name,
	 * yields false.
	 */
	public boolean checkConnection() {
		boolean res=false;
		try {
	    	if (bluetooth==null) Log.v("Infosmart", "bt null");
	        else if (!bluetooth.isEnabled()) Log.v("Infosmart", "bt disabled");
	        else {
	        	boolean ok=false;
	        	
	        	// ok records that a socket already exists; if that socket has dropped, the branch
	        	// below clears ok again and searches afresh.
	        	if (bSocket!=null) ok=true;
	        	
	        	if (bSocket!=null) {
	        		if (!bSocket.isConnected()) {
	        			btclose();
	        		}
	        	}
	        	if (bSocket==null) {
		        	ok=false;

		        	Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
			    	if (pairedDevices.size() > 0) {
			    		for (BluetoothDevice device: pairedDevices) {
			    			if (device.getName().equals("infosign")) {
			    				Log.i( "InfoSmart", "Connecting to: "+device.getName()+":"+device.getAddress());
			    				try {
			    					bSocket=device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			    					if (bSocket!=null) {
			    						if (bOutputStream==null) {
			    							bSocket.connect();
			    				    		bOutputStream=bSocket.getOutputStream();
			    				    		bInputStream=bSocket.getInputStream();
			    						}
			    					}
			    					// The first matching device whose socket creation and connect
			    					// succeed ends the search; an IOException moves on to the next
			    					// device with that name.
			    					ok=true;
			    					break;
			    				} catch (IOException e) {
			    					Log.w( "InfoSmart", "con exception: "+e.getMessage() );
			    				}
			    			}
			    		}
			    	}
	        	}
	        	
	        	if (ok) {
	        		// The socket itself decides the result, so an existing socket that is still
	        		// connected returns true without a new connect.
	        		res=bSocket.isConnected();
	        	}
	        }
	        
		} catch (Exception ex) {
			Log.w( "InfoSmart", "bt con exception: "+ex.getMessage() );
		}
		return res;
	}
	
	/**
	 * check bluetooth state, reconnect display if necessary
	 * @param activity
	 */
	public void checkBluetoothState(Activity activity) {
		// Does nothing before enable has set the adapter. With Bluetooth off it prompts the user;
		// otherwise it runs checkConnection and drops the result.
		if (bluetooth!=null) {
        	if (!bluetooth.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        	} else checkConnection();
		}
	}
	
	public void enable(Activity activity) {        
        // Must run before the other methods, since only this sets the static adapter; a device
        // without Bluetooth leaves it null.
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        if(bluetooth == null)
        {
            Log.d("","bluetooth not supported");
        }
        else
        {
            if(!bluetooth.isEnabled()) 
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }                    
        }
	}
	

	public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED closes the activity; RESULT_OK does nothing more; any other code checks
        // again. requestCode is ignored.
        if (resultCode == Activity.RESULT_CANCELED)  {                     
        	activity.finish(); 
        } else {
        	if (resultCode!=Activity.RESULT_OK) checkBluetoothState(activity);
        }	
	}
	
	public String [] getDisplayList() {
		String [] res=new String[0];
		return res;
	}
	
	public void connect(String disp) {
	}
	
	public boolean isConnected() {
		return false;
	}
	
}
