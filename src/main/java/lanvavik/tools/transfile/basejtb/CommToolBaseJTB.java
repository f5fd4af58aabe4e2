/*
 * Frames and unframes the GBK-encoded text messages that the upload and download routines exchange
 * over a socket. Outgoing payloads get a 14-character zero header and a 4-digit decimal length
 * prefix. readDatagram strips that prefix on input, so the byte offsets used by callers and by
 * checkDatagram4008 count from the start of the header.
 */
package lanvavik.tools.transfile.basejtb;

import java.io.InputStream;

import lanvavik.tools.util.ByteUtil;
import lanvavik.tools.util.StringUtil;

public class CommToolBaseJTB {

	/**
	 * 通讯数据包前补加长度，ret存放数据需为响应报文里的业务数据
	 * @param ret 业务数据
	 * @return byte[]
	 * @throws Exception 
	 */
	public static byte[] builtDatagram(byte[] ret) throws Exception {
		// Prepends the 14-character header. For example, a 10-byte payload becomes 24 bytes here,
		// and the next step prefixes "0024".
		ret=ByteUtil.connectBytes((StringUtil.addLeftZero("", 12)+"00").getBytes("GBK"), ret);
		return ByteUtil.connectBytes(StringUtil.addLeftZero(ret.length+"", 4).getBytes("GBK"), ret);
	}
	
	/**
	 * 通讯数据包前补加长度，ret存放数据需为响应报文里的业务数据
	 * @param retCode 返回码
	 * @param ret 业务数据
	 * @return byte[]
	 * @throws Exception 
	 */
	public static byte[] builtDatagram(String retCode,byte[] ret) throws Exception {
		String head=StringUtil.addLeftZero("", 12)+"00";
		// The payload is turned into a GBK string and back, so the length is counted in GBK bytes
		// of the whole body.
		String body=head+retCode+new String(ret, "GBK");
		String length=StringUtil.addLeftZero(body.getBytes("GBK").length + "", 4);
		String datagram=length+body;
		return datagram.getBytes("GBK");
	}
	
	/**
	 * 读一个获取数据包
	 * @param reader
	 * @return byte[] 返回响应报文数据
	 * @throws Exception
	 */
	public static  byte[] readDatagram(InputStream reader) throws Exception {
		byte[] buff = new byte[4];
		int i=0;
	    // One read must return all 4 length digits; a short read yields null even if the rest
	    // would follow later.
	    i=reader.read(buff,0,4);
	    if(i!=4){
	    	System.out.println("i:"+i);
	    	return null;
	    }
	    String length=new String(buff);
	    // A length field that is not plain digits throws NumberFormatException.
	    int needRead=Integer.parseInt(length);
	    int reallyRead=0;
	    byte[] temp=new byte[needRead];
		// 读满为止，流先结束则返回null
		while(reallyRead!=needRead){
			i=reader.read(temp,reallyRead,needRead-reallyRead);
			if(i==-1)
				break;
			reallyRead+=i;
		}
	    if(reallyRead!=needRead){
	    	System.out.println("2");
	    	return null;
	    }
	    return temp;
	}

	public static boolean checkDatagram4008(byte[] response) throws Exception {
		if (response == null) {
			throw new Exception("response error");
		}
		// Bytes 20-21 of the unframed body hold the response code, just after the 4-character
		// message code at 16-19. A body shorter than 22 bytes throws.
		String rspCode = new String(response, 20, 2, "GBK");
		if (!rspCode.equals("00")) {
			throw new Exception("response code error:" + rspCode);
		}
		return true;
	}
}
