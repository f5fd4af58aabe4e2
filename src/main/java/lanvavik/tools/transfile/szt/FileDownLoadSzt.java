/*
 * Downloads one file over a single socket in two phases. A 2100 request built from the padded
 * sourceFileName gets a reply that, when its status byte is 05, carries a file code naming the
 * file, whose temp copy is then recreated. Then 2102 requests carrying that code and the current
 * byte offset are sent in turn, each 2103 reply's data is written at the offset, and the loop
 * repeats while the reply code is 07. The finished file is then moved from tempFilePath to
 * filePath.
 */
package lanvavik.tools.transfile.szt;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import lanvavik.tools.util.FileUtil;
import lanvavik.tools.util.StringUtil;

public class FileDownLoadSzt {
	//传程序的参数依次为：主机ip，主机端口，本机存放文件的路径，本机临时文件存放路径，所要下载文件的报文头，密码(未使用)
	public static void DownLoadFile(String ip,int port, String filePath,String tempFilePath, String sourceFileName,String password) throws Exception {
		Socket socket = new Socket();
		InetAddress inetAddress = InetAddress.getByName(ip);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(
				inetAddress, port);
		OutputStream out = null;
		InputStream in = null;
		RandomAccessFile raf = null;
		try {
			//新建目录
			FileUtil.getInstant().createDir(tempFilePath);
			FileUtil.getInstant().createDir(filePath);
			// 连接网络
			socket.connect(inetSocketAddress, 5000);
			// Connect waits at most 5 s. Each later read waits at most 20 s, then throws
			// SocketTimeoutException, which the catch below reports and rethrows.
			socket.setSoTimeout(20000);
			out = socket.getOutputStream();
			in = socket.getInputStream();

			long startTime = System.currentTimeMillis();

			String bizId = "2100";
			String FileID = "0300";
			
			sourceFileName = StringUtil.addLeftZero(sourceFileName, 12);
			String serialNo = "00000000";
			// All fields are hex digits, so sourceFileName must be hex: 320021 becomes
			// 000000320021 and the request is 36 characters, 18 bytes.
			String headInfo = bizId + FileID + sourceFileName + serialNo;
			String messageEnd = "46464646";
			//查询文件名头
			headInfo += messageEnd;
			
			out.write(CommToolSzt.builtDatagram(headInfo));
			String retStr2101 = StringUtil.bytesToHexString(CommToolSzt.readDatagram(in));
			System.out.println("retStr2101:"+retStr2101);
			
			File locafile= null;
			String fileName = "";
			
			// Any status other than 05 skips the download; the method then ends without error and
			// moves no file.
			if(retStr2101.substring(34, 36).equals("05")){
				String fileCode = retStr2101.substring(36,106);
				// The file code is reply bytes 18 to 52 (35 bytes); trailing zero bytes are
				// stripped before the rest is decoded as GBK.
				fileName = new String(StringUtil.hexStringToBytes(removeLastTwoZero(fileCode)), "GBK");
				// Keeps the name a single path component so the file is created inside
				// tempFilePath.
				if(!isPlainFileName(fileName)){
					throw new Exception("invalid file name: " + fileName);
				}
				locafile = new File(tempFilePath,fileName);
				
				//清空文件
				if(locafile.exists()){
					locafile.delete();
				}
				
				if(!locafile.exists()){
					FileUtil.getInstant().CreateFile(tempFilePath, fileName);
				}
				long filePos = locafile.length();
				String fileLenth = retStr2101.substring(106, 116);
				// The result is discarded; the call only throws NumberFormatException when those
				// ten characters are not a decimal int.
				Integer.parseInt(fileLenth);
				
				bizId = "2102";
				FileID = "0300";
				String headInfo2 = bizId + FileID + sourceFileName + serialNo;
				headInfo2 += fileCode;
				
				// The offset is sent as ten decimal digits, e.g. 1024 as 0000001024.
				headInfo2 +=StringUtil.addLeftZero(""+filePos, 10)+messageEnd;
				byte [] writeHead2 = CommToolSzt.builtDatagram(headInfo2);
				
				raf = new RandomAccessFile(locafile,"rw");
				raf.seek(filePos);
				
				// Each pass sends the request built for the current offset, then rebuilds it for
				// the next offset after writing.
				while(true){
					out.write(writeHead2);

					String retStr2103 = StringUtil.bytesToHexString(CommToolSzt.readDatagram(in));
					
					System.out.println("retStr2103:"+retStr2103);
					
					String errorCode =retStr2103.substring(104, 106);
					
					// "07" means more packets follow and "00" marks the last one. Any other code
					// fails the download and leaves the partial file in tempFilePath.
					if(errorCode.equals("00") || errorCode.equals("07")){
						//成功处理
						//写文件
						String data = retStr2103.substring(106,retStr2103.length() - 8);
						
						// The data runs from hex offset 106 to four bytes before the reply's end;
						// those last 4 bytes are not written.
						System.out.println("content:"+data);
						raf.write(StringUtil.hexStringToBytes(data));
						
						// Hex characters to bytes: 2048 characters of data advance the offset by
						// 1024.
						filePos += data.length()/2;
						
						//按新的文件位置请求下一包
						headInfo2 = bizId + FileID + sourceFileName + serialNo;
						headInfo2 += fileCode;
						headInfo2 += StringUtil.addLeftZero(""+filePos, 10) + messageEnd;
						writeHead2 = CommToolSzt.builtDatagram(headInfo2);
					}else{
						
						throw new Exception("2103 error code:" + errorCode);
					}
					// Only 07 asks for another packet; 00 falls through to the close and move.
					if(!"07".equals(errorCode)){
						break ;
					}
				}
			}
			
			// Closed before the move so the file is no longer held open; finally closes it again
			// if still set.
			if(raf != null){
				raf.close();
			}
			FileUtil.getInstant().createDir(filePath);
			// locafile stays null unless the status was 05.
			if(locafile != null){
				FileUtil.MoveFile(tempFilePath, filePath, fileName);
			}
			System.out.println("\u8017\u65f6:" + (System.currentTimeMillis() - startTime) + "ms");
		} catch (Exception e) {
			// Errors are printed here and rethrown to the caller.
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			socket.close();
			if(raf != null){
				raf.close();
			}
		}
	}

	/**
	 * Rejects empty names, . and .., any slash or backslash, and anything File.getName would
	 * shorten.
	 */
	private static boolean isPlainFileName(String name) {
		return name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}

	/**
	 * Drops trailing 00 pairs one at a time, e.g. 41420000 gives 4142; a code made only of 00
	 * pairs shrinks to empty and the next substring throws StringIndexOutOfBoundsException.
	 */
	private static String removeLastTwoZero(String fileCode) {
		while(true){
			if(fileCode.substring(fileCode.length()-2, fileCode.length()).equals("00")){
				fileCode = fileCode.substring(0, fileCode.length()-2);
			}else{
				break;
			}
		}
		return fileCode;
	}
	
	/**
	 * Runs one download with fixed arguments and prints any exception instead of rethrowing it.
	 */
	public static void main(String[] args) throws Exception {
		try {
			FileDownLoadSzt.DownLoadFile("203.0.113.10",61000, "E:\\XXXERROR\\recv","E:\\XXXERROR\\recvTemp", "320021", "<password>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
