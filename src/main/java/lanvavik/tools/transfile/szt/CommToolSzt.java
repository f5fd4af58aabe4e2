/*
 * Frames outgoing request bodies and reads framed replies for the download classes: a frame is a
 * two-byte low-byte-first length followed by that many body bytes. The String builder takes a hex
 * string, prefixes six zero hex digits and converts the whole to raw bytes, while readDatagram
 * undoes only the length and returns the body without it. The byte[] builder writes the length and
 * prefix as GBK text instead of raw bytes.
 */
package lanvavik.tools.transfile.szt;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lanvavik.tools.util.ByteUtil;
import lanvavik.tools.util.StringUtil;

/**
 * 深圳通报文工具
 *
 */
public class CommToolSzt {
    public static void connectServer(Socket socket,OutputStream out,InputStream in){
    	
    }
	
	/**
     * 功能：根据报文体制作报文，添加6个字符的域头
     * @param content
     * @return
     */
    public static byte [] builtDatagram(String content)throws Exception{
    	String contentTemp = "000000"+content;
    	int lenthByte = contentTemp.getBytes("GBK").length;
    	// Content is hex, so two characters make one byte: an 18-byte request is 36 characters,
    	// plus the prefix gives 42, which is 21 bytes, hex 15.
    	String lenthHex = Integer.toHexString(lenthByte/2); //报文长度所占的字节数（不包括报文长度本身)
    	
    	lenthHex = StringUtil.addLeftZero(lenthHex, 4);
    	
        // Swaps the two bytes to low-byte-first order, so 0015 becomes 1500 and the frame starts
        // with bytes 0x15 0x00.
        lenthHex = lenthHex.substring(2, 4)+lenthHex.substring(0, 2); //前后换位
        String datagram = lenthHex + contentTemp;
        System.out.println("CommToolSzt.builtDatagram datagram:"+datagram);//hexString
        return StringUtil.hexStringToBytes(datagram);
    }

    
    /**
     * 功能：根据报文体制作报文，添加6个字符的域头
     * @param body
     * @return
     */
    public static byte [] builtDatagram(byte[] body)throws Exception{
    	byte[] b = "000000".getBytes("GBK");
    	byte[] contentTemp = ByteUtil.connectBytes(b,body);
    	int lenth = contentTemp.length;
    	// Here raw bytes are halved: a 10-byte body plus 6 prefix bytes gives 16, then 8, then
    	// 0008, swapped to 0800 and sent as four GBK characters.
    	String lenthHex = Integer.toHexString(lenth/2); //报文长度所占的字节数（不包括报文长度本身)
    	
    	lenthHex = StringUtil.addLeftZero(lenthHex, 4);
    	
        lenthHex = lenthHex.substring(2, 4)+lenthHex.substring(0, 2); //前后换位
        byte[] lenthBt = lenthHex.getBytes("GBK");
        byte[] datagram = ByteUtil.connectBytes(lenthBt,contentTemp);
        System.out.println("CommToolSzt.builtDatagram datagram111:"+new String(datagram,"GBK"));
        return datagram;
    }
    
    /**
     * 功能：读取并解析报文，并按按报文的报文内容长度把报文内容返回
     * @param inputStream
     * @return 返回报文内容
     * @throws Exception
     */
    public static byte[] readDatagram(InputStream inputStream) throws Exception{
    	final int headLenth = 2;
    	byte[] headByte = new byte[headLenth]; 
    	
    	//读取内容长度--2Bytes，低字节在前
    	int readLengthByte = inputStream.read(headByte, 0, headLenth);
    	if(readLengthByte != headLenth){
    		return null;
    	}
    	String headStr = StringUtil.bytesToHexString(headByte);
    	// Undoes the swap: bytes 0x15 0x00 give 1500, then 0015, which parses to 21, so the length
    	// is at most 65535.
    	String headStrTemp = headStr.substring(2, 4)+headStr.substring(0, 2);
        int contentLenth = Integer.valueOf(headStrTemp,16);//对于内容长度
        
        //读取报文内容
        byte[] contentByte = new byte[contentLenth];
        int contentReadLenth = 0;
        int temp;
        // Reads until the body is whole. End of stream before that returns null, and a length of
        // zero returns an empty array.
        while(contentReadLenth!=contentLenth){ //未读取报文全部内容，继续读取
        	temp = inputStream.read(contentByte,contentReadLenth,contentLenth-contentReadLenth);
        	if(temp == -1){
        		break;
        	}else{
        		contentReadLenth+=temp;
        	}
        }
        if(contentReadLenth!=contentLenth){
        	return null;
        }
    	return contentByte;
    }
}
