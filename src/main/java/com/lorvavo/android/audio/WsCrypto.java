/*
 * Derives a 32-entry key table from a device or audio key string and scrambles or unscrambles byte
 * buffers in place with it. SetEncryptKey must run before Encryption or Decryption, since both
 * read Key. The byteReadOffset argument is a stream position reduced modulo 32, so bytes processed
 * at the same stream offset by both methods come back unchanged. Bytes at cycle position 0 pass
 * through as they are.
 */
package com.lorvavo.android.audio;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.util.WsKeyStore;

public class WsCrypto 
{

	
	private final boolean fillKeyValues = false;
	private final long[]  Key = new long[32];

	public WsCrypto()
	{

	} 

	public void SetEncryptKey(int encKeyType)
	{
        // Type 0 uses the application's device ID; any other type uses the shared audio key, which
        // is loaded from the key store on first use.
        String deviceID = null;
	    if(encKeyType == 0 )
	    {
	    	deviceID = WsAndroidApplication.mDeviceIDForKey;
	    }
	    else
	    {
	    	if( WsPCMAudioController.m_audioKey ==null )
	    	{    	    	
	    		WsPCMAudioController.m_audioKey = WsKeyStore.GetAudioKey(WsAndroidApplication.mContext);
	    	}
		    deviceID = WsPCMAudioController.m_audioKey;
	    }
	    	
        byte[] bytes;
        long key = 1294560259L;
        long tmpKey = 0L;
        long keyL = 1231654981L;
        int i;

        if(deviceID != null )
        {
	        bytes = deviceID.getBytes();
	        int keyCount = 0;
	        // Walks backwards over at most the last 12 bytes, and each step makes tmpKey 17 times
	        // itself plus the byte.
	        for(i=bytes.length-1; i>=0; i--)
	        {
	            tmpKey += (tmpKey<<4)+ bytes[i];
	            keyCount++;
	            if(keyCount > 11 )
	            	break;
	        }
	        // An empty or null string, or a fold that ends at zero or below, keeps the default
	        // seed.
	        if( tmpKey > 0L ) key = tmpKey;
        }

        // Each of the 8 groups splits key XOR keyL into the part above bit 24 (i+1), then bits 16
        // to 23 (i+3), bits 8 to 15 (i+2) and the low 8 bits (i); keyL then drops by 395457+i so
        // the groups differ.
        for(i=0;i<32;i+=4)
        {
            long k = key ^ keyL;
            Key[i+1] = k >>24 ;
            k = k -(Key[i+1]<<24);
            Key[i+3] = k>>16 ;
            k = k -(Key[i+3]<<16);
            Key[i+2] = k>>8 ;
            Key[i] = k -(Key[i+2]<<8);
            keyL = keyL - (long)(395457+i);
        }
	}
 
    public void Encryption(byte[]  buffer, int offset, int len, int byteReadOffset)
    {
    	// len is clamped so the loop stops at the end of the buffer.
    	int maxlen = buffer.length-offset;
    	if( len>maxlen) len=maxlen;
    	byteReadOffset %= 32;
   
    	int j;
		for(j=offset;j<offset+len;j++)
		{
		     if( byteReadOffset>0 )
		     {
		         // For example, at position 2 with a table entry of 0x10 and an input byte 0x05,
		         // the result is 0x15 + 2*3 + 7 = 0x22; sums above 0xFF wrap by subtracting 0x100,
		         // and the byte cast keeps the low 8 bits.
		         long key = (Key[byteReadOffset] ^  (long)buffer[j])  + byteReadOffset*3 + 7;
		         if(key>0x0FF) key -= 0x100;
		         buffer[j] = (byte) key;
		     }
		     else
		    	 buffer[j] = buffer[j];
		     byteReadOffset++;
		     if(byteReadOffset >= 32 ) byteReadOffset = 0;

		}
      
    }
    
    public void Decryption(byte[]  buffer, int offset, int len, long byteReadOffset)
    {   	
		int ii = buffer.length-offset;
		if( len>ii ) len=ii;
		byteReadOffset = (int)byteReadOffset % 32;
	
		int j;
	
		for(j=offset;j<offset+len;j++)
		{
		     if( byteReadOffset > 0 )
		     {
			     // The additive step is undone first, with negatives wrapped into 0..255, and then
			     // the XOR. With the example above, 0x22 - 13 = 0x15, and 0x15 XOR 0x10 = 0x05.
			     int k = (int) ((long)buffer[j]-byteReadOffset*3-7);
			     if( k < 0 )
			    	 k = 0x100 + k;
			     k = k ^ (int)Key[(int)byteReadOffset];			     
			     buffer[j] = (byte) k;
		     }
		     else
		    	 buffer[j] = buffer[j];
		     byteReadOffset++;
		     if(byteReadOffset >= 32 ) byteReadOffset = 0;
	
		}
    }
    
 
}
