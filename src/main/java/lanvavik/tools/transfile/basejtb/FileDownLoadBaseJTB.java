/*
 * Downloads every file the server offers over one socket connection, resuming each file from the
 * length already present in a temporary directory. It sends the user name and password with a
 * request for the file count. Then, for each file, it reads the file's name, replies with the
 * local length as the resume offset, appends each acknowledged data chunk and moves the finished
 * file into the download directory. Framing goes through CommToolBaseJTB, and failures are
 * recorded in the returned log text instead of being thrown.
 */
package lanvavik.tools.transfile.basejtb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import lanvavik.tools.transfile.FileTransHelper;
import lanvavik.tools.util.FileUtil;
import lanvavik.tools.util.StringUtil;

public class FileDownLoadBaseJTB {
    /**
     * 从服务器下载文件
     * 
     * @param ip 服务器ip
     * @param port 连接端口
     * @param downloadPath 下载完成后文件存放地址
     * @param tempDownloadPath 下载过程中文件存放地址
     * @param userPassword 用户密码
     * @param userName 用户名
     * @return 包含了各个文件的下载信息
     * @throws Exception
     */
	public static String DownLoadFile(String ip,int port,String downloadPath,String tempDownloadPath, String userPassword, String userName) throws Exception {
		Socket socket = new Socket();
		InetAddress inetAddress = InetAddress.getByName(ip);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, port);
		OutputStream os=null;
		InputStream is=null;
		//确认报文
		String confirm="003800000000000000014008000000000000000000";  
		byte[] confirmData=confirm.getBytes("GBK");
		StringBuffer log=new StringBuffer("");
		RandomAccessFile raf=null;
		try {
			//设置连接失败超时5秒
			FileUtil.getInstant().createDir(tempDownloadPath);
			// Connecting may take at most 5 seconds. After that, each blocking read waits at most
			// 20 seconds before a SocketTimeoutException, which the outer catch records.
			socket.connect(inetSocketAddress, 5000);
			socket.setSoTimeout(20000);  
			os = socket.getOutputStream();      
			is = socket.getInputStream();
			
			////////////////同步查询下载文件数量
			//查询下载文件数量报文：操作类型小类为02
		    String searchFile="014002";
			String searchFileUser=StringUtil.addRightSpace(userName, 40);
			String searchFilePassword=StringUtil.addRightSpace(userPassword, 11);
			String searchFileData=StringUtil.addStringAsSomeMultipe("", 0, "F", 256);
			// Layout: code 014002, user padded to 40, password padded to 11, eight zeros, 256 F
			// characters and 16 zeros.
			searchFile=searchFile+searchFileUser+searchFilePassword+"00000000"+searchFileData+StringUtil.addLeftZero("", 16);
			
			byte[] searchData=searchFile.getBytes("GBK");
			searchData=CommToolBaseJTB.builtDatagram(searchData);
			os.write(searchData);
			//查询下载文件数量应答报文
			byte[] responseSearchFile = CommToolBaseJTB.readDatagram(is);
			//确认报文
			os.write(confirmData);
			System.out.println(new String(responseSearchFile, "GBK"));
			//判断可下载文件的数目
			int allFileCount = Integer.parseInt(new String(responseSearchFile, 20, 4, "GBK"));
			
			
			if(!log.toString().equals(""))
				log.append("\r\n");
			log.append("可下载文件数量:"+allFileCount);
			System.out.println("可下载文件数量:"+allFileCount);
			//循环文件数目执行下载并备份文件操作
			for (int k = 0; k < allFileCount; k++) {
				Long start=System.currentTimeMillis();
				byte[] downFileData = CommToolBaseJTB.readDatagram(is);
				System.out.println(new String(downFileData, "GBK"));
				//获取文件名
				String fileName = new String(downFileData, 20, 50, "GBK").trim();	
				File file = new File(tempDownloadPath, fileName);
				// Both the temporary and the final path must resolve inside their directories. A
				// name such as "../x" aborts the whole download through the outer catch.
				if(!isInsideDir(tempDownloadPath, file) || !isInsideDir(downloadPath, new File(downloadPath, fileName))){
					throw new Exception("invalid file name:" + fileName);
				}
				if(!file.exists()){
					FileUtil.getInstant().CreateFile(tempDownloadPath, fileName);
				}
				
				//已接收的本地文件大小，作为断点
				long fileLength = file.length();
				
				//数据报文
				String mes="014005";
				String seek=StringUtil.addLeftZero(""+fileLength, 10);
				String vce="00";
				mes=mes+seek+vce+StringUtil.addLeftZero("", 16);
				os.write(CommToolBaseJTB.builtDatagram(mes.getBytes("GBK")));
				
				raf = new RandomAccessFile(file, "rw");
				//设置下载的开始位置 
				raf.seek(fileLength);
				System.out.println("开始接收文件:" + fileName + "      上次接收:" + fileLength);
				
				// The server's reply to the offset request is read and not inspected.
				byte[] start4008 = CommToolBaseJTB.readDatagram(is);
				String isEnd="1";
				// The loop ends when the flag is anything but "0". Because isEnd starts as "1", it
				// also ends after the first message if that message is not a 4004.
				while(true){
					byte[] recv = CommToolBaseJTB.readDatagram(is);
					System.out.println(new String(recv, "GBK"));
					//获取操作类型和操作类型小类
					String typeMinType=new String(recv ,16,4);
					//判断操作类型小类
					if(typeMinType.equals("4004")){
						//文件数据报文
						System.out.println(new String(recv, "GBK"));

						isEnd=new String(recv ,20,1);
		    			//是文件数据   写到文件中
						raf.write(recv, 21, recv.length-21-16);

						//服务返回确认报文
						os.write(confirmData);
					}else if(typeMinType.equals("4008")){
						//确认报文，不做处理
					}else if(typeMinType.equals("4007")){
						//没有需要下载的
						raf.close();
						FileUtil.getInstant().createDir(downloadPath);
						FileUtil.MoveFile(tempDownloadPath, downloadPath, fileName);
						log=FileTransHelper.assembleLog(log, fileName+"文件已传输结束，不需要再传了");
						return log.toString();
					}
					if(!"0".equals(isEnd)){
						break;
					}
				}
				//接收服务器的文件下载结束确认报文
				CommToolBaseJTB.readDatagram(is);
				//接收到结束返回确认报文
				os.write(confirmData);
				raf.close();
				FileUtil.getInstant().createDir(downloadPath);
				FileUtil.MoveFile(tempDownloadPath, downloadPath, fileName);
				System.out.println("耗时:"+(System.currentTimeMillis()-start)+"ms");
				log=FileTransHelper.assembleLog(log, fileName+"下载完成，耗时"+(System.currentTimeMillis()-start)+"毫秒");
				log.append("耗时:"+(System.currentTimeMillis()-start)+"ms");
			}
		} catch (Exception e) {
			log=FileTransHelper.assembleLog(log,"下载发生异常"+e.getMessage());
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		finally{
			if(is!=null){
				is.close();
			}
			if(os!=null){
				os.close();
			}
			socket.close();
			if(raf!=null){
				raf.close();
			}
		}
		return log.toString();
	}
	
	
	/**
	 * Resolves both paths canonically, so "..", "." and links are collapsed before comparing. For
	 * example, base "/d/t" with name "../x" gives "/d/x", which is rejected.
	 */
	private static boolean isInsideDir(String base, File file) throws IOException {
		String basePath = new File(base, ".").getCanonicalPath();
		// The trailing separator keeps a sibling such as "/d/t2" from passing for "/d/t". An empty
		// name resolves to the base itself and also fails.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Runs one download with fixed arguments.
	 */
	public static void main(String[] args) throws Exception{
		try {
			FileDownLoadBaseJTB.DownLoadFile("203.0.113.10", 10011, "E:\\XXXERROR\\recv", "E:\\XXXERROR\\recvTemp", "PASSWORD", "USERNAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
