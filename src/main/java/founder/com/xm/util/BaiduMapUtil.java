/*
 * Wraps a Baidu LocationClient that reports a position every five seconds once start is called.
 * Each fix that is not null and not of location type 167 is stored through UserLocationManager.
 * The latitude and longitude are written as strings in a map.
 */
package founder.com.xm.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

/** 
* @desc 百度地图接口，该接口本身已有调用任务，所以不需要使用线程调用
*/
public class BaiduMapUtil {
	private LocationClient locationClient=null;
	private final static int UPDATE_TIME=5000;
	private Context mContext;

	public BaiduMapUtil(Context context) {
		this.mContext = context;
		locationClient = new LocationClient(context);
		// The constructor configures the client and registers the listener but does not start it;
		// start must be called to get fixes.
		getLocal();
	}

	public void getLocal() {

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setPriority(LocationClientOption.NetWorkFirst); // 设置网络优先
		option.setProdName("XM"); // 设置产品线名称
		option.setScanSpan(UPDATE_TIME);//设置定时定位的时间间隔。单位ms
		locationClient.setLocOption(option);

		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation bdLocation) {
				// A skipped fix returns without writing, so the last stored location stays in
				// place.
				if (bdLocation == null || bdLocation.getLocType() == 167) {
					return;
				}

				double latitude = bdLocation.getLatitude();
				double longitude = bdLocation.getLongitude();

				// The values are stored as strings under the keys "Latitude" and "Lontitude", and
				// readers must use those exact keys.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("Latitude", String.valueOf(latitude));
				map.put("Lontitude", String.valueOf(longitude));

				UserLocationManager.setLocation(mContext, map);

			}
		});
	}

	public void start() {
		locationClient.start();
	}
	
	public void stop(){
		locationClient.stop();
	}
}
