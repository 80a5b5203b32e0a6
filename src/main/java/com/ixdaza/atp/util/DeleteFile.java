/*
 * Deletes a file or a directory tree recursively and returns true only when a non-empty directory
 * was walked; files and empty directories return false even when deleted.
 */
package com.ixdaza.atp.util;

import java.io.File;

/**
 * 文件删除类
 *
 */
public class DeleteFile {
    
    public static boolean DeleteFile(File f) {
 	boolean flag =false;
 	if (!f.exists()) {
 	} else {
 	    if (f.isFile()) {
 		f.delete();
 	    } else if (f.isDirectory()) {
               File[] file = f.listFiles();
		//没有子文件或子目录
		if(file == null || file.length == 0){
		    f.delete();
		} else {
		    for(File temp : file) {
			DeleteFile(temp);
		    }
		    f.delete();
		    flag =true;
		}
 	    }
  	}
 	return flag;
    }

}
