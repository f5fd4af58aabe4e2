/*
 * Downloads files from the server over one socket session. A 4002 request asks for files under
 * remotePath and the reply gives a count. For each file the client reports with 4005 how many
 * bytes it already holds in tempPah, then appends the 4004 chunks it receives at that offset,
 * acknowledging each chunk with the fixed 4008 frame. The finished file is moved to savePath.
 * Progress and errors go into a log string that is returned instead of thrown.
 */
package lanvavik.tools.transfile.basejkcore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import lanvavik.tools.transfile.FileTransHelper;
import lanvavik.tools.util.DateUtil;
import lanvavik.tools.util.FileUtil;
import lanvavik.tools.util.StringUtil;

public class FileDownLoadBaseJkCore {
	
	public static String DownLoadFile( String ip,int port, String savePath,
			String tempPah, String userCode,
			String remotePath) throws Exception {
		Socket soc = new Socket();
		InetAddress remoteAddr = InetAddress.getByName(ip);
		InetSocketAddress serverSocketAddr = new InetSocketAddress(remoteAddr,port);
		// 4008 acknowledgement datagram
		byte[] ack = "00220000000000000001400800".getBytes("GBK");
		StringBuffer log = new StringBuffer("");
		InputStream in = null;
		OutputStream out = null;
		RandomAccessFile raf = null;
		try {
			FileUtil.getInstant().createDir(tempPah);
			// Connect waits up to 5 s and each later read up to 20 s; a timeout lands in the catch
			// below.
			soc.connect(serverSocketAddr, 5000);
			soc.setSoTimeout(20000);
			out = soc.getOutputStream();
			in = soc.getInputStream();
			byte[] b = CommToolBaseJkCore
					.builtDatagram(("014002"
							+ StringUtil.addRightSpace(remotePath, 40)
							+ StringUtil.addRightSpace(userCode, 11)
							+ "00000000"
							+ DateUtil.getSystemDateTime("yyyyMMdd")
							+ StringUtil.addStringAsSomeMultipe("", 0, "F", 24))
									.getBytes("GBK"));
			System.out.println(new String(b));
			out.write(b);
			b = CommToolBaseJkCore.readDatagram(in);
			out.write(ack);
			System.out.println(new String(b, "GBK"));
			// The 4-digit file count sits right after the message code, at bytes 20-23.
			int fileCount = Integer.parseInt(new String(b, 20, 4, "GBK"));
			if (!(log.toString()).equals("")) {
				log.append("\r\n");
			}
			log.append("可下载文件数量:" + fileCount);
			System.out.println("可下载文件数量:" + fileCount);
			for (int i = 0; i < fileCount; i++) {
				long recvTime = System.currentTimeMillis();
				b = CommToolBaseJkCore.readDatagram(in);
				System.out.println(new String(b, "GBK"));
				String fileName = new String(b, 20, 50, "GBK").trim();
				// Both calls reject a name such as ../x that would resolve outside tempPah or
				// savePath. The second result is used only for that check.
				File f = resolveInside(tempPah, fileName);
				resolveInside(savePath, fileName);
				if (!f.exists()) {
					FileUtil.getInstant().CreateFile(tempPah, fileName);
				}
				// resume from the length already received
				long length = f.length();
				out.write(CommToolBaseJkCore.builtDatagram(
						(("014005"+StringUtil.addLeftZero(""+length, 10)+"00")
						.getBytes("GBK"))));
				raf = new RandomAccessFile(f, "rw");
				raf.seek(length);
				
				System.out.println("开始接收文件:"+fileName+"      上次接收:"+length);
				// One datagram is read and not inspected before the chunk loop starts.
				b = CommToolBaseJkCore.readDatagram(in);
				String endFlag="1";
				// A 4004 chunk carries a flag byte at offset 20 and file data from 21. Flag 0
				// keeps looping and anything else ends the loop. 4008 is ignored, and 4007 closes
				// the file, moves it and returns at once without reading the remaining files.
				do {
					b = CommToolBaseJkCore.readDatagram(in);
					System.out.println(new String(b, "GBK"));
					String recvCode = new String(b, 16, 4);
					if (recvCode.equals("4004")) {
						System.out.println(new String(b, "GBK"));	
						 endFlag = new String(b, 20, 1);
							raf.write(b, 21, b.length-21);
				
						out.write(ack);			
					}else if(recvCode.equals("4008")){
						
					}else if(recvCode.equals("4007")){
						 raf.close();
						 FileUtil.getInstant().createDir(savePath);
							FileUtil.MoveFile(tempPah, savePath,
									fileName);
							log = FileTransHelper.assembleLog(log, fileName + "文件已传输结束，不需要再传了");
						 return log.toString();
					}
				} while ("0".equals(endFlag));
					
		
						// After the last chunk one more datagram is read and acknowledged before
						// the file is moved.
						b = CommToolBaseJkCore.readDatagram(in);
						out.write(ack);
				
				raf.close();
				FileUtil.getInstant().createDir(savePath);
				FileUtil.MoveFile(tempPah, savePath,
						fileName);

				System.out.println("耗时:"
						+ (System.currentTimeMillis() - recvTime) + "ms");
				log = FileTransHelper.assembleLog(log, fileName + "下载完成，耗时"
						+ (System.currentTimeMillis() - recvTime) + "毫秒");
				log.append("耗时:" + (System.currentTimeMillis() - recvTime)
						+ "ms");

			}
			return log.toString();
		} catch (Exception e) {
			log =FileTransHelper.assembleLog(log, "下载发生异常"
					+ e.getMessage());
			e.printStackTrace();
			System.out.println(e.getMessage());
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
	 * Returns base/name only if its canonical path stays under base's canonical directory.
	 * Path.startsWith compares whole name elements, so with base /t the name ../t2/x fails, as
	 * does ../x.
	 */
	private static File resolveInside(String base, String name) throws Exception {
		File dir = new File(base, ".").getCanonicalFile();
		File f = new File(base, name);
		if (!f.getCanonicalFile().toPath().startsWith(dir.toPath())) {
			throw new Exception("invalid file name:" + name);
		}
		return f;
	}
	
	/**
	 * Runs one download against a fixed host and Windows paths.
	 */
	public static void main(String[] args) throws Exception {
		
		try {
			DownLoadFile("192.168.1.220", 10022
					, "E:\\XXXERROR\\recv", "E:\\XXXERROR\\recvTemp", 
					"11111111"
					,"HELLEO");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
