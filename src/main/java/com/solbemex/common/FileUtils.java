/*
 * Static helpers that convert between base64 data URLs and image files, copy streams or files,
 * create directories and delete directory contents. I/O exceptions are caught and printed rather
 * than thrown, and failures show up only as a false, null or empty return value, or as a missing
 * file.
 */
package com.solbemex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public FileUtils() {
    }

    /// <summary>
    /// Base64转文件
    /// </summary>
    /// <param name="base64Code">Base64字符串</param>
    /// <param name="targetPath">文件的绝对路径</param>
    /// <returns></returns>
    public static boolean base64ToFile(String base64Code, File targetPath) {
        // Expects a data URL of the form data:<type>;base64,<payload> and decodes only the text
        // after the first comma, so input without a comma returns false. The bytes must decode to
        // a bitmap, which is re-encoded as JPEG at quality 90, so the written file is JPEG
        // whatever the source format.
        boolean returnFlag = false;

        try {
            String[] baseStrs = base64Code.split(",");

            byte[] buffer = Base64.decode(baseStrs[1], Base64.DEFAULT);
            Bitmap bitmap =BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            if (bitmap == null) {
                return false;
            }

            FileOutputStream out = new FileOutputStream(targetPath);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            returnFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
            returnFlag = false;
        }
        return returnFlag;
    }

    static public String imageToBase64(String inPath) {
    	// Returns null for a null or empty path and an empty string if the file cannot be read.
    	// The file is read in one call into a buffer sized by available(). The prefix always says
    	// image/jpeg, and NO_WRAP keeps the base64 on a single line.
    	if(TextUtils.isEmpty(inPath)){
    		return null;
    	}
    	String ret = "";
    	InputStream is = null;
    	try {
		    is = new FileInputStream(inPath);
		    byte[] data = new byte[is.available()];
		    is.read(data);
		    ret = "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
    	} catch (Exception e) {
            e.printStackTrace();
    	} finally {
			try {
				if(is != null){
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return ret;
    }

    static public void copyfile(InputStream inStream, File outFile){
    	// Creates missing parent directories and removes any existing target, then copies in 1 KB
    	// chunks until read returns 0 or less. The input stream is closed here as well, so callers
    	// must not use it afterwards.
    	if(!outFile.getParentFile().exists()){
    		outFile.getParentFile().mkdirs();
    	}
    	
    	if(outFile.exists()){
    		outFile.delete();
    	}
    	
    	FileOutputStream fos = null;
    	
    	try {
			fos = new FileOutputStream(outFile);
			int len = 0;
			byte[] buffer = new byte[1024];
			while((len = inStream.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inStream.close();
				if(fos != null){
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    static public void copyfile(File inFile, File outFile){
    	// Returns silently if the source is missing, is not a regular file or cannot be read;
    	// otherwise copies exactly as the stream version does.
    	if( ! inFile.exists()){
    		return;
    	}
    	if( ! inFile.isFile()){
    		return;
    	}
    	if( ! inFile.canRead()){
    		return;
    	}

    	if(!outFile.getParentFile().exists()){
    		outFile.getParentFile().mkdirs();
    	}
    	
    	if(outFile.exists()){
    		outFile.delete();
    	}
    	
    	FileInputStream fis = null;
    	FileOutputStream fos = null;
    	try {
    		fis = new FileInputStream(inFile);    		
			fos = new FileOutputStream(outFile);
			int len = 0;
			byte[] buffer = new byte[1024];
			while((len = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fis != null){
					fis.close();
				}
				if(fos != null){
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

	// 创建文件夹
	public static boolean createDirs(String path) {
		// Returns true if the path already is a directory; otherwise returns the result of mkdirs,
		// which is false when, for example, a regular file already occupies the path.
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			return true;
		}
		return file.mkdirs();
	}

	/**
	 * 删除文件夹里面的所有文件
	 * @param path
	 *            String 文件夹路径 如 c:/fqf
	 */
	public static void delAllFile(String path) {
		// Empties the directory but keeps it. Files are deleted, and each subdirectory is emptied
		// by recursion and then removed through delFolder. A path that is missing or is not a
		// directory is left untouched.
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator when path already ends with one.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);
				delFolder(path + "/" + tempList[i]);
			}
		}
	}
	/**
	 * 删除文件夹
	 *
	 * @param folderPath
	 *            folder完整绝对路径
	 */
	public static void delFolder(String folderPath) {
		// Empties the folder with delAllFile first, because delete removes a directory only when
		// it is empty, then deletes the folder itself.
		try {
			delAllFile(folderPath);
			java.io.File myFilePath = new java.io.File(folderPath);
			myFilePath.delete();
		} catch (Exception e) {
			System.out.println("删除文件夹操作出错");
			e.printStackTrace();
		}
	}

}
