/*
 * Lazily creates one shared BitmapUtils on the first request and returns that same instance to
 * every later caller.
 */
package founder.com.xm.util;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/** 
* @desc Bitmap 的加载，缓存.
*/
public class BitmapHelp {
	private static BitmapUtils bitmapUtils;
	
	private BitmapHelp(){
		
	}
	
	public static BitmapUtils getBitmapUtils(Context appContext){
		// Only the first caller's context is used; contexts passed later are ignored.
		if(bitmapUtils==null){
			bitmapUtils=new BitmapUtils(appContext);
		}
		
		return bitmapUtils;
	}
	
}
