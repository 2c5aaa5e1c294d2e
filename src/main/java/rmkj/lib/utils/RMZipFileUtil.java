/*
 * Extracts the cover image of an EPUB archive, scales it and saves it as a JPEG. saveCoverTo calls
 * getCoverBitmap, which walks the entries with a ZipInputStream and opens the first match through
 * a ZipFile. RMBitmapUtil then handles the resizing and the saving. Any exception in the chain
 * yields false.
 */
package rmkj.lib.utils;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class RMZipFileUtil {
    static final int FILE_IO_BUFFER = 65536;

	public static boolean saveCoverTo(String epubZipPath, String coverPath,int newWidth, int newHeight) {
	    boolean saved = false;
		try {
			Bitmap bmp = getCoverBitmap(epubZipPath,newWidth,newHeight);
			// A null bitmap means no entry matched or the resize returned nothing.
			if (bmp == null)
				return false;
			saved = RMBitmapUtil.saveBitmapToFile(bmp, Bitmap.CompressFormat.JPEG, coverPath);
			// The bitmap is recycled after saving to free its pixel memory at once.
			if (!bmp.isRecycled()) {
				bmp.recycle();
			}
			System.gc();
			return saved;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private static Bitmap getCoverBitmap(String epubZipPath, int newWidth, int newHeight) throws Exception{
        ZipFile zipFile = new ZipFile(epubZipPath);
        InputStream bufferedIn = new BufferedInputStream(new FileInputStream(epubZipPath));
        ZipInputStream zipIn = new ZipInputStream(bufferedIn);
        InputStream outIns = null;
        Bitmap bitmap=null;
        ZipEntry entry;
        // Entries come in archive order, so the first matching entry wins.
        while((entry=zipIn.getNextEntry())!=null){
        	if(entry.isDirectory())continue;
        	// The match is by substring, so both "OEBPS/images/cover.jpg" and "mycover.png"
        	// qualify.
        	if(!entry.getName().contains("cover.jpg") && !entry.getName().contains("cover.gif") && !entry.getName().contains("cover.png"))continue;
        	
        	outIns = zipFile.getInputStream(entry);
        	break;
        }
        if(outIns!=null){
        	bitmap = RMBitmapUtil.resizeBitmap(outIns, newWidth, newHeight);
        	outIns.close();
        }
        zipIn.close();
        zipFile.close();
        return bitmap;
	}
}
