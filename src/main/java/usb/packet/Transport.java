package usb.packet;

import link.Link;
import util.ByteUtil;

/**
 *     Transport 类用于UdM的传输.
 *
 *     发送的帧格式为:
 *         ------------------<br>
 *         CMD   : 1字节     (Pos = 0)<br>
 *         LEN   :           (Pos = 1)<br>
 *         RSV   : 1字节     (Pos = 5) : 固定为0<br>
 *         SEQ   : 1字节     (Pos = 6)<br>
 *         ARG2  : 1字节     (Pos = 7)<br>
 *         ARG1  : 2字节     (Pos = 8) : 低字节在前<br>
 *         DATA  : N字节     (Pos = 10)<br>
 *         ------------------<br>
 *
 */
public class Transport {
    static byte[] buffer = new byte[4096];
    int counter = 0;
    int length = 0;
    Link link;
    Frame frame;
    
    /**
     * 构造函数
     * 
     * @param link 底层接口
     */
    public Transport(Link link) {
        this.length = 0;
        this.frame = new Frame();
        this.link = link;
    }

    /**
     * 解码UdM返回的讯框数据
     * @param buff 讯框数据
     * @param len 数据长度
     * @return 0--正常, -1--数据不完整
     */
    public int decodeFrame(byte[] buff,int len){
    	return FrameParser.parse(buff,len,this.frame);
    }
    
    /**
     * 往UdM发一条命令
     * @param buf 须发送的二进制数据
     * @param len 数据长度
     * @param arg1 参数1
     * @param arg2 参数2
     */
    public void send(byte[] buf, int len, int arg1, int arg2) {
        write((byte) 0x6F, buf, len, arg1, (byte) (arg2 & 0x00FF));
    }
    
    
    /**
     * 从UdM收数据
     * @param outBytes 输出缓存
     * @param outLength 输出时是实际读回的长度
     * @return 0--正常, 其他--错误码
     */
    public int receive(byte[] outBytes,int[] outLength){
    	return this.link.read(outBytes,outLength);
    }
    
    /**
     * 发送write封装好的命令，后续用receive收数据
     * @return 0--正常, 其他--错误码
     */
    public int poll(){
    	return this.link.write(this.buffer,this.length);
    }
    
    /**
     * 发送write封装好的命令并收回应答
     * @param inBytes 未使用
     * @param inLength 未使用
     * @param outBytes 输出新读回的缓冲区数据
     * @param outLength 输出时是实际读回的长度
     * @return 0--正常, 其他--错误码
     */
    synchronized public int exchange(byte[] inBytes,int inLength,byte[] outBytes,int[] outLength) {
    	int retValue;

    	retValue = this.link.write(this.buffer,this.length);
    	if(0 != retValue)   return retValue;
    	return this.link.read(outBytes, outLength);
    }

    /**
     * 把命令封装到发送缓存
     * @param cmd 命令
     * @param inBuff 需要另外发送的数据
     * @param len 数据长度
     * @param arg1 附加参数
     * @param arg2 附加参数
     */
    synchronized public void write(byte cmd, byte[] inBuff, int len, int arg1, int arg2) {
    	 this.counter++;
         if (this.counter == 256) {
                this.counter = 0;
         }
         buffer[0] = cmd;
         ByteUtil.writeInt(len, buffer, 1);
         buffer[5] = 0;
         buffer[6] = (byte)this.counter;
         buffer[7] = (byte)(arg2 & 0xff);
         buffer[8] = (byte)(arg1 & 0xff);
         buffer[9] = (byte)((arg1 >> 8) & 0xff);
         if (len != 0 && inBuff != null) {
        	 System.arraycopy(inBuff, 0, buffer, 10, len);
             this.length = len + 10;
         } else {
        	 this.length = 10;
         }
    }
    
    /**
     * 关闭至UdM的接口
     */
    public void flush() {
    	this.link.close();
    }
    
    /**
     * 取UdM下载模式
     * @return 1 单RF模式<br>
     *         3 单双RF模式自动区分<br>
     *         612     ---- 收发失败<br>
     *         0xff01  ---- 数据错误
     */
   public int queryMode() {
        int opcode = 0;
        int ret = 0;
        byte[] buf = new byte[128];

        opcode = 0x65;

        int[] ilength = {0};
        write((byte)opcode,null,0,0,0);
        ret = exchange(this.buffer,this.length,buf,ilength);
        if (ret == 0x264) return ret;
        if (ilength[0] < 8) return 0xff01;
        opcode = (buf[7] & 0x02);
        switch (opcode) {
            case 2:
                ret = 3;
                break;
            case 0:
            case 1:
                ret = 1;
                break;
            default:
                ret = 2;
                break;
        }
        return ret;
    }
    
    /**
     * 回传UdM信息
     * @param outBytes  返回的信息        
     * @param outLength 返回的实际长度
     * @return 0--正常, 0xff01--收发失败或数据错误
     */
    public int readInfo(byte[] outBytes,int[] outLength){
    	byte[] buffer = new byte[128];
    	buffer[0]=0x5a;
    	buffer[1]=(byte)0xa5;
    	buffer[2]=0x20;
        int[] ilength = {0};
        write((byte)0x6B,buffer,3,0,0);
        int rv = exchange(this.buffer,this.length,buffer,ilength);
    	if(rv!=0){
    		outBytes[0] = 0;
    		outLength[0] = 0;
    		return 0xFF01;
    	}
    	// 去掉前10字节帧头和末尾2字节
    	if(ilength[0]<0x0E) return 0xff01;
    	ilength[0] -= 12;
    	System.arraycopy(buffer,10,outBytes,0,ilength[0]);
    	outLength[0]=ilength[0];
    	return 0;
    }
    

    /**
     * 询问UdM当前状态
     * @return 0  ------- 正常<br>
     * 		   612    ---- 收发失败<br>
     *         65281  ---- 数据错误
     */
     public int queryStatus() {

 		byte[] outBuffer = new byte[128];
 		int[] length={0};
         write((byte)0x63,null,0,0,0);
         int retValue = exchange(this.buffer,this.length,outBuffer,length);
     	if(retValue!=0){
     		return 0x0264;
     	}

     	if(length[0]<8) return 0xff01;

    	if((outBuffer[7] & 0x40) != 0)   	{
     		return 0xff01;
     	}
    	return 0;
    }    
     
    /**
     * 读取UdM数据
     * @param buff 输出缓存，存放帧头之后的数据
     * @param outLength 输出时是数据长度
     * @return 0--正常, 0xff01--数据错误, 其他--收发的错误码
     */
    public int readData(byte[] buff,int[] outLength){
 	int retValue,nLen;
	byte[] buffer = new byte[128];
    write((byte)0x62,null,0,0,0);
    retValue = exchange(this.buffer,this.length,buffer,outLength);
    if(retValue !=0) return retValue;
	if(outLength[0]<0x08) return 0xff01;
   	if((buffer[7] & 0x40) != 0)	{
    		return 0xff01;
    }
	// 去掉前10字节帧头
   	nLen = outLength[0]-10;
   	if( nLen > 0) System.arraycopy(buffer,10, buff, 0, nLen);
   	outLength[0] = nLen;
   	return retValue;
 }
}
