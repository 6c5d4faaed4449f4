package com.dranelix.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MyProfile {

	/**
	 * Sends a "Good!" message first, then opens MyGallery, which reports the picked image itself.
	 */
	public static void call(Activity act) {
		Log.d("Unity", "call()");
		UnityPlayer.UnitySendMessage("AndroidListener","receiveAndroidMessage","Good!");
		
	  Intent intent = new Intent(act ,  MyGallery.class);
	  act.startActivity(intent);
	  Log.d("Unity", "Lib -> call() end");
	}
	
	/**
	 * The result of delete() is ignored; only the missing-file case is logged.
	 */
	public static void DeleteFile(String path){
	  File f = new File(path);
	  if(f.exists()){
	    Log.d("delete: ", path);
	    f.delete();
	  }else {
	    Log.d("not found: ", path);
	  }
	}
	
	/**
	 * Deletes the crop output recorded by MyGallery.
	 */
	public static void DeleteGalleryTempFile(){
		Log.d("Unity: ", "DeleteGalleryTempFile--");
	    MyGallery.DeleteTempFile();
	}
}
