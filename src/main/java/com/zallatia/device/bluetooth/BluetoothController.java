/*
 * Manages one Bluetooth RFCOMM link to a paired card reader and moves raw bytes over it.
 * CheckDeviceThread retries initWithThread every two seconds until a bonded device matching the
 * configured reader type is found and btConnect opens the socket streams. A broadcast receiver
 * flips the static connection flag on ACL connect and disconnect and forwards those events to the
 * two listeners. Commands go out through the sendCommand variants, which poll the input stream.
 * Swipes are collected by SwipeDataReceiver calling readMSR in a loop, and waitingForResult keeps
 * command sends from running while that poll is active.
 */
package com.zallatia.device.bluetooth;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothController extends Activity {
	private static final String TAG = "SDK::BT Controller";
    private BluetoothDevice btDevice=null;
    private BluetoothAdapter mBluetoothAdapter;
    private Context ctx=null;
    private BluetoothControllerMsg _btMsg = null;
    private IntentFilter mBTFilter = null;
    private Set<BluetoothDevice> pairedDevices;
    private boolean result = false;
    private BroadcastReceiver btReceiver = null;
    
    private InputStream is = null;
    private OutputStream os = null;
    /**
     * Static, so it is shared by every instance; it becomes true only through the ACL connected
     * broadcast and false on disconnect, close or cancel, and every read and send checks it first.
     */
    private static boolean connection = false;
    private BluetoothSocket mmSocket = null;
    
    private PendingIntent pi;
    /**
     * Static and overwritten by each constructor call, so callbacks from every instance go to the
     * listener passed in last.
     */
    private static IDTechBluetoothMsg _msg = null;
    private byte[] temp;
        
    private SwipeDataReceiver swipeThread;    
    private CheckDeviceThread checkThread;
    
    /**
     * True while a swipe poll is running; sendCommand, sendCommandOnly and sendCommandFw do
     * nothing while it is set.
     */
    private boolean waitingForResult = false;
    private int swipeCount = 0;
    /**
     * Counted in empty polls, not seconds: each empty SwipeDataReceiver pass sleeps 100 ms, about
     * 300 ms inside readMSR and another 100 ms, so the default 200 gives roughly 100 seconds.
     */
    private int swipeTimeoutSec;
    private byte[] swipeBuffer;
    private boolean registered = false;
    /**
     * Static; cleared when the adapter is switched off and set once a supported reader type is
     * about to be searched for.
     */
    private static boolean btEnabled = false; 
    
    public static boolean isBTEnabled() {
    	return btEnabled;
    } 
    public boolean isConnected() {
        return connection;
    }
    public BluetoothController(Context _ctx, IDTechBluetoothMsg bluetoothMsg, BluetoothControllerMsg btMsg){
        ctx=_ctx;
        _msg=bluetoothMsg;
        _btMsg=btMsg;
        swipeBuffer = new byte[1024];
        swipeTimeoutSec = 200;
    }
    
    /**
     * Connects only when btDevice was set earlier, and returns true as soon as btConnect was
     * called, without checking whether the streams opened.
     */
    public boolean init() {
        boolean result = false;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter==null) {
            Toast.makeText(getApplicationContext(), "Your device does not support Bluetooth", Toast.LENGTH_LONG).show();
        }
        else {
        	if(this.btDevice!=null){
        		btConnect();
        		result = true;
        	}
        }
        return result;
    }
    
    /**
     * Returns true at once when already connected, which is what lets CheckDeviceThread stop. Note
     * that it never sets connection itself; that flag comes only from the ACL broadcast.
     */
    public boolean initWithThread() {
    	boolean result = true;
    	if (!connection) {
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    		if (mBluetoothAdapter==null) {
    			result = false;
    		}   		
    		else {
    			if (!mBluetoothAdapter.isEnabled()) {
    				btEnabled = false;
    				return false;  				
    			}
    			else {
    				// Look for the device from bonded devices.
    	            if (Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
    	            	btEnabled = true;
    	            	// Reset so a device found on an earlier pass is not reused when no bonded
    	            	// name matches now.
    	            	btDevice = null;
    	            	
    	            	pairedDevices = mBluetoothAdapter.getBondedDevices();
    	            	String btName = null;
        	        	if (Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
        	        		btName = "BTPay";
        	        	else if (Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
        	        		btName = "BT MAG";
    	            	
        	        	// The first bonded device whose name starts with the prefix wins, in
        	        	// whatever order getBondedDevices returns them.
        	        	for(BluetoothDevice dev : pairedDevices) {
    	            		if(dev.getName().startsWith(btName)) {
    	            			this.btDevice = dev;  	     	            		
    	            			break;
    	            		}
    	            	}           	
    	        	}  
    	            
    	            if (btDevice == null) {
    	            	return false;
    	    		}
    	            else {
    	    			btConnect();
    	    			// btConnect leaves the socket and both streams null on any failure, so all
    	    			// three are checked.
    	    			result = (mmSocket != null && is != null && os != null);
    	    		}             
                }
    		}
    	}
    	
    	return result;
    }
    
    public void startCheckingConnection() {
    	UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
    	// Each call starts a new thread; nothing stops an earlier one.
    	checkThread = new CheckDeviceThread();
    	checkThread.start();
    }
    
    public boolean isRegistered(){
        return this.registered;
    }
    
    public void registerReceiver(){
    	UMLog.i(TAG, "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
    	
        this.btReceiver = new BroadcastReceiver(){
            public void onReceive(Context ctx,Intent intent) {
                String action=intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice remoteDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                }else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // The listeners are told about the attach first, then about the connection.
                    connection = true;
                    _btMsg.onDeviceAttached();
                    _msg.bt_onReceiveMsgConnected();
                } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    connection = false;
                    _btMsg.onDeviceDetached();
                }
            }
        };
        
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered under three filters, and the single unregisterReceiver
        // call in unregisterReceiver removes it from all of them.
        ctx.registerReceiver(btReceiver, foundFilter);
        IntentFilter connected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ctx.registerReceiver(btReceiver, connected);
        ctx.registerReceiver(btReceiver, disconnected);
             
        registered = true;
    }
    public void unregisterReceiver(){
    	UMLog.i(TAG, "A Broadcast receiver unregistered.");
    	
    	// Unregistering also closes the link, so the socket is torn down whenever the receiver is
    	// removed.
    	ctx.unregisterReceiver(this.btReceiver);
        close();
        mBTFilter = null;
        
        registered = false;
    }
    public boolean enableSwipe(){
    	boolean result = true;
        // Refused while a poll is already running, so two swipe threads cannot read the stream at
        // once.
        if(connection && !waitingForResult) {
        	UMLog.i(TAG, "SDK starts polling card data from reader.");
         
        	if (swipeThread != null)
        		swipeThread.close();
        	swipeThread = new SwipeDataReceiver();
        	waitingForResult = true;
        	// Resetting the count restarts the swipe timeout for the new thread.
        	swipeCount = 0;
        	swipeThread.start();
        } else {
        	result = false;
        }
        	
        return result;
    }
    
    
    /**
     * Blocks the caller. If nothing arrives before the deadline, resData keeps its default three
     * bytes and the method still returns true; a frame whose first payload byte is not 6 returns
     * false.
     */
    public boolean enableRead(int timeoutInSec, ResDataStruct resDataStruct){
    	boolean result = false;
        if(connection) {
         
        	long now = System.currentTimeMillis();        	
        	UMLog.i(TAG, "SDK starts polling data from reader.");
			resDataStruct.resData = new byte[]{0, 13, 0};
			// The deadline is timeoutInSec plus 10 seconds, so timeoutInSec 5 waits up to 15000
			// ms.
			while (System.currentTimeMillis() - now < (timeoutInSec + 10) * 1000) {
				int numBytesRead = readMSR(swipeBuffer);
				if (numBytesRead > 0) {
					if (swipeBuffer[0] == 6) {
						// The leading 6 is dropped, so 8 bytes read give a 7-byte resData.
						resDataStruct.resData = new byte[numBytesRead - 1];
						System.arraycopy(swipeBuffer, 1, resDataStruct.resData, 0, numBytesRead - 1);
						UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
						break;
					} else {
						return result;
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ioe) {
						ioe.printStackTrace();
					}
					// With timeoutInSec 0 the start time moves forward on every empty pass, so the
					// loop waits until data arrives.
					if (timeoutInSec == 0)
						now = System.currentTimeMillis();
				}
			}

			result = true;
        }
        	
        return result;
    }
    
    /**
     * deviceMonitor is a start time in milliseconds from the caller, and timeout seconds are
     * counted from it, not from this call, so time already spent by the caller shortens the wait.
     */
    public boolean readMessage(int timeout, long deviceMonitor, ResDataStruct respData) {
    	boolean success = false;
    	if (connection) {
    		
             respData.resData = new byte[]{0, 13, 0};
             
             byte[] buffer = new byte [2048];
             long now = System.currentTimeMillis();
            
             int bytes = 0;
             while (true) {
            	 now = System.currentTimeMillis();
            	 if (now - deviceMonitor > timeout * 1000){
            		 break;
            	 }
            	 // Cancel flags are honoured only while isTransactionRead is set.
            	 if (IDT_Device.isTransactionRead) {
      		       if (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction) {
      			     Log.i(TAG, "## Transaction Cancelled ");      			
      			     success = false;
      			     return success;
      		       }
      		     }
            	 try {
            		 bytes = is.available();
            	 } catch (IOException e1) {
            		 e1.printStackTrace();
            	 }
                 if (bytes > 0) try {
    		         bytes = is.read(buffer);
    	         } catch (IOException e) {
    		         e.printStackTrace();
    	         }
                 if (bytes > 0) {
                	 break;
      			}
      			try {
      				Thread.sleep(300);
      			} catch (InterruptedException e) {
      				e.printStackTrace();
      			}
      		}
      		// Draining after the first read stops leftover bytes from being taken as the next
      		// response.
      		clearReadBuffer(is);
      		IDT_Device.isTransactionRead = false;
      		if (now - deviceMonitor > timeout * 1000) {
      			success = false;
      			return success;
      		}
      		if (bytes > 0) {
      			UMLog.i("**getResponse**", bytes + " bytes");	
      			
      			// The listener gets the whole raw reply, while resData gets it with three bytes
      			// cut from each end.
      			_msg.bt_onReceiveMsgGetResponse(Arrays.copyOf(buffer, bytes));
      			if (bytes > 6) {
      				respData.resData = null;
      				respData.resData = new byte[bytes - 6];
      				// For example, 10 bytes read give resData of 4 bytes taken from buffer[3] to
      				// buffer[6]; 6 bytes or fewer leave the default and return false.
      				System.arraycopy(buffer, 3, respData.resData, 0, bytes - 6);
      				success = true;
      			} 
      		}
             
    		
    	}
    	return success;
    }
    
    public void disableSwipe(){
    	UMLog.i(TAG, "SDK stops polling card data from reader.");
    	if (swipeThread != null)
    		swipeThread.close();
		// Cleared here at once; the thread also clears it, together with isCommandRunning, when it
		// exits.
		waitingForResult = false;
    }
    
    public boolean isSwipeEnabled() {
    	return waitingForResult;
    }
    
    public void setTimeoutOfSwipeCard(int timeoutInSec) {
    	UMLog.i(TAG, "Timeout for card swipe changed to " + timeoutInSec + " seconds.");
    	swipeTimeoutSec = timeoutInSec;
    }
    
	/**
	 * Does one read of at most 2048 bytes and does not loop, so anything beyond that stays in the
	 * stream.
	 */
	private void clearReadBuffer(InputStream is) {
		int bytesAvailable = 0;
        byte[] buff = new byte[2048];
		try {
			bytesAvailable = is.available();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        if (bytesAvailable > 0) try {
	         is.read(buff);
         } catch (IOException e) {
	         e.printStackTrace();
         }	
	}
	
	/**
	 * Waits 300 ms, drains, writes, waits 300 ms and then polls every 700 ms. The first non-empty
	 * read is copied out, handed to the listener and returned; null is returned when nothing came
	 * back or the link was not usable.
	 */
	public byte[] sendCommand(byte[] cmd, int timeoutInSec) {
		if(connection && !waitingForResult) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			long now = System.currentTimeMillis();
			byte[] response = null;
			byte[] buff = new byte [2048];
			int bytes = 0;
			// Stale bytes are drained before the write so the first read after it belongs to this
			// command.
			clearReadBuffer(is);
			try {
			   os.write(cmd);
			} catch (IOException e2) {
			   e2.printStackTrace();
			}
			try {
				 Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// The deadline is timeoutInSec plus 3 seconds, so timeoutInSec 2 allows 5000 ms; with
			// 0 the start time keeps moving and the loop waits until a reply arrives.
			while (System.currentTimeMillis() - now < (timeoutInSec + 3) * 1000) {	
				try {
					bytes = is.available();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bytes > 0) try {
	                bytes = is.read(buff);
                } catch (IOException e) {
	                e.printStackTrace();
                }
				
				if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
					// For this reader type only a reply whose first byte is 2 and whose fourth
					// byte is 6 or 21 ends the wait early.
					if (bytes>0 && buff[0] == 2 && (buff[3] == 6 || buff[3] == 21))
						break;
				} else if (bytes > 0)
					break;
	
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (timeoutInSec == 0)
					now = System.currentTimeMillis();
			}
			clearReadBuffer(is);
			
			if (bytes>0) {
				// copy response
				response = new byte[bytes];
				System.arraycopy(buff, 0, response, 0, bytes);
				waitingForResult = false;					
				UMLog.i("**getResponse**", response.length + " bytes");
				_msg.bt_onReceiveMsgGetResponse(response);
				return response;
			}	
			else {
				waitingForResult = false;
				return null;
			}
		} else {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}
	}
	
	/**
	 * Writes without reading any reply and always returns null; a null cmd only drains the input.
	 */
	public byte[] sendCommandOnly(byte[] cmd, int timeoutInSec) {
		if(connection && !waitingForResult) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			clearReadBuffer(is);
			try {
			   if (cmd != null)
			      os.write(cmd);
			} catch (IOException e2) {
			   e2.printStackTrace();
			}
			waitingForResult = false;	
		}
		else {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;	
		}
		
		return null;
	}
	
	/**
	 * Each byte is cast straight to a char, so bytes 0 to 127 map one to one and negative bytes
	 * turn into chars from U+FF80 to U+FFFF through sign extension; null or empty input gives "".
	 */
	public static String asciiBytesToString(byte[] data) {
		if (data != null && data.length != 0)
		{
			char[] temp = new char[data.length];
			for (int i = 0; i < data.length; i++) {
				temp[i] = (char)data[i];
			}
			return new String(temp);
		} 
		
		return "";
	}
	/**
	 * Takes no timeout: after a one-second pause and the write, it polls up to five times 100 ms
	 * apart, so it gives up roughly 800 ms after writing.
	 */
	public byte[] sendCommandFw(byte[] cmd) {
		if(connection && !waitingForResult) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			
			byte[] response = null;
			byte[] buff = new byte [2048];
			int bytes = 0;
			clearReadBuffer(is);
			try {
			   os.write(cmd, 0, cmd.length);
			} catch (IOException e2) {
			   e2.printStackTrace();
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// the response length is taken from the available byte count
			for (int i = 0; i < 5; i++) {
				try {
					// The clamp keeps the later arraycopy within the 2048-byte buffer when more
					// bytes are waiting.
					bytes = Math.min(is.available(), buff.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bytes > 0) try {
					is.read(buff);
				} catch (IOException e) {
					e.printStackTrace(); 
				}

				if (bytes > 0)
					break;
	
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			clearReadBuffer(is);
			
			if (bytes>0) {
				// copy response
				response = new byte[bytes];
				System.arraycopy(buff, 0, response, 0, bytes);
				waitingForResult = false;					
				return response;
			}	
			else {
				waitingForResult = false;
				return null;
			}
		} else {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}
	}	
	
    /**
     * Returns 0 when not connected, when nothing is available after a 300 ms pause, on a read
     * error or at end of stream; otherwise it returns the payload length copied into udataBuffer.
     */
    public int readMSR(byte[] udataBuffer){        
        int bytesAvailable = 0;
        int numBytesRead = 0;  
        if (!connection)
        	return 0;
        temp = new byte[1024];
              
        try {
        	Thread.sleep(300);
        } catch (InterruptedException ioe) {
            ioe.printStackTrace(); 
        }
        try {
            bytesAvailable = is.available();
        } catch (IOException e) {
	         e.printStackTrace();
         }
        if (bytesAvailable == 0 ) {
        	return numBytesRead;
        }
               
        // Keep reading until a frame starting with STX arrives
        int bytes = 0;
        while(true) {
	        try {
		         bytes = is.read(this.temp);
	         } catch (IOException e) {
		         e.printStackTrace();
		         return 0;
	         }
	         if (bytes < 0)
	        	 return 0;
	         try {
	        	 Thread.sleep(150);
	         } catch (InterruptedException ioe) {
	             ioe.printStackTrace(); 
	         }
	         // Chunks of 5 bytes or fewer, or ones not starting with 2, are thrown away and
	         // reading goes on.
	         if (bytes > 5 && temp[0] == 2 )
	        	 break;
        }
         	
            if(bytes>0){    
            	if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            		// For this reader type the first and last bytes are dropped, so a 20-byte
            		// frame yields 18 bytes copied from temp[1].
            		numBytesRead = bytes - 2;
            		System.arraycopy(temp, 1, udataBuffer, 0, numBytesRead);            				
            	}
            	else {
            		// Little-endian length from bytes 1 and 2, masked to stay unsigned: temp[1]
            		// 0x10 and temp[2] 0x01 give 16 + 256 = 272 payload bytes.
            		numBytesRead = ((int)temp[1] & 0xff) + ((int)temp[2] & 0xff)*256;
            		// Lengths that would overrun temp after its 3-byte header, or overrun the
            		// caller's buffer, are rejected with 0.
            		if (numBytesRead > temp.length - 3 || numBytesRead > udataBuffer.length) {
            			return 0;
            		}
                   	System.arraycopy(temp, 3, udataBuffer, 0, numBytesRead);
                   	byte[] uuData = new byte[numBytesRead];
                   	System.arraycopy(temp, 3, uuData, 0, numBytesRead);
                   	try {
            	   		Thread.sleep(30);
            	     } catch (InterruptedException ioe) {
            	         ioe.printStackTrace(); 
            	     }
           		}
            }
            return numBytesRead;

    }

    /**
     * Cancels only when connected and always returns true.
     */
    public boolean close() {
    if(connection){
        cancel();
        connection = false;
    }
    System.gc();
    return true;
    }

    private void btConnect(){
        boolean bError = false;
        UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        try {
            mmSocket = btDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            mmSocket.connect();
        } catch (IOException e) {
            bError = true;
        }

        // On failure the socket and streams are all left null, which is what initWithThread tests;
        // the connection flag is not touched either way.
        if (bError) {
            is = null;
            os = null;
        		if (mmSocket != null)
        			try {
						mmSocket.close();
					} catch (IOException e) {
					}
        	mmSocket = null;
        } else {
        	try {
        		is = mmSocket.getInputStream();
        		os = mmSocket.getOutputStream();
	        } catch (IOException e) {
	            is = null;
            	os = null;
	        }
        }

    }
    
    // Closes the client socket and resets the connection state.
    public void cancel() {
        try {
        	if (mmSocket != null)
        		mmSocket.close();
        } catch (IOException e) {
        }
        mmSocket = null;
        is = null;
        os = null;
        connection = false;
    }
    
    /**
     * Waits 300 ms, then retries initWithThread every two seconds until it returns true, which
     * also happens once the ACL broadcast has marked the link connected.
     */
    private class CheckDeviceThread extends Thread {
    	boolean res = false;
    	public void run() {
    		try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	while (!res) {
        		res = initWithThread();
        		try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}        		      	          	
        }
    }
       
    /**
     * Polls readMSR until a payload arrives, the empty-poll count reaches swipeTimeoutSec or close
     * is called, then reports the card or the timeout to the listener.
     */
    private class SwipeDataReceiver extends Thread {  
        private boolean swipeCancelled = false;
    	public void run() {
        	while (swipeCount < swipeTimeoutSec && !swipeCancelled) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				int numBytesRead = readMSR(swipeBuffer);
				if (numBytesRead > 0) {
					swipeCancelled = true;
					IDTMSRData card = new IDTMSRData();

                    byte[] dataBuffer = new byte[numBytesRead];
                    System.arraycopy(swipeBuffer, 0, dataBuffer, 0, numBytesRead);
                    // Picks a parser by layout: a 2 at index 0 with one of these marker bytes at
                    // index 3, a 2 at index 1 with one at index 4, or else the clear-data parser;
                    // the markers are compared as signed Java bytes.
                    if (numBytesRead > 3 && dataBuffer[0] == 2 && (dataBuffer[3] == -128 || dataBuffer[3] == -127 || dataBuffer[3] == -125 || dataBuffer[3] == -124 || dataBuffer[3] == -123 || dataBuffer[3] == -122 || dataBuffer[3] == -64)) {
						Common.Response.parseCardData(dataBuffer, card, 3);
                    }
                    else if (numBytesRead > 4 && dataBuffer[1] == 2 && (dataBuffer[4] == -128 || dataBuffer[4] == -127 || dataBuffer[4] == -125 || dataBuffer[4] == -124 || dataBuffer[4] == -123 || dataBuffer[4] == -122 || dataBuffer[4] == -64)) {
						Common.Response.parseCardDataUniPay(dataBuffer, card);
                    }
                    else {
                        Common.Response.parseCardClearData(dataBuffer, card);
                    }

                    UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
					_msg.bt_onReceiveMsgCardData(card);
					break;
				}
				else {
        			swipeCount++;
        			try {
        				Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        		}
        	}
        	// A run ended by a card read or by close skips the timeout callback, but the flags
        	// below are cleared on every exit.
        	if (swipeCount >= swipeTimeoutSec) {
        	    this.close();      		
        		_msg.bt_onReceiveMsgSwipeTimeout();
        	}	
        	waitingForResult = false;
        	IDT_Device.isCommandRunning = false;
          	
        }
        /**
         * Only sets the flag, which the loop checks at its next pass, so a readMSR call already
         * under way still completes.
         */
        public void close() {
      	  this.swipeCancelled = true;  
       }
    }

}
