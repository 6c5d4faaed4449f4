package com.dranelix.unity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.genymotion.api.GenymotionManager;
import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * Device and account lookups for Unity; each result goes to "AndroidListener", with the text
 * "null" when nothing is found.
 */
public class MyPhone {
	private static MyPhone _instance;
	private MyPhone() {}
	public static MyPhone instance() {
		if(_instance == null) {
			_instance = new MyPhone();
		}
		return _instance;
	}
	
	public void GetMyPhoneNumber(){
		TelephonyManager telephony = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE); 
		String m_szPhoneNumber = null;
		try {
			m_szPhoneNumber = telephony.getLine1Number();
		} catch (SecurityException e) {
			// without the phone-state permission the number stays unknown
		}
		if(m_szPhoneNumber == null || m_szPhoneNumber.length() == 0)
		{
			UnityPlayer.UnitySendMessage("AndroidListener","MyPhoneNumber","null");
		}else {
			UnityPlayer.UnitySendMessage("AndroidListener","MyPhoneNumber",m_szPhoneNumber);
		}
	}
	
	public void GetGenemotion(){
		 // Sends "true" when the device is not a Genymotion device and "false" when it is.
		 String m_szIsNotGenymotion = !GenymotionManager.isGenymotionDevice() ? "true" : "false";
		 UnityPlayer.UnitySendMessage("AndroidListener", "OnGenymotion", m_szIsNotGenymotion);
	}
	
	
	public void GetAcountData(){
	    // Without READ_PHONE_STATE nothing is sent back.
	    if (UnityPlayer.currentActivity.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE,
	    		UnityPlayer.currentActivity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
	      return;
	    }
	    
	    AccountManager accountMgr = AccountManager.get(UnityPlayer.currentActivity);
	    Account[] accounts = accountMgr.getAccountsByType("com.google");
	    // Only the first "com.google" account is reported.
	    if ((accounts.length > 0) && (accounts[0] != null))
	    {
	      UnityPlayer.UnitySendMessage("AndroidListener","OnAcountData",accounts[0].name);
	    }else {
	    	UnityPlayer.UnitySendMessage("AndroidListener","OnAcountData","null");
	    }
	}
	
	
	/**
	 * Fallback order: telephony device ID, then ANDROID_ID, then the wlan0 MAC address. Whatever
	 * is found is sent as its MD5 hex.
	 */
	public void DeviceUniqueIdentifier(){
		String m_szDevIDShort = null;
		if (UnityPlayer.currentActivity.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE,
			      UnityPlayer.currentActivity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			m_szDevIDShort = null;
		}else {
			try {
				m_szDevIDShort = ((TelephonyManager)  UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (SecurityException e) {
				// Android 10 and later refuse the device ID to ordinary apps; ANDROID_ID follows.
			}
			if(m_szDevIDShort == null)
				m_szDevIDShort = android.provider.Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		
		// Also reached when the permission is missing, so in that case the MAC address is the only
		// source.
		if(m_szDevIDShort == null )
		 {
			 m_szDevIDShort = getMacAddress(UnityPlayer.currentActivity);
		 }
		
		if(m_szDevIDShort !=null)
		{
			m_szDevIDShort = md5(m_szDevIDShort);
			Log.d("MyPhone","md5: " + m_szDevIDShort);
		}
		
		Log.d("MyPhone","DeviceUniqueIdentifier: " + m_szDevIDShort);
		
		if(m_szDevIDShort !=null)
		{
			UnityPlayer.UnitySendMessage("AndroidListener","OnDeviceUniqueIdentifier",m_szDevIDShort);
		}
		else 
		{
			UnityPlayer.UnitySendMessage("AndroidListener","OnDeviceUniqueIdentifier","null");
		}
	}
	
	/**
	 * Returns the wlan0 address as lowercase colon-separated hex, null if it has no hardware
	 * address or there is no wlan0, and a fixed address string on any exception.
	 */
	private String getMacAddress(Context context) {
		 Log.d("MyPhone","Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
		 try {
		     List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		     for (NetworkInterface intf : interfaces) {
		         if (!intf.getName().equalsIgnoreCase("wlan0")) {
		             continue;
		         }
		         byte[] mac = intf.getHardwareAddress();
		         if (mac == null) {
		             return null;
		         }
		         StringBuilder buf = new StringBuilder();
		         for (byte aMac : mac) {
		             buf.append(String.format("%02x", aMac & 0xFF) + ":");
		         }
		         if (buf.length() > 0) {
		             buf.deleteCharAt(buf.length() - 1);
		         }
		         return buf.toString();
		     }
		     // no wlan0 interface
		     return null;
		 } catch (Exception e) {
		     return "02:00:00:00:00:00";
		 }
	}
	
	/**
	 * Gives 32 lowercase hex characters, with the bytes taken in the platform default charset.
	 * Returns "" if MD5 is unavailable.
	 */
	private String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++)
	            hexString.append(String.format("%02x", messageDigest[i] & 0xFF));
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
}
