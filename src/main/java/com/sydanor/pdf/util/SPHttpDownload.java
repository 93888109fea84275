/*
 * Static helpers that fetch data over HTTP and store files under the external storage root.
 * downloadFile checks whether the target file already exists and returns 1 if so. Otherwise it
 * opens a stream from the URL and copies it through write2SDFromInput, returning 0 on success and
 * -1 on any failure. getJsonContent sends a GET request and returns the body as a string when the
 * status is 200, and an empty string in every other case. Every file path is built as external
 * storage root, then dir, then file name.
 */
package com.sydanor.pdf.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * 主要功能:
 * 下载在线文件到SD卡，或者从在线取得Json字符串。
 * </p>
 *
 */
public class SPHttpDownload {
	/**
	 *
	 * 功能:根据URL下载文件，如果Sd中有该文件，则不下载。如果下载完毕，则会自动关闭连接
	 * <p>
	 *
	 *
	 */
	public static int downloadFile(String absurl, String dir,
				String downloadedFileName) {
		// 判断是否已经存在
			if(isFileExist(dir, downloadedFileName))
				return 1;  // 文件已经存在
			
		InputStream inputStream = null;
		try {
			// A 4xx or 5xx response makes HttpURLConnection.getInputStream throw an IOException,
			// which the catch below turns into -1.
			inputStream = getInputStreamFromUrl(absurl);
		    if (inputStream == null) {
			     return -1;
		    }
		    File resultFile = write2SDFromInput(dir, downloadedFileName, inputStream);
		    // A null result means the file could not be created or written, and any partly written
		    // file has already been deleted.
		    if (resultFile == null) {
		    	  return -1;
		    }
		}catch (Exception e) {
				e.printStackTrace();
				return -1;
		}finally {
			// The input stream is closed here whether the copy succeeded or not; write2SDFromInput
			// only closes its output stream.
			if (inputStream != null) {
				try {
				    inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			return 0; // successfully download
	}

	/**
	 *
	 *获取json格式的数据
	 * <p>
	 *
	 */
	public static String getJsonContent(String _url) {

		HttpURLConnection conn = null;
		try {
			URL url = new URL(_url);
			conn = (HttpURLConnection) url.openConnection();

			// Only the connect step is bounded, at 10 seconds.
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			 conn.setRequestProperty("User-Agent",
					   "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E)"); 
			// Reading the response code is what sends the request; every status other than 200
			// falls through to the empty-string return.
			int code = conn.getResponseCode();
			System.out.println(code + "****");
			if (code == 200) {

				// The body is read completely before the finally block disconnects the connection.
				return changeInputString(conn.getInputStream());

			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// Disconnect also runs after an exception, once the connection has been opened.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";

	}

	public static String changeInputString(InputStream is) {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = 0;
		try {
			while ((length = is.read(buffer)) != -1)

				outputStream.write(buffer, 0, length);

			// The bytes are decoded with the platform default charset, and the caller's stream is
			// left open.
			return new String(outputStream.toByteArray());
		} catch (Exception e) {

			e.printStackTrace();

		}

		return "";

	}


	/**
	 * 
	 *判断文件是否存在
	 * <p>
	 * 
	 */
	public static boolean isFileExist(String dir, String downloadedFileName) {
		String folderPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + dir + File.separator + downloadedFileName;
		File f = new File(folderPath);
		return f.exists();

	}

	private static InputStream getInputStreamFromUrl(String urlStr) throws IOException
			{
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

		// The connection is not kept; the caller closes the stream it gets back.
		return urlConn.getInputStream();
	}

	public static File createFileInSDCard(String dir, String fileName) throws IOException {
		File downloadedFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + dir + File.separator + fileName);
		// If the file already exists, createNewFile leaves it in place, and the FileOutputStream
		// opened afterwards truncates it.
		downloadedFile.createNewFile();
		return downloadedFile;
	}
	
	public static void createSDDir(String dir){
		File _dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + dir + File.separator); 
		// mkdir creates only the last directory level, and its result is ignored.
		_dir.mkdir();
	}

	/**
	 *
	 *把输入流写入到SD卡中
	 * <p>
	 *
	 */
	public static File write2SDFromInput(String dir, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			// With a null dir no directory is created, and the file path gets an empty directory
			// segment.
			if(dir == null ){
				dir = "";
			}
			else{
				createSDDir(dir);
			}
			file = createFileInSDCard(dir, fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024]; // 每次存4K
			int length;
			// Copies until read returns -1, so the whole stream is consumed.
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			output.flush(); // 将储存在缓存区的内容写入到FileOutputStream
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				file.delete(); // a partial file would pass isFileExist later
				file = null;
			}
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Null when the file could not be created or fully written; a partly written file is
		// deleted.
		return file;
	}

}
