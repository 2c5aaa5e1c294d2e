/*
 * Builds a device identifier string by trying several system sources in a fixed order and falling
 * back to a random UUID. The Context overload tries the Wi-Fi MAC address, then the Bluetooth
 * address, the Android ID and the telephony device ID. The Application overload tries only the
 * Android ID and then the Bluetooth address. Each source that is null moves on to the next, and
 * failures only print a marker, so neither method returns null.
 */
package rmkj.lib.utils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class RMDeviceUtils {
	public static String getDeviceUniqueString(Context context){
		String uniqueStr = null;
		try {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			uniqueStr = info.getMacAddress(); // 获取wifi的MAC地址
		}catch (Exception e) {
			System.out.print("###############");
		}catch (VerifyError e) {
			System.out.print("###############");
		}
		
		if(uniqueStr==null){
			// BluetoothAdapter exists only above API level 4 (DONUT), so older devices skip
			// straight to the Android ID.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				try {
					BluetoothAdapter bluetoothDefaultAdapter = BluetoothAdapter
							.getDefaultAdapter();
					if (bluetoothDefaultAdapter != null
							&& bluetoothDefaultAdapter.isEnabled()) {
						// The address is read only from an enabled adapter; a disabled or missing
						// adapter leaves the value null for the next source.
						uniqueStr = BluetoothAdapter.getDefaultAdapter()
								.getAddress();
					}
				}catch (Exception e) {
					System.out.print("###############");
				}catch (VerifyError e) {
					System.out.print("###############");
				}
				// A Bluetooth address ends the search here, so the sources below are never read.
				if(uniqueStr!=null){
					return uniqueStr;
				}
			}
			if(uniqueStr==null){
				uniqueStr = Settings.Secure.getString(context
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if(uniqueStr==null){
				try {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE); // 获取deviceID
				uniqueStr = tm.getDeviceId();
				}catch (Exception e) {
					System.out.print("###############");
				}catch (VerifyError e) {
					System.out.print("###############");
				}
				if (uniqueStr == null) {
					if(uniqueStr==null){
						// The last fallback is a new random UUID on every call, so it differs
						// between calls on the same device.
						uniqueStr = ""+ UUID.randomUUID();
					}
				}
			}
		}
		return uniqueStr;
		
	}
	/**
	 * Tries the Android ID before Bluetooth and never reads the Wi-Fi or telephony sources.
	 */
	public static String getDeviceUniqueString(Application application){
		String uniqueStr = null;
		if(uniqueStr==null){
			uniqueStr = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if(uniqueStr==null){
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				try {
					BluetoothAdapter bluetoothDefaultAdapter = BluetoothAdapter
							.getDefaultAdapter();
					if (bluetoothDefaultAdapter != null
							&& bluetoothDefaultAdapter.isEnabled()) {
						uniqueStr = BluetoothAdapter.getDefaultAdapter()
								.getAddress();
					}
				}  catch (Exception e) {
					System.out.print("###############");
				}catch (VerifyError e) {
					System.out.print("###############");
				}
				if(uniqueStr!=null){
					return uniqueStr;
				}
			}
			if(uniqueStr==null){
				uniqueStr = ""+UUID.randomUUID();
			}
		}
		return uniqueStr;
	}
}
