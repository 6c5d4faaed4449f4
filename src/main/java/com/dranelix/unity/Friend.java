package com.dranelix.unity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Bridges the device contact list and SMS to Unity; every result goes back as a message to the
 * "AndroidListener" object.
 */
public class Friend {
	private static Friend _instance;
	private Friend() {}
	/**
	 * Creates the single instance lazily on first call; the device model lines are logged on every
	 * call.
	 */
	public static Friend instance() {
		Log.d("Unity::onSessionStateChange--","instance 0");
		Log.d("Unity::instance","Build.MODEL = " + android.os.Build.MODEL);
		Log.d("Unity::instance","Build.DEVICE = " + android.os.Build.DEVICE);
		Log.d("Unity::instance","Build.PRODUCT = " + android.os.Build.PRODUCT);
		if(_instance == null) {
			Log.d("Unity::onSessionStateChange--","instance 1");
			_instance = new Friend();
			Log.d("Unity::onSessionStateChange--","instance 2");
		}
		Log.d("Unity::onSessionStateChange--","instance 3");
		return _instance;
	}
	
	/**
	 * Static, so Unity can call it without instance(); the number is forwarded as TelephonyManager
	 * returns it, with no placeholder for an empty value.
	 */
	public static void GetMyPhoneNumber(){
		TelephonyManager telephony = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE); 
		 String m_szPhoneNumber = null;
		 try {
			 m_szPhoneNumber = telephony.getLine1Number();
		 } catch (SecurityException e) {
			 // without the phone-state permission the number stays unknown
		 }
		 Log.d("Unity::onSessionStateChange--",String.valueOf(m_szPhoneNumber));
		 UnityPlayer.UnitySendMessage("AndroidListener","MyPhoneNumber",m_szPhoneNumber);
	}
	

	/**
	 * 1 while an EngineThread is walking the contacts, 0 otherwise; IsComThink lets the caller
	 * poll it.
	 */
	volatile short m_isComThink = 0;
	public short IsComThink(){return m_isComThink;}	
	class EngineThread extends Thread {
  	   public void run() { 
  		   // The busy check runs inside the new thread, so each comThink call still starts a
  		   // thread; a second one exits at once while the first is running.
  		   synchronized (Friend.this) {
  			   if(m_isComThink == 1)
  				   return;
  			   else 
  				   m_isComThink = 1;
  		   }
  		   
  		   GetAllAddress();
  		   m_isComThink = 0;
  		 }
  	 	}
		/**
		 * Runs GetAllAddress off the calling thread, so the contact queries do not block it.
		 */
		public void comThink() {
			 	EngineThread t = new EngineThread();
			 	t.start();
			 }
	
	/**
	 * Column names are taken from Phone but queried on Contacts.CONTENT_URI; _ID, DISPLAY_NAME and
	 * HAS_PHONE_NUMBER have the same names in both tables.
	 */
	public String[] strfield = new String[] 
			{
				ContactsContract.CommonDataKinds.Phone._ID,	ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
			};
	
	/**
	 * Cache filled by getPhoneList. It holds only contacts with at least one accepted number and
	 * is never cleared in this class.
	 */
	ArrayList<ContextStruct> mlist = new ArrayList<ContextStruct>();
	
	public void GetAllAddress(){
		SendPhoneList();
	}
	
	

	
	/**
	 * Sends one page of the cached list as "name|numbers" lines, then "AddressResultEnd" with the
	 * page number. A blank rowSize defaults to 60 and a blank or zero page to 1. Non-numeric text
	 * throws NumberFormatException.
	 */
	public void OnPhoneAddress(String str_page, String str_rowSize) {
		if(UnityPlayer.currentActivity == null)
			return;
		
		int rowSize = 60;
		str_rowSize = str_rowSize.trim();
		str_page = str_page.trim();
		if(!str_rowSize.isEmpty())
			rowSize = Integer.parseInt(str_rowSize);
		
		int page = 0;
		if(!str_page.isEmpty())
			page = Integer.parseInt(str_page);
		
		ArrayList<ContextStruct> _list = getPhoneList();
		if(_list == null)
			UnityPlayer.UnitySendMessage("AndroidListener","AddressResultErr","err- list null");
		
		if(page < 1)
			page = 1;
		
		// Example: 100 contacts, rowSize 60, page 2. endrow 120 is capped to 100 and the start
		// becomes 40, so rows 40 to 99 are sent.
		int endrow = rowSize * page;
		if(_list.size() < endrow)
			endrow = _list.size();
		
		int startrow = endrow - rowSize;
		if(startrow < 0)
			startrow = 0;
		
		for (int i = startrow;  i < endrow ;  i++) {
			UnityPlayer.UnitySendMessage("AndroidListener","AddressResult",_list.get(i).str_Display_Name+"|"+_list.get(i).str_phone_number);
		}
		
		UnityPlayer.UnitySendMessage("AndroidListener","AddressResultEnd",String.valueOf(page));
	}
	
	/**
	 * A null text or number returns without sending anything and without a reply to Unity.
	 */
	public void OnSendSMS(String Message,String number){
		if(Message == null)
			return;
		
		if(number == null)
			return;
			
		SmsManager smsManager = SmsManager.getDefault();	// send text message
		smsManager.sendTextMessage(number, null, Message, null,  null);

		// No sent or delivery intents are passed, so "SMSResult" means the message was handed to
		// SmsManager, not that it was delivered.
		UnityPlayer.UnitySendMessage("AndroidListener","SMSResult",number);
	}
	
	/**
	 * True when the first three characters equal one of the prefixes; strings shorter than three
	 * characters never match.
	 */
	public boolean  PhoneNumberCheck(String str_source){
		boolean  bol = false;
		String[] str_compare = {"010","011","017","016"};
			
		for (int i = 0 ; i< str_compare.length ; i++)
		{
			bol = str_source.regionMatches(0, str_compare[i], 0, 3);
			if(bol == true)
				break;
		}
			return bol;
	}


	/**
	 * Returns the cache if it is non-empty. Otherwise it queries every contact, so an empty result
	 * is queried again on the next call.
	 */
	public ArrayList<ContextStruct> getPhoneList(){
		if(UnityPlayer.currentActivity == null)
			return null;
		
		if(mlist.size() > 0)
			return mlist;
		else
		{
			 Uri uri = ContactsContract.Contacts.CONTENT_URI;
			 Cursor cursor = UnityPlayer.currentActivity.getApplicationContext().getContentResolver().query(uri, strfield, null, null, null);
		
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();

				do {
					String ID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
					String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
				
					ContextStruct m_contextStruct = new ContextStruct();
					m_contextStruct.str_ID = ID;
					m_contextStruct.str_Display_Name = displayName;
					m_contextStruct.str_has_phone_number = hasPhoneNumber;

					// HAS_PHONE_NUMBER comes back as the text "1" when the contact has numbers.
					if(hasPhoneNumber.equals("1")) {
					  Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
					  // Selects only this contact's phone rows; ID comes straight from the
					  // contacts cursor.
					  String selection = "contact_id= " + ID;
					   String[] phoneFields = {
		                        ContactsContract.CommonDataKinds.Phone.TYPE,
		                        ContactsContract.CommonDataKinds.Phone.NUMBER
		                };
					   
					  Cursor phoneCursor = UnityPlayer.currentActivity.getApplicationContext().getContentResolver().query(phoneUri, phoneFields, selection, null, null);
					  
					  String phoneNum = null;		  
					  // a contact without phone rows is skipped
					  if(phoneCursor.getCount() == 0)
					   {
					     phoneCursor.close();
					     continue;
					   }
					  phoneCursor.moveToFirst();
					  
					  // Counts every phone row, including those PhoneNumberCheck rejects.
					  m_contextStruct.str_phone_number_count = String.valueOf(phoneCursor.getCount());
					  do 
					  {
						  // The first accepted number starts the string and later ones are
						  // appended, so two accepted numbers A and B give "A / B".
						  if(phoneNum == null)
						  {
							  String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							  if(PhoneNumberCheck(number))
							    phoneNum = number;
						  }
						  else 
						  {
							  String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							  if(PhoneNumberCheck(number) == true)
							     phoneNum += " / " + number;
						  }
						  m_contextStruct.str_phone_number = phoneNum;
				      }while (phoneCursor.moveToNext());

					 phoneCursor.close();
					  
					 }else {
					  m_contextStruct.str_phone_number_count = "0";
					  m_contextStruct.str_phone_number = null;
					 }
					 // Contacts with no accepted number are left out of the list.
					 if(m_contextStruct.str_phone_number !=null)
					 {
						 mlist.add(m_contextStruct);
					 }
					 
	   			} while (cursor.moveToNext());
			}// end if
			 cursor.close();
		}
		
		return mlist;
	}
	
	/**
	 * Same walk as getPhoneList, but it streams each contact to Unity as it is read instead of
	 * filling mlist. It ends with "AddressResultEnd" and an empty payload.
	 */
	public void SendPhoneList(){
		
		if(UnityPlayer.currentActivity == null)
			return;
		
		 Uri uri = ContactsContract.Contacts.CONTENT_URI;
		 Cursor cursor = UnityPlayer.currentActivity.getApplicationContext().getContentResolver().query(uri, strfield, null, null, null);
		
			if(cursor == null)
				return;
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();

				do {
					String ID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
					String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
				
					ContextStruct m_contextStruct = new ContextStruct();
					m_contextStruct.str_ID = ID;
					m_contextStruct.str_Display_Name = displayName;
					m_contextStruct.str_has_phone_number = hasPhoneNumber;

					if(hasPhoneNumber.equals("1")) {
					  Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
					  String selection = "contact_id= " + ID;
					   String[] phoneFields = {
							   ContactsContract.CommonDataKinds.Phone.TYPE,
		                        ContactsContract.CommonDataKinds.Phone.NUMBER
		                };
					   
					  Cursor phoneCursor = UnityPlayer.currentActivity.getApplicationContext().getContentResolver().query(phoneUri, phoneFields, selection, null, null);
					  
					  String phoneNum = null;		  
					  // a contact without phone rows is skipped
					  if(phoneCursor.getCount() == 0)
					   {
					     phoneCursor.close();
					     continue;
					   }
					  phoneCursor.moveToFirst();
					  
					  m_contextStruct.str_phone_number_count = String.valueOf(phoneCursor.getCount());
					  do 
					  {
						  if(phoneNum == null)
						  {
							   String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							   if(PhoneNumberCheck(number))
							     phoneNum = number;
						  }
						  else 
						  {
							  String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							  if(PhoneNumberCheck(number) == true)
							     phoneNum += " / " + number;
						  }
						  m_contextStruct.str_phone_number = phoneNum;
				      }while (phoneCursor.moveToNext());							  
					 phoneCursor.close();
					  
					 }else {
					  m_contextStruct.str_phone_number_count = "0";
					  m_contextStruct.str_phone_number = null;
					 }
					 
				
					 if(m_contextStruct.str_phone_number !=null)
					 {
						 UnityPlayer.UnitySendMessage("AndroidListener","AddressResult",m_contextStruct.str_Display_Name+"|"+m_contextStruct.str_phone_number);
					 }
					 
	   			} while (cursor.moveToNext());
			
			}// end if
			Log.d("Unity::SendPhoneList--","SendPhoneList 20");
			cursor.close();
			Log.d("Unity::SendPhoneList--","SendPhoneList 21");
			// Sent even when no contacts were found, so the receiver always sees the end of the
			// listing.
			UnityPlayer.UnitySendMessage("AndroidListener","AddressResultEnd","");
			Log.d("Unity::SendPhoneList--","SendPhoneList 22");
			
	}
}
