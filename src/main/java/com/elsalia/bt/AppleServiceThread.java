/*
 * Queues incoming packets in a ring of ten 150-byte slots and, on its own thread, hands each one
 * in order to AppleService. Depending on the reply, it waits for authentication and sends
 * signature data, forwards the reply to the device, or enables the device link and stops on a
 * four-byte end marker. mbCancel or any exception also ends the loop.
 */
package com.elsalia.bt;

import android.util.Log;

import java.util.Arrays;

public class AppleServiceThread extends Thread {
    private static final String TAG = "AppleServiceThread";
    private static final int 	max_que = 10;
    private static final int 	max_datasize = 150;
    private AppleService 		mAppleService;
	private iOSDevice 			miDevice;
    private byte[][]			mdatabuffer;
    private int					mindex;
    private volatile int		mqueindex;
    public volatile boolean		mbCancel=false;
    public AppleServiceThread(AppleService appleservice, iOSDevice btservice) 
    {
        Log.d(TAG, "create AppleServiceThread");
        this.mAppleService = appleservice;
        this.miDevice = btservice;
        this.mdatabuffer = new byte[max_que][max_datasize];
        this.mindex=-1;
        this.mqueindex=-1;
    }
	
    // Stores the packet in the next slot of the circular queue
    public void read(byte[] data)
    {
    	// Starting from -1, the first packet lands in slot 0; after slot 9 the next one wraps back
    	// to slot 0.
    	if (mqueindex!=-1 && (mqueindex+1)!=max_que)
    	{
    		copyPacket(data, mdatabuffer[mqueindex+1]);
    		mqueindex++;
    	}
    	else
    	{
    		copyPacket(data, mdatabuffer[0]);
    		mqueindex = 0;
    	}  	
    }

    private static void copyPacket(byte[] data, byte[] slot)
    {
    	// Longer packets are cut to 150 bytes and the rest of the slot is zero-filled, so a null
    	// or short packet leaves no bytes from an older one.
    	int len = (data == null) ? 0 : Math.min(data.length, max_datasize);
    	if (len > 0)
    		System.arraycopy(data, 0, slot, 0, len);
    	Arrays.fill(slot, len, max_datasize, (byte)0);
    }

    public void run() {
    	byte[] SendBuf;
    	
    	int status , count;
    	try
    	{
			 while (!(mbCancel==true))
			 {
        	 	// run treats mindex equal to mqueindex as nothing pending and advances mindex one
        	 	// slot at a time, wrapping at 10 like read does.
        	 	if (!(mindex==mqueindex))
        	 	{
					mindex++;	//mindex表示讀取到第幾個封包
        			if (mindex==max_que) mindex=0;
	        	 	SendBuf = this.mAppleService.ReadDataFromiDevice(mdatabuffer[mindex]);
				
	         		if (SendBuf[0]==1)
	         		{
	         			Thread.sleep(300);
 						status = 0;
		 				count  = 10;
 						// Polls at most ten times: count drops to 9 before the first call, and the
 						// loop breaks after the call made at count 0.
 						while(status==0){
 		         			count--;
		 					status = this.mAppleService.CheckAuthenticationStatus();
		 					if (count<=0) break;
	 					}
	 				
	         			if (status==1)
	         			{
	         				SendBuf = this.mAppleService.SendSignatureDatatoiPod();
	         				
	         				// The length is the unsigned value of byte 2 plus four, kept within
	         				// 0-255: byte 10 gives 14, and byte 0xFE (-2) gives 258 & 0xff = 2.
	         				int len    = (SendBuf[2] + 4 + 0x100) & 0xff;

	         			    byte[] buf = new byte[len];
	         			    System.arraycopy(SendBuf, 0, buf, 0, len );
	         				miDevice.writeMFI(buf);
	         			}
	         		}
	         		else if (SendBuf[0]==(byte)0xff && SendBuf[1]==0x55)
	         		{
	         			miDevice.writeMFI(SendBuf);             			
	         		}
	         		
	         		if (SendBuf[0]==(byte)0xff && SendBuf[1]==(byte)0xfe && SendBuf[2]==(byte)0xfd && SendBuf[3]==(byte)0xfc)
	         		{
	         			miDevice.MFIEnable(); 
	    	    		break;
	         		}
        	 	}
        	 	yield();
			 }
		}
     	catch (Exception e) 
    	{
            Log.e(TAG, "authentication ended by an error", e);
            return;
        }    	
    }
}
