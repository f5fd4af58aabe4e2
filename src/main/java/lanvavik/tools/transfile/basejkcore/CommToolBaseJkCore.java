/*
 * Frames and unframes the GBK datagrams used by the upload and download classes. A frame is a
 * 4-digit decimal length, then a 14-byte header of zeros, then the content. readDatagram strips
 * the length, so the caller's "01" plus 4-character message code sits at offsets 14-19 and the
 * first payload byte at offset 20. That is where checkDatagram4008 looks for the status "00".
 */
package lanvavik.tools.transfile.basejkcore;

import java.io.InputStream;

import lanvavik.tools.util.ByteUtil;
import lanvavik.tools.util.StringUtil;

public class CommToolBaseJkCore {
	
	public  static boolean checkDatagram4008(byte[] b) throws Exception{
		if(b==null){
			throw new Exception("response error");
		}
		String code =new String(b,20,2,"GBK");
		if(!code.equals("00")){
			throw new Exception("response code error:"+code);
		}
		return true;
	}
	
	// 4-digit length prefix, then 12 zeros and "00", then the content
	public static   byte[] builtDatagram(byte[]  content) throws Exception {
		byte[] base = (StringUtil.addLeftZero("", 12)+"00").getBytes("GBK");
		content=ByteUtil.connectBytes(base, content);
		// The prefix counts the header and content but not its own 4 bytes: 8 content bytes give
		// 22, framed as "0022".
		base = StringUtil.addLeftZero(content.length+"", 4).getBytes("GBK");
		base=ByteUtil.connectBytes(base, content);
		return base;
	}
	public static   byte[] builtDatagram(String msgType,byte[] content) throws Exception {
		
		String s = StringUtil.addLeftZero("", 12);
		s+="00";
		s+=msgType;
		String con=new String(content,"GBK");
		s+=con;
		byte[] contentByte = s.getBytes("GBK");
		s="";
		s+=StringUtil.addLeftZero(contentByte.length+"", 4);
		s+=(new String(contentByte,"GBK"));
	
		return s.getBytes("GBK");
	}
	// reads a 4-digit length prefix and then the body, read by read until it is whole
	public  static byte[] readDatagram(InputStream in) throws Exception {
		byte[] b = new byte[4];
		int i = in.read(b,0,4);
		// A single read may return fewer than 4 bytes. That case gives null, as end of stream
		// does.
		if(i!=4){
			System.out.println("i:"+i);
			return null;
		}
		int contentLength=Integer.parseInt(new String(b));
		b=new byte[contentLength];
		i=0;
		while(i!=contentLength){
			int k=in.read(b, i, contentLength-i);
			if(k==-1){
				break;
			}
			i=i+k;
		}
		if(i!=contentLength){
			System.out.println("2");
			return null;
		}
		return b;
	}
}
