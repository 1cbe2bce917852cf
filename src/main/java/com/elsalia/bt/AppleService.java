/*
 * Runs the accessory side of a packet handshake with a remote device, using a chip on /dev/i2c-2
 * at slave address 0x10 for the certificate, the challenge and the signature. The constructor
 * calls applechipctrl and loads the certificate into DevAuthenticationBuf. StartIDPS builds the
 * opening packet, and ReadDataFromiDevice takes one received packet, checks it, copies its
 * transaction ID into mTransID, and returns either the next packet to send or a status buffer.
 * Certificate chunks go out in order by mDevAuthenticationIndex. SetChellengeData passes a
 * challenge to the chip, and SendSignatureDatatoiPod packs the chip's signature. Every outgoing
 * packet starts FF 55, then a size byte, and ends with a checksum that makes the bytes from the
 * size on sum to zero modulo 256.
 */
package com.elsalia.bt;

import android.util.Log;

public class AppleService {

	/**
	 * The four strings below go into the SetFIDTokenValues packet as their default-charset bytes
	 * plus a 0x00 terminator, so longer strings lengthen a packet that must fit the 256-byte
	 * buffer and a one-byte size.
	 */
	public static final String 	sBundleSeedIDString	= "A1B2C3D4E5";
	public static final String 	sAccessoryModelNumber = "JRVCS1";
	public static final String 	sAccessoryManufacturer = "ASA";
	public static final String 	sAccessoryName = "JRVCS1";
	public static final String 	sProtocolString = "com.jensen.gadget";
	/**
	 * Certificate bytes carried per RetDevAuthenticationInfo packet; mDevAuthenticationSum is
	 * mDevAuthenticationLen divided by this, rounded up.
	 */
	public static final int 	divisor_number = 227;
	
	private static final String TAG = "AppleService";
	
	//command
	public static final int IAP_EndIDPS = 0x3B;
	/**
	 * Command bytes sit at offset 4 of outgoing packets and at offset 3 of incoming ones, because
	 * received packets lack the leading 0xFF.
	 */
	public static final int IAP_RetDevAuthenticationSignature = 0x18;
	public static final int IAP_RequestTransportMaxPayloadSize = 0x11;
	public static final int IAP_ReturnTransportMaxPayloadSize = 0x12;
	public static final int IAP_GetiPodOptionsForLingo = 0x4B;
	public static final int IAP_RetiPodOptionsForLingo = 0x4C;
	public static final int IAP_IDPSStatus = 0x3C;
	public static final int IAP_RetFIDTokenValueACKs = 0x3A;
	public static final int IAP_SetFIDTokenValues = 0x39;
	public static final int IAP_ACK = 0x02;
	public static final int IAP_GetDevAuthenticationInfo = 0x14;
	public static final int IAP_RetDevAuthenticationInfo = 0x15;
	public static final int IAP_AckDevAuthenticationInfo = 0x16;
	public static final int IAP_GetDevAuthenticationSignature = 0x17;
	public static final int IAP_AckDevAuthenticationStatus = 0x19;
	public static final int IAP_StartIDPS = 0x38;
	
	//Accessory certificate data read from the authentication chip
    public byte[] DevAuthenticationBuf = new byte[0x400];

  
    /**
     * mTransID is overwritten from every valid received packet and only its low 16 bits are sent.
     * mDevAuthenticationIndex is the next certificate chunk to send, mDevAuthenticationSum is the
     * chunk count and mDevAuthenticationLen is the certificate length in bytes.
     */
    public int mTransID=0x100,mDevAuthenticationIndex = 0,mDevAuthenticationSum = 0,mDevAuthenticationLen=0;
    

	/**
	 * Calls the native chip control with mode 0 and then mode 1, in that order.
	 */
	public void initAppleIC() {

		applechipctrl(0);
		applechipctrl(1);	
	}
	
    /**
     * Returns the 8-byte StartIDPS packet using the current mTransID; with mTransID 0x100 it is FF
     * 55 04 00 38 01 00 C3.
     */
    public byte[] StartIDPS() {
    	int sum=0;
   
    	
    	byte[] commnad=new byte[8];
    	int checknum=0;
    	int i=0;
    	commnad[i++]=(byte)0xFF;
    	commnad[i++]=0x55;
    	// The size byte is filled in after the body is written; 4 counts the zero byte, the
    	// command and the two transaction ID bytes.
    	int sizePos=i;
    	commnad[i++]=0x00;//Size from Command to Checksum
    	commnad[i++]=0x00;
    	commnad[i++]=(byte)IAP_StartIDPS;//Start IDPS
    	commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
    	commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
    	commnad[sizePos]=(byte)4;//Size from Command to Checksum
    	// Summing signed bytes and masking after each step gives the same low byte as unsigned
    	// addition, e.g. 04+00+38+01+00 = 0x3D.
    	for (int j=sizePos;j<i;j++){
    	    sum+=commnad[j];
    	    sum=sum&0xFF;
    	}
    	// The checksum is the two's complement of the sum, so 0x3D gives 0xC3 and the covered
    	// bytes plus the checksum total 0 modulo 256.
    	checknum=(256-sum)&0xFF;
    	commnad[i++]=(byte)checknum;
	    
		return commnad;

	}
    
    /**
     * Expects 0x55, a length, a zero byte, the command, a two-byte transaction ID, any payload and
     * a checksum. It returns null on a malformed packet. Reply packets are built in a 256-byte
     * buffer and trimmed at the end to their real length. Status-only cases return the untrimmed
     * 256-byte buffer, whose first bytes tell them apart.
     */
    public byte[] ReadDataFromiDevice(byte[] comm) {
    	int sum=0;
    	
    	byte[] commnad=new byte[256];
    	commnad[0]=0;
    	if((comm==null)||(comm.length<6)){
    		Log.d(TAG, "Unknow command!!!");
    		return null;
    	}
    	// The length byte is read unsigned, so 0xF0 gives 240.
    	int length=comm[1]&0xFF;
        //check command vaild of not
    	if((comm[0]!=0x55)||(length==0)||(comm[2]!=0x00)||(length+3>comm.length)){
    		String readMessage=convertToHexString(comm,comm[1]+3);
    		Log.d(TAG, "Unknow command!!!"+readMessage);
    		return null;
    	}
    	//verify checksum
    	for(int j=1;j<=length+2;j++){
    	    sum+=comm[j];
    	}
    	if((sum&0xFF)!=0){
    		Log.d(TAG, "Checksum error!!!");
    		return null;
    	}
    	//parse transactions ID
    	mTransID=((comm[4]&0xFF)<<8)+(comm[5]&0xFF);
    	sum=0;
    	switch(comm[3])
    	{
	    case IAP_ACK:
			// An ACK carries a status at offset 6, where 0 means success, and the acknowledged
			// command at offset 7.
			if((comm.length<8)||(comm[6]!=0x00))
			{
				return null;
			}
			// An acknowledged certificate chunk triggers the next chunk; an acknowledged StartIDPS
			// triggers the payload size request. Other acknowledged commands fall through with
			// nothing built.
			switch (comm[7]) {
			case IAP_RetDevAuthenticationInfo:
				{
					// When all chunks are sent, the size byte stays 0 and the trim at the end
					// yields a 4-byte zero array.
					if(mDevAuthenticationIndex>=mDevAuthenticationSum)
					{
					    Log.d(TAG, "End RetDevAuthenticationInfo!!!");
					    break;
					}
				    int i=0;int sizePos=0;
	    			commnad[i++]=(byte)0xFF;
	    			commnad[i++]=0x55;
	    			sizePos=i;
	    			commnad[i++]=0x00;//Size from Command to Checksum
	    			commnad[i++]=0x00;
	    			commnad[i++]=(byte)IAP_RetDevAuthenticationInfo;//RetDevAuthenticationInfo
	    			commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
	    			commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
	    			// The two fixed bytes, then the chunk index and the last index, precede the
	    			// certificate bytes.
	    			commnad[i++]=(byte)2;
	    			commnad[i++]=(byte)0x00;
	    			commnad[i++]=(byte)mDevAuthenticationIndex;//Certificate index      
	    			commnad[i++]=(byte)(mDevAuthenticationSum-1);//Last certificate index
	    			// Only the last chunk can be short. For a 500-byte certificate there are 3
	    			// chunks: indices 0 and 1 carry 227 bytes each and index 2 carries 500%227 =
	    			// 46.
	    			if((mDevAuthenticationIndex==mDevAuthenticationSum-1)&&(mDevAuthenticationLen%divisor_number>0)){
	    				System.arraycopy(DevAuthenticationBuf, mDevAuthenticationIndex*divisor_number, commnad, i, mDevAuthenticationLen%divisor_number); 
	    				i=i+mDevAuthenticationLen%divisor_number;  
	    			}
	    			else{
	    				System.arraycopy(DevAuthenticationBuf, mDevAuthenticationIndex*divisor_number, commnad,i, divisor_number); 
	    				i=i+divisor_number;
	    			}                       
	        		// The size covers everything after the size byte; a full chunk ends at i =
	        		// 11+227 = 238, giving size 235 and a 239-byte packet with checksum.
	        		commnad[sizePos++]=(byte)(i-2-1);//Size from Command to Checksum
	        		for(int j=sizePos-1;j<i;j++){
	        		    sum+=commnad[j];
	        		    sum=sum&0xFF;
	        		}
	        		int  checknum=(256-sum)&0xFF;
	        		commnad[i++]=(byte)checknum;
	            	mDevAuthenticationIndex++;
				}
				break;
			case IAP_StartIDPS:
				{
	    		    		int i=0;int sizePos=0;
	    		    		// These replies start a new request, so the transaction ID is advanced
	    		    		// first.
	    		    		mTransID++;
	    		    		commnad[i++]=(byte)0xFF;
	    		    		commnad[i++]=0x55;
	    		    		sizePos=i;
	    		    		commnad[i++]=0x00;//Size from Command to Checksum
	    		    		commnad[i++]=0x00;
	    		    		commnad[i++]=(byte)IAP_RequestTransportMaxPayloadSize;
	    		    		commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
	    		    		commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
	    		             
	    		        	commnad[sizePos++]=(byte)4;//Size from Command to Checksum
	    				    for (int j=sizePos-1;j<i;j++){
	    				        sum+=commnad[j];
	    						sum=sum&0xFF;
	    				    }
	    				    int  checknum=(256-sum)&0xFF;
	    				    commnad[i++]=(byte)checknum;
				}
				break;	
			default:
			    break;
			}
		    break;	
	    case IAP_ReturnTransportMaxPayloadSize:
		{
    		int i=0;int sizePos=0;
    		// The GetiPodOptionsForLingo request carries one zero payload byte, hence size 5
    		// rather than 4.
    		mTransID++;
    		commnad[i++]=(byte)0xFF;
    		commnad[i++]=0x55;
    		sizePos=i;
    		commnad[i++]=0x00;//Size from Command to Checksum
    		commnad[i++]=0x00;
    		commnad[i++]=(byte)IAP_GetiPodOptionsForLingo;//GetiPodOptionsForLingo
    		commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
    		commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
    		commnad[i++]=0x00;
             
         	commnad[sizePos++]=(byte)5;//Size from Command to Checksum
    	    for (int j=sizePos-1;j<i;j++){
    	        sum+=commnad[j];
    			sum=sum&0xFF;
    	    }
    	    int  checknum=(256-sum)&0xFF;
    	    commnad[i++]=(byte)checknum;
	    }
	        break;
		case IAP_GetDevAuthenticationInfo:
			{

				// A request for certificate info restarts at chunk 0 and always sends a full
				// 227-byte chunk; later chunks follow through the ACK path above.
				mDevAuthenticationIndex=0;
    		        int i=0;int sizePos=0;
              	
    			commnad[i++]=(byte)0xFF;
    			commnad[i++]=0x55;
    			sizePos=i;
    			commnad[i++]=0x00;//Size from Command to Checksum
    			commnad[i++]=0x00;
    			commnad[i++]=(byte)IAP_RetDevAuthenticationInfo;//RetDevAuthenticationInfo
    			commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
    			commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
    			commnad[i++]=(byte)2;
    			commnad[i++]=(byte)0x00;
    			commnad[i++]=(byte)mDevAuthenticationIndex;//Certificate index      
    			commnad[i++]=(byte)(mDevAuthenticationSum-1);//Last certificate index
    			System.arraycopy(DevAuthenticationBuf, mDevAuthenticationIndex*divisor_number, commnad,i,divisor_number);  
    			i=i+divisor_number;
    			
    	    	
            	commnad[sizePos++]=(byte)(i-2-1);//Size from Command to Checksum
        		for(int j=sizePos-1;j<i;j++){
        		    sum+=commnad[j];
        		    sum=sum&0xFF;
        		}
        		int checknum=(256-sum)&0xFF;
                commnad[i++]=(byte)checknum;
                mDevAuthenticationIndex++;
    		}
		    break;
	    case IAP_AckDevAuthenticationInfo:
	    {
	    	// Either status returns the zero-filled 256-byte buffer; only the log differs.
	    	if ((comm.length>6)&&(comm[6]==0x00)) {
	    		Log.d(TAG, "Authentication information supported");
	    		return commnad;
	    	}
	    	Log.d(TAG, " Certificate is invalid!!!");
	    	return commnad;
	    }
	    case IAP_GetDevAuthenticationSignature:
		{
		    //get AppleDevice challenge data
		    if(comm.length<6+0x14){
		    	Log.d(TAG, "Unknow command!!!");
		    	return null;
		    }
		    // The 20 challenge bytes at offset 6 are copied out and written to the chip.
		    System.arraycopy(comm, 6, commnad, 0, 0x14);
		    SetChellengeData(commnad,0x14);  
		    // A first byte of 1 marks the challenge case, unlike the zero first byte of the other
		    // status buffers.
		    commnad[0]=1;
		    return commnad;
	    }
	    case IAP_AckDevAuthenticationStatus:
	    {
	    	if ((comm.length>6)&&(comm[6]==0x00)) {
	    		// FF FE FD FC in the first four bytes marks a passed status; a failed status
	    		// returns all zeros.
	    		commnad[0]=(byte)0xFF;
	    		commnad[1]=(byte)0xFE;
	    		commnad[2]=(byte)0xFD;
	    		commnad[3]=(byte)0xFC;
	    		Log.d(TAG, "Authentication operation passed");
	    		return commnad;
	    	}
	    	Log.e(TAG, "Authentication operation failed!!!");
	    	return commnad;
	    }
	    case IAP_RetFIDTokenValueACKs:
	    {
    		int i=0;int sizePos=0;
    		// Answers the token acknowledgements with EndIDPS, carrying one zero payload byte
    		// under a new transaction ID.
    		mTransID++;
    		commnad[i++]=(byte)0xFF;
    		commnad[i++]=0x55;
    		sizePos=i;
    		commnad[i++]=0x00;//Size from Command to Checksum
    		commnad[i++]=0x00;
    		commnad[i++]=(byte)IAP_EndIDPS;
    		commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
    		commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
    		commnad[i++]=0x00;
             
         	commnad[sizePos++]=(byte)5;//Size from Command to Checksum
    	    for (int j=sizePos-1;j<i;j++){
    	        sum+=commnad[j];
    			sum=sum&0xFF;
    	    }
    	    int  checknum=(256-sum)&0xFF;
    	    commnad[i++]=(byte)checknum;
	    }
	        break;
	    case IAP_IDPSStatus:
	    {
	    	
	    	// Either status returns the zero-filled 256-byte buffer; only the log differs.
	    	if ((comm.length>6)&&(comm[6]==0x00)) {
				Log.d(TAG, "The iPod received all required token-value fields");
				return commnad;
			} 
	    	Log.d(TAG, "One or more required token-value fields were missing; IDPS fails.");
	    	return commnad;
	    }
	    case IAP_RetiPodOptionsForLingo:
	    {
	    				int i=0,tokennum=0;
	    	    		mTransID++;
	    	    		commnad[i++]=(byte)0xFF;
	    	    		commnad[i++]=0x55;
	    	    		// totallen marks the size byte and tokenpos the token count; both are
	    	    		// filled in once every token has been written.
	    	    		int totallen=i;
	    	    		commnad[i++]=0x00;//Size from Command to Checksum
	    	    		commnad[i++]=0x00;
	    	    		commnad[i++]=(byte)IAP_SetFIDTokenValues;//SetFIDTokenValues
	    	    		commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
	    	    		commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
	    	    		int tokenpos=i;
	    	    		commnad[i++]=0x00;//Number of tokens
	    	    		int sizePos=i;
	    				commnad[i++]=0x00;//Token size
	    				commnad[i++]=0x00;
	    				commnad[i++]=0x00;
	    				commnad[i++]=0x01;
	    				commnad[i++]=0x00;
	    				commnad[i++]=0x00;
	    				commnad[i++]=0x00;
	    				commnad[i++]=0x00;              
	    				commnad[i++]=0x02;      
	    				commnad[i++]=0x00;
	    				commnad[i++]=0x00;
	    				commnad[i++]=0x02;      
	    				commnad[i++]=0x00; 
	    				// Each token's size byte counts the bytes after it; here that is 12, from
	    				// the zero byte through the final 0x00.
	    				commnad[sizePos]=(byte)12;//Token size
	   					tokennum++;
	   				
	    	        	sizePos=i;
	   	    			commnad[i++]=0x00;//Token size
	   	    			commnad[i++]=0x00;
	   	    			commnad[i++]=0x01;
	   	    			commnad[i++]=0x00;
	   	    			commnad[i++]=0x00;
	   	    			commnad[i++]=0x00;
	   	    			commnad[i++]=0x00;              
	   	    			commnad[i++]=0x00;      
	   	    			commnad[i++]=0x00;
	   	    			commnad[i++]=0x02;
	   	    			commnad[i++]=0x00;
						commnad[sizePos]=(byte)10;//Token size
	   					tokennum++;

						sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x02;
	   					commnad[i++]=0x01;
	   					// The name bytes are copied with the loop bound taken from
	   					// sAccessoryModelNumber's byte length, followed by a 0x00 terminator.
	   					byte[] temp=sAccessoryName.getBytes();
	   					for (int k=0;k<sAccessoryModelNumber.getBytes().length;k++) {
	   						commnad[i++]=temp[k];
	   					}    	    		        	
	   					commnad[i++]=(byte)0;
	   					
	   					// For string tokens the size is derived from the position, e.g. a 3-byte
	   					// string gives 3 header bytes + 3 + terminator = 7.
	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;

						sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x02;
	   					commnad[i++]=0x04;
	   					commnad[i++]=0x01;              
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x00;

	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;
	   	    			
	   					sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x02;
	   					commnad[i++]=0x05; 
	   					commnad[i++]=0x01;
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x00;

	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;
	   					
	   					sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x02;
	   					commnad[i++]=0x06;  
	   					temp=sAccessoryManufacturer.getBytes();
	   					for (int k=0;k<sAccessoryManufacturer.getBytes().length;k++) {
	   						commnad[i++]=temp[k];
	   					}    	    		        	
	   					commnad[i++]=0x00;

	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;
	   			
	   					sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x02;
	   					commnad[i++]=0x07;       
	   					temp=sAccessoryModelNumber.getBytes();
	   					for (int k=0;k<sAccessoryModelNumber.getBytes().length;k++) {
	   						commnad[i++]=temp[k];
	   					}    	    		        	
	   					commnad[i++]=0x00;

	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;
	   					
	   					sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x02;
	   					commnad[i++]=0x0C; 
	   					commnad[i++]=0x00;              
	   					commnad[i++]=0x00;     
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x00;

	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;
	   					
	   					sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x04;
	   					commnad[i++]=0x01; 
	   					temp=sProtocolString.getBytes();
	   					for (int k=0;k<sProtocolString.getBytes().length;k++) {
	   						commnad[i++]=temp[k];
	   					}    	    		        	
	   					commnad[i++]=0x00;

	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;

						sizePos=i;
	   					commnad[i++]=0x00;//Token size
	   					commnad[i++]=0x00;
	   					commnad[i++]=0x05;
	   					
	   					temp=sBundleSeedIDString.getBytes();
	   					for (int k=0;k<sBundleSeedIDString.getBytes().length;k++) {
	   						commnad[i++]=temp[k];
	   					}    	    		        	
	   					commnad[i++]=0x00;

	   					commnad[sizePos]=(byte)(i-sizePos-1);//Token size
	   					tokennum++;
	   		            // The token count is written back into the slot reserved before the first
	   		            // token.
	   		            commnad[tokenpos]=(byte)tokennum;

	   					// The size covers from the byte after the size to the last token byte; it
	   					// is stored as a byte and read back unsigned by the trim below.
	   					commnad[totallen]=(byte)(i-2-1);//Size from Command to Checksum

	   			// checksum
	    	    	for (int c=totallen;c<i;c++){
	    	    	    sum+=commnad[c];
	    				sum=sum&0xFF;
	    	    	}
	    	    	int checknum=(256-sum)&0xFF;

	    	    	commnad[i++]=(byte)checknum;
	    }break;
	    
	    default:
		{
    	    // Unknown commands are logged and answered with the zero-filled 256-byte buffer.
    	    String strdebug=convertToHexString(comm,comm[1]+3);
    	    Log.d(TAG, "Unsupport command!!! "+strdebug);
    	    return commnad;
		}
    	}
    	// commnad[2] is a signed byte, so 0x100 undoes sign extension before the mask. Size 235 is
    	// stored as -21, giving -21+4+256 = 239 bytes: FF, 55, the size byte, 235 covered bytes
    	// and the checksum.
    	int i=commnad[2]+4+0x100;
        byte[] new_comm = new byte[i & 0xFF];
        System.arraycopy(commnad, 0, new_comm, 0, i & 0xFF);
        commnad = new_comm;
		return commnad;
    }
    /**
     * Reads one value from register 0x10 of slave 0x10 and returns its upper four bits. If the
     * read fails it still returns, giving 0 unless the native read changed the buffer.
     */
    public int CheckAuthenticationStatus() {
    	int fd,len,subaddr;
    	int[]  i2cbuf = new int[1];

		fd=open("/dev/i2c-2");
        subaddr=0x10;
	    i2cbuf[0]=0x00;
	    len=1;
        if(read(fd,0x10,subaddr,i2cbuf,len)==-1){
    		Log.d(TAG, "Read error!!!");
        }
        close(fd);
		return i2cbuf[0]>>4;
    }
    /**
     * Writes the length, then the challenge, then starts the chip, in three register writes on one
     * open device. The int buffer is sized len and also holds the two-value header, so len must be
     * at least 2.
     */
    public void SetChellengeData(byte[] comm,int len) {
    	int fd,subaddr;
    	int[]  i2cbuf = new int[len];
        
		    fd=open("/dev/i2c-2");
        subaddr=0x20;
        // Register 0x20 receives a zero followed by the challenge length.
        i2cbuf[0]=0;i2cbuf[1]=len;
        if(write(fd,0x10,subaddr,i2cbuf,2)==-1){
    		Log.d(TAG, "Write error!!!");
        }

        for(int index1 = 0;index1<len;index1++){
        	// Bytes are widened to int with sign extension, so 0x80 becomes -128 in the buffer.
        	i2cbuf[index1]=comm[index1];
        }
        subaddr=0x21;
        if(write(fd,0x10,subaddr,i2cbuf,len)==-1){
    		Log.d(TAG, "Write error!!!");
        }
        // Writing 1 to register 0x10 comes after the data is loaded, so the chip sees the full
        // challenge first.
        subaddr=0x10;i2cbuf[0]=1;
          if(write(fd,0x10,subaddr,i2cbuf,1)==-1){
    		Log.d(TAG, "Write error!!!");
        }
        close(fd);
    }
    /**
     * Builds a RetDevAuthenticationSignature packet that echoes mTransID, with the signature read
     * from the chip as its payload. The result is the untrimmed 256-byte buffer; its real length
     * is the unsigned size byte plus 4.
     */
    public byte[] SendSignatureDatatoiPod() {
    	int fd,len,subaddr;
    	byte[] commnad=new byte[256];

		fd=open("/dev/i2c-2");

		int[]  i2cbuf = new int[128];
	    int checknum=0;int sum=0;

    	    int i=0;int sizePos=0;
    		commnad[i++]=(byte)0xFF;
    		commnad[i++]=0x55;
    		sizePos=i;
    		commnad[i++]=0x00;//Size from Command to Checksum
    		commnad[i++]=0x00;
    		commnad[i++]=(byte)IAP_RetDevAuthenticationSignature;//RetDevAuthenticationSignature
    		commnad[i++]=(byte)((mTransID>>8)&0xFF);//Transaction ID
    		commnad[i++]=(byte)((mTransID)&0xFF);//Transaction ID
    		
        subaddr=0x11;len=2;
        if(read(fd,0x10,subaddr,i2cbuf,len)==-1){
     		Log.d(TAG, "Read error!!!");
        }
        // Register 0x11 holds the signature length as two values, high byte first.
        int signatureLen=(i2cbuf[0]<<8)+i2cbuf[1];
        subaddr=0x12;
        if(read(fd,0x10,subaddr,i2cbuf,signatureLen)==-1){
    		Log.d(TAG, "Read error!!!");
        }
        else{
        	// The int buffer holds 128 values, which bounds the signature length this loop can
        	// copy. If the read fails, no payload is added and the size is 4.
        	for(int j=0;j<signatureLen;j++){
        		commnad[i++]=(byte)(i2cbuf[j]&0xff);
        	}
        }

     		// A 128-byte signature ends at i = 7+128 = 135, giving size 132, the checksum at 135
     		// and 136 bytes in all.
     		commnad[sizePos]=(byte)(i-2-1);//Size from Command to Checksum
     		for(int j=sizePos;j<i;j++){
     		    sum+=commnad[j];
     		    sum=sum&0xFF;
     		}

     		checknum=(256-sum)&0xFF;
     	commnad[i++]=(byte)checknum;

        close(fd);
        return commnad;
    }
    /**
     * Loads the certificate from the chip into DevAuthenticationBuf and sets the length and chunk
     * count used by ReadDataFromiDevice. It returns 1, or 0 if any read fails.
     */
    public int ReadDevAuthenticationBuf() {
    	int fd,subaddr;
    	int index=0;
		fd=open("/dev/i2c-2");

        int[]  i2cbuf  = new int[128];
        //get Lengh info.
        int slaveid=0x10,num=2,ret=1;
        subaddr=0x30;
		
        if(read(fd,slaveid,subaddr,i2cbuf,num)==-1){
    	    Log.d(TAG, "Read error!!!");
        	ret=0;
        }
        else{
            Log.d(TAG," buf0= "+Integer.toHexString(i2cbuf[0])+" "+"buf1= "+Integer.toHexString(i2cbuf[1]));
        }
        // If the length read fails and leaves the buffer untouched, the length is 0, no pages are
        // read and mDevAuthenticationSum is 0.
        mDevAuthenticationLen=(i2cbuf[0]<<8)+i2cbuf[1];
        // Chunk count is the length divided by 227, rounded up, e.g. 500 gives 2 plus 1 for the 46
        // leftover bytes.
        mDevAuthenticationSum=mDevAuthenticationLen/divisor_number;
        if(mDevAuthenticationLen%divisor_number>0){
			mDevAuthenticationSum++;
		}
        
		// The certificate is read in 128-byte pages from consecutive registers starting at 0x31;
		// 500 bytes means full pages at 0x31 to 0x33.
		for(int j=0;j<mDevAuthenticationLen/128;j++){
			num=128;
			subaddr=(0x31+j);
			if(read(fd,slaveid,subaddr,i2cbuf,num)==-1){
			    Log.d(TAG, "Read error!!!");
		    	ret=0;
		    }
		    else{
		    	for(int index2=0;index2<num;index2++){
		    		DevAuthenticationBuf[index++]=(byte)(i2cbuf[index2]&0xff);
            	}
            	byte[] AuthenticationBuf = new byte[128];
				System.arraycopy(DevAuthenticationBuf, j*128, AuthenticationBuf,0, 128);
		    }
		}

		// The remainder comes from the next register, e.g. 500%128 = 116 bytes from 0x34, placed
		// right after the full pages.
		if(mDevAuthenticationLen%128>0){
			num=mDevAuthenticationLen%128;
			subaddr=0x31+mDevAuthenticationLen/128;
			if(read(fd,slaveid,subaddr,i2cbuf,num)==-1){
			    Log.d(TAG, "Read error!!!");
		    	ret=0;
		     }
		    else{
		    	for(int index2=0;index2<num;index2++){
		    		DevAuthenticationBuf[index++]=(byte)(i2cbuf[index2]&0xff);
		    	}
		    	byte[] AuthenticationBuf = new byte[num];
		    	System.arraycopy(DevAuthenticationBuf, (mDevAuthenticationLen/128)*128, AuthenticationBuf,0, num);
		
        	}
        }
        
        close(fd);
		return ret;
    }
    static {
		// The native methods below resolve from this library, which is loaded when the class is
		// initialized, before any of them can run.
		System.loadLibrary("AppleAuthentication");
    }
    public native int open(String devname);
    public native int read(int file,int slaveid,int subaddr,int buf[],int num);
    public native int write(int file,int slaveid,int subaddr,int buf[],int num);
    public native void applechipctrl(int mode);
    public native void close(int file);
    public native int gammaset(int val);

    /**
     * Construction runs the chip control sequence and reads the whole certificate over I2C, so it
     * blocks on device access. The return code of the read is ignored.
     */
    public AppleService() {

    	
		initAppleIC();
		ReadDevAuthenticationBuf();
	  
}
/**
 * Formats each byte of buf as unsigned hex without padding, followed by a space, e.g. 0x05 becomes
 * "5 " and 0xFF becomes "ff ".
 */
private String convertToHexString(byte[] buf, int nLength ) {
	String strRev = new String();	
	for (int i = 0; i < buf.length; i++ ){
		String tmp = String.format("%01x ", buf[i] );
		strRev += tmp;
	}
	return strRev;
}

}
