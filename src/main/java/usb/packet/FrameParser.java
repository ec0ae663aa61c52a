/*
 * Parses a byte frame into a Frame. Byte 0 is the header, and byte 1 holds the data length in its
 * low nibble and the row-0 cell flags in its high nibble. Cell bytes follow row by row, then the
 * data bytes and an optional payload, and each present cell 3 gives the next row's flags in its
 * high nibble. It returns 0 on success or -1 on bad input, and a failed parse may leave result
 * partly filled.
 */
package usb.packet;

/**
 * 帧解析
 */
class FrameParser {
    /**
     * 4位掩码中置位的个数
     */
    static byte[] table = {
		0, 1, 1, 2, 1, 2, 2, 3,
		1, 2, 2, 3, 2, 3, 3, 4
    };
 
    static int[] lengths = {};
    
    static int[] offsets = {};
    
    public static int parse(byte[] bytes,int length, Frame result) {
		byte  mask;
		int    i;
		int    r = 0;
		int    t;
		if (bytes == null || length < 2 || length > bytes.length) {
			return -1;
		}
		byte[] source = new byte[length];
		
		System.arraycopy(bytes,0,source,0,length);
    	result.rawBytes = new byte[length];
    	System.arraycopy(bytes,0,result.rawBytes,0,length);
    	
		result.length = length;
		result.header = source[0];
		result.flags  = source[1];
		result.dataLength = result.flags & 0x0f; // 低4位表示data的长度
		i = 1;
	    mask = (byte) ((result.flags >> 4) & 0x0f);
	    while ( i < length) {
		    if (r >= result.cells.length) {
		    	return -1;
		    }
		    // i is the last byte consumed, so a row with n flagged cells needs i+n below length;
		    // for example i=1, mask 0x3 and length 4 passes, since 1+2 is 3.
		    if ( table [(mask & 0xf0) >> 4] + i >= length
		    		|| table [mask & 0x0f] + i >= length) {
		    	// the prefix terminated unexpectedly
		    	return -1;
		    }
		    if (( mask & 0x01 ) != 0 ) {
		        i++;
		        result.cells[r][0].value   = source [ i ];
		        result.cells[r][0].present = true;
		    } else {
		        result.cells[r][0].present = false;
		    }
		    if (( mask & 0x02 ) != 0 ) {
		        i++;
		        result.cells[r][1].value   = source [ i ];
		        result.cells[r][1].present = true;
		    } else {
		        result.cells[r][1].present = false;
		    }
		    if (( mask & 0x04 ) != 0 ) {
		        i++;
		        result.cells[r][2].value   = source [ i ];
		        result.cells[r][2].present = true;
		    } else {
		        result.cells[r][2].present = false;
		    }
		    if (( mask & 0x08 ) != 0 ) {
		        i++;
		        mask = result.cells[r][3].value   = source [ i ];
		        result.cells[r][3].present = true;
		    } else {
		        result.cells[r][3].present = false;
		        // A row without cell 3 ends the grid and leaves r at the last filled row; rows
		        // after it keep their older values.
		        break;
		    }
			mask  = (byte)((mask >> 4) & 0x0f); // 得到高4bit作为下一行的field存在的标志
			r++;
	    }
	    if (result.cells[0][3].present) {
	        result.count = (result.cells[0][3].value & 0x0f);
	    } else {
	        result.count = 0;
	    }
	    for(t=1;t<=r && t<result.cells.length;t++){
	    	if(result.cells[t][0].present){
	    		result.defaultValue = result.cells[t][0].value&0xFF;
	    		break;
	    	}
	    }
	    // Reached only when no row from 1 to r has cell 0, for example in a one-row frame.
	    if(t>r || t>=result.cells.length) result.defaultValue = 32;
	    
		// Step past the last cell byte to the first data byte.
		i++;
		if (result.dataLength > result.dataBytes.length || i + result.dataLength > length) {
			return -1;
		}
		System.arraycopy(source,i,result.dataBytes,0,result.dataLength);
		i = i + result.dataLength;
		if (i < length)
		{
			result.payload = new byte[length - i];
			System.arraycopy(source,i,result.payload,0,result.payload.length);
		} else
			result.payload = null;
		return 0;
    }
}
