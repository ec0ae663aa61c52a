/*
 * Holds one decoded frame as FrameParser.parse fills it: header and flag bytes, lengths, a 7-by-4
 * grid of optional cells, up to 15 data bytes and any trailing payload; the constructor
 * preallocates every cell so parsing only sets fields.
 */
package usb.packet;

/**
 * 帧定义
 */
class Frame {	
	class Cell {
		public byte   value;
		public boolean present;		
	}
	
	/**
	 * 第0行第3格值的低4位，该格不存在时为0
	 */
	public int   count;
	/**
	 * 第1行起首个存在的第0格的值，都不存在时为32
	 */
	public int   defaultValue;
		
	/**
	 * 帧的第0字节
	 */	
	public byte   header;
	/**
	 * 帧的第1字节：低4位为数据长度，高4位为第0行单元格的存在标志
	 */
	public byte   flags;
	/**
	 * 帧内数据长度
	 */
	public int dataLength;
	/**
	 * 整帧长度
	 */
	public int length;
	public byte[]  rawBytes;    
	public byte[]  dataBytes;
	/**
	 * 附加数据
	 */
    public byte[]  payload;
    /**
     * 7行4列单元格
     */
    public Cell[][] cells;
        
    /**
     *  构造函数
     */
	public Frame(){
		this.cells     = new Cell[7][];
		for(int r=0;r<7;r++){
			this.cells[r] = new Cell[4];
			for(int c=0;c<4;c++){
				this.cells[r][c] = new Cell();
			}
		}
		
		this.dataBytes = new byte[16-1];

	}
}
