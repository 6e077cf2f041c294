/*
 * Static queries about the device: an identifier and OS version from Build and the telephony
 * manager, network state from ConnectivityManager, and whether the GPS provider is enabled. The
 * telephony manager is obtained when the class loads, so the application instance must exist by
 * then. The connectivity and location managers are fetched on first use and cached.
 */
package com.vellanex.sobrr.base.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceUtil {
	
	private static TelephonyManager manager = (TelephonyManager)SobrrActionUtil.getSobrrAppInstance().getSystemService(Context.TELEPHONY_SERVICE);
	
	private static ConnectivityManager connectivityManager;
	
	private static LocationManager locationManager;
	

	public static String getDeviceIMEINumber(){
		// getDeviceId requires the phone-state permission and can return null on devices without
		// telephony.
		return manager.getDeviceId();
	}
	
	public static String getDeviceBrand(){
		// Returns Build.MODEL, the model name, not the brand field.
		return android.os.Build.MODEL;
	}
	
	public static String getSystemVersion(){
        return android.os.Build.VERSION.RELEASE;
    }
	
	public static int getSdkVersion(){
        return android.os.Build.VERSION.SDK_INT;
    }
	
	public static int getJellyBeanSdkVersion() {
		// Always the JELLY_BEAN_MR2 constant, API level 18, whatever device runs the code.
		return Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	
	public static boolean isDevice(String device){
		return Build.DEVICE.equals(device);
	}
	
	public static boolean sdkVersionIsLowerThanKitKat(){
		return getSdkVersion() < Build.VERSION_CODES.KITKAT;
	}
	
	public static boolean isWifiConnected(){
		if(connectivityManager == null){
			connectivityManager = (ConnectivityManager)SobrrActionUtil.getSobrrAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if(connectivityManager != null){
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// Checks only the type of the active network, not whether it is connected.
			if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isNetWorkConnected(){
		if(connectivityManager == null){
			connectivityManager = (ConnectivityManager)SobrrActionUtil.getSobrrAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if(connectivityManager != null){
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if(info != null){
				// Needs the active network to be both available and connected; no active network
				// gives false.
				return info.isAvailable() && info.isConnected();
			}
		}
		return false;
	}
	
	public static boolean isGpsEnabled(){
		if(locationManager == null){
			locationManager = (LocationManager)SobrrActionUtil.getSobrrAppInstance().getSystemService(Context.LOCATION_SERVICE);
		}
		// getProviders(true) lists only enabled providers, so GPS being in the list means it is
		// switched on.
		List<String> accessibleProviders = locationManager.getProviders(true);
		for(String provider: accessibleProviders){
			if(LocationManager.GPS_PROVIDER.equals(provider)){
				return true;
			}
		}
		return false;
	}
}
