/*
 * Uploads a list of files from dataPath over one socket session. It sends a 4001 login and a 4006
 * file count, then for each file a 4003 header with name and length. The server replies with the
 * offset it already holds, and the rest of the file goes out in 1024-byte 4004 chunks followed by
 * a 4007 end marker, each answered by a 4008 that must carry status "00". A file that completes is
 * moved to finishPath; failures move files to errorPath unless the connect itself failed.
 */
package lanvavik.tools.transfile.basejkcore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lanvavik.tools.transfile.FileTransHelper;
import lanvavik.tools.util.ByteUtil;
import lanvavik.tools.util.FileUtil;
import lanvavik.tools.util.StringUtil;

public class FileUpLoadBaseJkCore {

	public static  String UpLoadFile(String ip,int port, List<String> fileNames,
			 String dataPath,String finishPath,String errorPath,String userCode,
			String remoteDir) throws Exception {
		Socket soc = new Socket();
		InetAddress remoteAddr = InetAddress.getByName(ip);
		InetSocketAddress serverSocketAddr = new InetSocketAddress(remoteAddr, port);
	
		StringBuffer log = new StringBuffer("");
		RandomAccessFile raf = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			// Connect waits up to 5 s and each read up to 20 s.
			soc.connect(serverSocketAddr, 5000);
			soc.setSoTimeout(20000);
			out=soc.getOutputStream();
			in =soc.getInputStream();
			out.write((CommToolBaseJkCore.builtDatagram(("014001"
					+ StringUtil.addRightSpace(remoteDir, 40)
					+ StringUtil.addRightSpace(userCode, 11)
					+ StringUtil.addStringAsSomeMultipe("", 0, "F", 24))
					.getBytes("GBK"))));
			byte[] b = CommToolBaseJkCore.readDatagram(in);
			// checkDatagram4008 throws on a null reply or on a status other than 00, which ends
			// the whole session in the outer catch.
			CommToolBaseJkCore.checkDatagram4008(b);
			int fileCount = fileNames.size();
			
			// The file count is sent as 4 digits, so 3 files become 0003.
			out.write(CommToolBaseJkCore.builtDatagram(
					("014006"+ StringUtil.addLeftZero(""+fileCount,4)
							+"00").getBytes("GBK")));
			b = CommToolBaseJkCore.readDatagram(in);
			CommToolBaseJkCore.checkDatagram4008(b);
			
			for(String fileName:fileNames){
				try {
					
					long  sendTime =System.currentTimeMillis();
					File f =   new File(dataPath,fileName);
					long length = f.length();
					// An empty file is rejected the same way as a missing one, since File.length
					// returns 0 for both.
					if(length==0){
						throw new Exception(f.getName()+"file not exsists");
					}
					System.out.println("file to send:"+fileName+"     file length:"+length);
					raf = new RandomAccessFile(f, "rw");

					out.write(CommToolBaseJkCore
							.builtDatagram(("014003"
									+  StringUtil.addRightSpace(f.getName(), 50)
									+  StringUtil.addRightSpace("", 256)
									+StringUtil.addLeftZero(length+"",10)
									+ StringUtil.addStringAsSomeMultipe("", 0, "F",256))
									.getBytes("GBK")));
					b = CommToolBaseJkCore.readDatagram(in);
					// the server answers with the offset it already has
					long offset;
					if(b!=null){
						// The offset is the 10 digits at bytes 20-29 of the reply.
						offset=Long.parseLong(new String(b,20,10,"GBK"));
					}else{
						throw new Exception("4005 exception");
					}
					raf.seek(offset);
					// Example: a 5000-byte file with offset 2048 leaves 2952 bytes, sent as chunks
					// of 1024, 1024 and 904.
					length=length-offset;
					System.out.println("length to send:"+length);
					byte[] bb = new byte[1024];
					int i = raf.read(bb, 0, bb.length);
					while (i != -1) {
						// length is reduced before framing, so the flag is 1 on the chunk that
						// brings it to 0. In the example only the 904-byte chunk gets it.
						length = length - i;
						// flag 1 marks the last chunk
						b = CommToolBaseJkCore.builtDatagram(ByteUtil.connectBytes(
								((length==0?"014004"+"1":"014004"+"0")).getBytes("GBK"),
								ByteUtil.subByte(bb, 0, i)));
						System.out.println(new String(b,"GBK"));
						out.write(b);
						// Each chunk waits for its 4008 before the next one is read from the file.
						b = CommToolBaseJkCore.readDatagram(in);
						CommToolBaseJkCore.checkDatagram4008(b);
						i = raf.read(bb, 0, bb.length);
					}
					b = ("014007"+"**TEOF**").getBytes("GBK");
					
					b = CommToolBaseJkCore.builtDatagram((b));
					System.out.println("014007"+"**TEOF**");
					out.write(b);
					b = CommToolBaseJkCore.readDatagram(in);
					
					
					CommToolBaseJkCore.checkDatagram4008(b);
					raf.close();
					FileUtil.getInstant().createDir(finishPath);
					FileUtil.MoveFile(dataPath, finishPath, fileName);
					log = FileTransHelper.assembleLog(log,fileName
							+"上传完成，耗时"+(System.currentTimeMillis()-sendTime)
							+"毫秒");
					System.out.println("time:"+(System.currentTimeMillis()-sendTime)+"ms");
					
				} catch (Exception e) {
				
					// A failure on one file moves it to errorPath and the loop goes on with the next file.
					log = FileTransHelper.assembleLog(log,fileName+"传输失败，进入error目录");
					
					if(raf!=null){
						raf.close();
					}
					FileUtil.getInstant().createDir(errorPath);
					FileUtil.MoveFile(dataPath, errorPath, fileName);
				}
			}
			return log.toString();
		} catch (Exception e) {
			
			// A failed connect leaves every file in dataPath.
			if (!soc.isConnected()) {
				return FileTransHelper.assembleLog(log,"连接服务器"+ ip+":" + port
						+ "失败"	).toString();
			}
			
			// Any other failure outside the per-file catch, such as a rejected login, passes every
			// listed name to MoveFile toward errorPath.
			if (raf != null) {
				  raf.close();
			}
		
			for(String fileName:fileNames){
				FileUtil.getInstant().createDir(errorPath);
				FileUtil.MoveFile(dataPath, errorPath, fileName);
			}
			return log.toString();
		
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			soc.close();
			if (raf != null) {
				raf.close();
			}
		}

	}
	

	/**
	 * Uploads a single file named 11111 to a fixed host with Windows paths.
	 */
	public static void main(String[] args) throws Exception  {
		List<String> lst =new ArrayList<String>();
		lst.add("11111");
		try {
			String msg = UpLoadFile("192.168.1.221"
					,10022, lst, "E:\\XXXERROR\\upload"
					, "E:\\XXXERROR\\back","E:\\XXXERROR\\error",
					"111111",
					"HELLEO");
			System.out.println(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
