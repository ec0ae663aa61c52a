package usb.packet;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;

import com.ixririx.ipjh.cardreader.FtBlueReadException;

import codec.Codec;
import codec.Decoder;
import link.SerialLink;
import link.UsbLink;

/**
 * USB/串口会话管理
 */
public class UsbSession {
	private final boolean usbMode = true;
	private UsbLink  usbLink;
	private SerialLink streamLink;
	private boolean serialMode;
	/**
	 * 报文传输
	 */
	private Transport transport;
	/**
	 * 解码器
	 */
	private Codec decoder;
	private String versionA="2.0.3";
	private String versionB="2.0.3";
	byte response[];
		
	/**
	 * 构造函数
	 * @param manager 系统服务
	 * @param device USB设备
	 * @param handler  未使用
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	public UsbSession(UsbManager manager,UsbDevice device,Handler handler) {
		this.usbLink = new UsbLink(manager,device);
		this.transport = new Transport(this.usbLink);
		this.serialMode = false;
	}
	
	/**
	 * 构造函数
	 * @param in 输入流
	 * @param out 输出流
	 */	
	public UsbSession(InputStream in,OutputStream out){
		this.streamLink = new SerialLink(in,out);
		this.transport = new Transport(this.streamLink);
		this.serialMode = true;
	}
	
	/**
	 * 取版本号
	 * @return 版本号
	 */
	public String getVersion(){ 		
		if(this.serialMode){
			return this.versionA;			
		}else{
			return this.versionB;
		}
	}	
	
	/**
	 * 询问UdM当前状态
	 * @return 0  ------- 正常<br>
	 * 		   612    ---- 收发失败<br>
	 *         65281  ---- 数据错误<br>
	 */
	public int getStatus() throws FtBlueReadException {
		return this.transport.queryStatus();
	}
	
	/**
	 * 读取数据，解码帧并创建解码器
	 * @return  0  ------- 正常<br>
	 *          65281  ---- 无数据或数据错误<br>
	 *          其他   ---- 收发的错误码<br>
	 */
	public int readInfo() throws FtBlueReadException {
		int retValue;
		byte[] buffer = new byte[128];
		int[] buffLen = {0};
		
		retValue = this.transport.readData(buffer,buffLen);
		if (retValue != 0)  return retValue;
		if(buffLen[0] == 0) return 0xFF01;
		this.response = new byte[buffLen[0]];
		System.arraycopy(buffer,0,this.response,0,buffLen[0] );
		if(this.transport.decodeFrame(buffer,buffLen[0]) != 0) return 0xFF01;
		this.decoder = new Decoder(this.transport);
		return retValue;
	}
	
	/**
	 * 打开连接（串口模式下流已打开）
	 * @return 0 ------- 正常<br>
	 *         612 ---- 打不开USB设备
	 */
	public int open(){
		return this.serialMode ? 0 : this.usbLink.open();
	}

	/**
	 * 关闭连接
	 */
	public void close(){
		this.transport.flush();
	}

	/**
	 * 取缓存大小
	 * @return 串口模式下返回-1
	 */
	public int getBufferSize(){
		if(this.serialMode){ 
			return -1;
		}else{
			return this.usbLink.getBufferSize();
		}
	}
	
	/**
	 * 取产品编号
	 * @return 串口模式下返回null
	 */
	public String getSerial(){ 
		if(this.serialMode) return null;
		return this.usbLink.getSerial();
	}
	
	/**
	 * 取产品类型
	 * @return 串口模式下返回null
	 */
	public String getProduct(){ 
		if(this.serialMode) return null;
		return this.usbLink.getProduct();
	}
	
	/**
	 * 取UdM收到的二进制数据
	 * @param outBytes 数据缓存
	 * @param outLength 数据长度
	 * @return 0  ------- 正常<br>
	 *         65281  ---- 收发失败或数据错误<br>	
	 */
	public int readBytes(byte[] outBytes,int[] outLength){
		return this.transport.readInfo(outBytes, outLength);
	}
	
	/**
	 * 取下载模式
	 * @return  1 单RF模式<br>
	 *          3 单双RF模式自动区分<br>
	 *          612    ---- 收发失败<br>	
	 *          65281  ---- 数据错误<br>         
	 */
	public int getMode(){
		return this.transport.queryMode();
	}
	
	/**
	 * 取USB指示灯
	 * @return 串口模式下返回-1
	 */
	public int getFlags(){ 
		int rv;
		if(this.serialMode){
			rv = -1;
		}else{
			rv = this.usbLink.getFlags();
		}
		return rv;
	}

	/**
	 * 设置监听者
	 * @param handler 监听者
	 * @return 0
	 */
	public int setHandler(Handler handler) throws FtBlueReadException {
		if(this.serialMode){
			this.streamLink.setHandler("Hander",handler);
		}else{
			this.usbLink.setHandler("Hander",handler);
		}
		return 0;
	}
	
	/**
	 * 对readInfo取到的数据解码
	 * @param length 数据长度
	 * @param bytes 需要解码的数据
	 * @param outLength 解码器的输出长度
	 * @param outBytes 解码器的输出数据
	 * @return  解码器的返回值；解码器返回61445时，下载模式为3则返回3，否则返回61441<br>	
	 */
	public int decode(int length,byte[] bytes,int[] outLength,byte[] outBytes){ 
		int rv;
		rv = this.decoder.decode(bytes,length,outBytes,outLength);
		if(0xf005!=rv) return rv;
		if(3 != getMode()) return 0xf001;
		return 3;
	}
}
