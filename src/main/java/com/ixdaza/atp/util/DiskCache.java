/*
 * Keeps a single disk cache in the directory from Util.getCacheDir, naming each entry by
 * Util.hashUrl of its URL. The instance is built eagerly; if the directory lookup throws
 * IOException, every method becomes a no-op or returns null or false. Entries are stored as raw
 * streams, serialized objects or PNG bitmaps and read back with getInputStream or get, while
 * cleanup and smartFree delete small or old files.
 */
package com.ixdaza.atp.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 磁盘缓存
 *
 */
public class DiskCache implements ICache {
    static DiskCache diskCache = new DiskCache();
    /**
     * Checked by the public methods; when it is false, getFile returns null.
     */
    boolean isEnabled = true;
    File mStorageDirectory = null;
    
    /**
     * cleanup deletes files of this many bytes or fewer.
     */
    private static final int MIN_FILE_SIZE_IN_BYTES = 100;
    private DiskCache() {
        try {
            mStorageDirectory = new File(Util.getCacheDir());

            Log.d(toString(), "Path:"+mStorageDirectory.getAbsolutePath());
            
            //空间不够时，删除多余的文件
            smartFree();
        } catch (IOException e) {
            Log.d(toString(), "No Disk or disk error");
            isEnabled = false;
        }
    }
    public static DiskCache getInstance() {
        return diskCache;
    }

    public boolean exists(String url) {
        return isEnabled && getFile(url).exists();
    }

    public File getFile(String url) {
        File file = null;
        if (!isEnabled)
            return null;
        String urlMd5 = Util.hashUrl(url);

        file = new File(mStorageDirectory.getAbsolutePath() + File.separator + urlMd5);

        return file;
    }
    
    /**
     * Any failure to open the file, including a missing entry, yields null rather than an
     * exception.
     */
    public InputStream getInputStream(String url) throws IOException {
        InputStream is = null;
        try {
            if (isEnabled && getFile(url)!= null) {
                is = new FileInputStream(getFile(url));
            }
        } catch (Exception ioe) {
            is = null;
        }
        return is;
    }
    
    public void store(String url, InputStream is) {
        if (!isEnabled)
            return;
        final InputStream _is = new BufferedInputStream(is);
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(getFile(url)));

            // Copies in 2048-byte chunks until read returns 0 or -1; an IOException leaves
            // whatever was already written on disk.
            byte[] b = new byte[2048];
            int count;
            int total = 0;
            while ((count = _is.read(b)) > 0) {
                os.write(b, 0, count);
                total += count;
            }
            os.close();

        } catch (IOException ioe) {
            //could not cache
        }
    }
    
    public void store(String url, Object cachedObject) {
        ObjectOutputStream out = null;
        try {
            if (!isEnabled)
                return;
            if (cachedObject == null)
                return;
            // The object must be Serializable for writeObject to succeed; otherwise the error is
            // only logged.
            out = new ObjectOutputStream(new FileOutputStream(getFile(url)));
            out.writeObject(cachedObject);
        } catch (Exception e) {
            Log.e(toString(), "缓存对象到SD卡错误", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Any exception, such as a missing file or a stored class that no longer matches, yields null.
     */
    public Object get(String url) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getFile(url)));
            Object obj = in.readObject();
            return obj;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void store(String url, Bitmap bitmap) {
        if (!isEnabled)
            return;
        OutputStream outStream = null;
        try {
            File file = getFile(url);
            outStream = new FileOutputStream(file);
            // The stream is closed here only when compress succeeds; the finally block closes it
            // in every case.
            if (bitmap.compress( Bitmap.CompressFormat.PNG, 100, outStream)) {
                outStream.flush();
                outStream.close();
            }

        } catch (IOException e) {
        } finally {
            if (outStream != null) {
                try {
                outStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void invalidate(String url) {
        if (!isEnabled)
            return;
        getFile(url).delete();
    }

    public void cleanup() {
        if (!isEnabled)
            return;
        String[] files = mStorageDirectory.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = new File(mStorageDirectory, files[i]);
                if (file.length() <= MIN_FILE_SIZE_IN_BYTES) {
                    file.delete();
                }
            }
        }
    }
    
    public void smartFree(){
        if (!isEnabled)
            return;
        File[] files = mStorageDirectory.listFiles();
        // Nothing is removed below 500 files; from there, clearing starts when the files total
        // more than 500 MB or less than 10 MB is free on external storage.
        if(files.length>=500){
            //判断是否应该删掉。
            {
                int sum=0;
                for(int i=0;i<files.length;i++){
                    sum+=files[i].length();
                }
                
                if(sum>1024*1024*500||1024*1024*10>freeSpaceOnSd()){
                    //真正开始清理。
                    int remove=(int) (files.length*0.4+1);
                    Arrays.sort(files, new FileLastModifSort());
                    Log.i("ImageFileCache", "清理缓存文件");
                    for(int i=0;i<remove;i++){
                        files[i].delete();
                    }
                }
            }
        }

    }
    private int freeSpaceOnSd() {    
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());      
        // Free bytes are available blocks times block size, computed as a double before the int
        // cast.
        double sdFreeSize = (double)stat.getAvailableBlocks() * stat.getBlockSize();  
        return (int) sdFreeSize;           
    }
    private class FileLastModifSort implements Comparator<File> {
        /**
         * Orders by ascending modification time, so the least recently written files come first.
         */
        public int compare(File arg0, File arg1) {
            if (arg0.lastModified() > arg1.lastModified()) {
                return 1;
            } else if (arg0.lastModified() == arg1.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }
}
