package com.dranelix.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Activity that picks a gallery image, hands it to a crop app and reports the cropped file's path
 * to Unity before finishing.
 */
public class MyGallery extends Activity {

	final int PHOTO_GALLERY =1;
	private static final int PHOTO_GALLERY_CROP = 2;
	private static final int CROP_FROM_GALLERY = 3;
	/**
	 * Static so that DeleteTempFile can reach the crop output after this activity has finished.
	 */
	public static Uri mImageCaptureUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	  super.onCreate(savedInstanceState);
	  Log.d("Unity", "Custom_Gallery -> onCreate()");
	  
	  // Starts with PHOTO_GALLERY_CROP, so the pick result goes on to the crop step.
	  startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO_GALLERY_CROP);
	  Log.d("Unity", "Custom_Gallery -> onCreate() -> startActivityForResult()");
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    Log.d("Unity", "Custom_Gallery -> onActivityResult()");
	    
	    // A cancelled or failed step closes the activity without sending a message to Unity.
	    if(resultCode != RESULT_OK){
	      finish();
	      return;
	    }
	 
	    switch(requestCode){
	    case PHOTO_GALLERY:
	    {
	    	if (data == null) {
	    	    return;
	    	}
	    	String ImgPath = null;
	    	Uri uri = data.getData();
	    	if(uri == null)
	    		return;
    	    String[] filePathColumn = {MediaStore.Images.Media.DATA};
    	    
    	    // Fallback for when the provider returns no DATA column value: the URI's own path.
    	    ImgPath = data.getData().getPath();
    	    
    	    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
    	    
    	    if(cursor != null && cursor.getCount() > 0){
    	        cursor.moveToFirst();
    	        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
    	        if(!cursor.isNull(columnIndex))
    	            ImgPath = cursor.getString(columnIndex);
    	    }
    	    if(cursor != null)
    	        cursor.close();
    	    
	        Log.d("Unity", "onActivityResult() photoPath: " + ImgPath);
	        UnityPlayer.UnitySendMessage("AndroidListener","receivePhotoPick",ImgPath);
	        Log.d("Unity", "onActivityResult() UnitySendMessage: ");
	        break;
	    }
	    case PHOTO_GALLERY_CROP:
	    {
	    	if (data == null) {
	    	    return;
	    	}
	    	String ImgPath = null;
	    	Uri uri = data.getData();
	    	if(uri == null)
	    		return;
    	    String[] filePathColumn = {MediaStore.Images.Media.DATA};
    	    
    	    ImgPath = data.getData().getPath();
    	    
    	    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
    	    
    	    if(cursor != null && cursor.getCount() > 0){
    	        cursor.moveToFirst();
    	        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
    	        if(!cursor.isNull(columnIndex))
    	            ImgPath = cursor.getString(columnIndex);
    	    }
    	    if(cursor != null)
    	        cursor.close();
    	    
    	    Log.d("Unity", "photoPath: " + ImgPath);

    	    // Needs a real file path, because FileProvider below can only map files.
    	    File f = new File(ImgPath);
    	   
    	    Intent intent = new Intent("com.android.camera.action.CROP");
    	    Uri contentUri;
    	    
    	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {  //android 7.0 and above
    	    	// The authority must match a FileProvider declared for this package. Otherwise, or
    	    	// if the file lies outside its configured paths, getUriForFile throws
    	    	// IllegalArgumentException.
    	    	contentUri = FileProvider.getUriForFile(MyGallery.this, getPackageName() + ".provider",f);
    	    	getApplicationContext().grantUriPermission("com.android.camera", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //camera grant permission 
    	    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //auhtorize crop app for reading uri
    	    	intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //auhtorize crop app for writting uri
    	    }else {
    	    	contentUri = Uri.fromFile(f);
    	    }
    	    
    	    intent.setDataAndType(contentUri, "image/*");
    	    
    	    // Every crop writes to the same tmp_CropFile.jpg, so a new crop replaces the previous
    	    // one.
    	    mImageCaptureUri = createSaveCropFile();
    	    
    	    // Checked before launching because startActivityForResult throws when no activity
    	    // handles the crop action.
    	    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
    	    
	    	if (list.size() == 0) {
	    	  Toast.makeText(MyGallery.this, "Cant find crop app", Toast.LENGTH_LONG) .show();
	    	  finish();
	    	  return;
	    	} else {
	    	     //set output to uri
	    	   intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
	    	}

	    	// Asks for a 100×100 square result; only crop apps that support these extras read
	    	// them.
	    	intent.putExtra("outputX", 100); //crop image width 
	    	intent.putExtra("outputY", 100); // height 
	    	intent.putExtra("aspectX", 1);   // width value 
	    	intent.putExtra("aspectY", 1);	// height value
    	    
    	    intent.putExtra("noFaceDetection",true);  //불필요한 얼굴 검출기능 
    	    startActivityForResult(intent, CROP_FROM_GALLERY);
	        break;
	    }
	    case CROP_FROM_GALLERY :
	    {
	    	Log.d("Unity", "CROP_FROM_GALLERY");
	    	Log.d("Unity", "mImageCaptureUri = " + mImageCaptureUri);
	    	
	    	String photoPath =null;
    	    
    	    // Taken from the fixed output file, not from the data Intent; the crop app is expected
    	    // to have written there.
    	    photoPath  = mImageCaptureUri.getPath();
    	    
    	    Log.d("Unity", "onActivityResult() photoPath: " + photoPath);
	        UnityPlayer.UnitySendMessage("AndroidListener","receivePhotoPick",photoPath);
	    	finish();
	    	break;
	    }
	              
	    }
	  
	 }
	
	/**
	 * Builds a file URI under external Pictures; nothing is created on disk here.
	 */
	private Uri createSaveCropFile(){
    	  return Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Pictures", "tmp_CropFile.jpg"));
	     }
	
	
	//File Copy 
	public static boolean copyFile(File src, File dst)
	{
	    // Returns false on any IOException, including when src cannot be opened; the input stream
	    // is closed either way.
	    boolean ret = false;
	    try {
	        InputStream fis = new FileInputStream(src);
	        try{
	            ret = copyToFile(fis,dst);
	        } finally {
	            fis.close();
	        }
	    } catch(IOException e){
	        Log.d("Unity", "copyFile() " + e.getMessage());
	    }
	    return ret;
	}
	
	private static boolean copyToFile(InputStream inputStream, File destFile)
	{
	    boolean ret = false;
	    try {
	        OutputStream out = new FileOutputStream(destFile);
	        try{
	            byte[] buffer = new byte[4*1024];
	            int bytesRead;
	            // read returns -1 only at the end of the stream; a zero-length read writes nothing
	            // and the loop continues.
	            while ((bytesRead = inputStream.read(buffer)) >= 0) {
	                out.write(buffer, 0, bytesRead);
	            }
	        } finally {
	            out.close();
	        }           
	        // Reached only if every write and the close succeeded.
	        ret = true;
	    } catch(IOException e){
	        Log.d("Unity", "copyToFile() " + e.getMessage());
	    }
	    return ret;
	}
	
	/**
	 * The URI is cleared only after an existing file was handled; if the file is missing, the URI
	 * is kept.
	 */
	public static void DeleteTempFile(){
		Log.d("Unity", "DeleteTempFile()-");
		if(mImageCaptureUri == null)
			return;
		
		File file = new File(mImageCaptureUri.getPath());
	      if(file.exists()){
	        if(file.delete()){
	          Log.d("Unity", "delete success: " + mImageCaptureUri.getPath());
	        }else {
	          Log.d("Unity", "delete failed: " + mImageCaptureUri.getPath());
	        }
	        mImageCaptureUri = null;
	      }else {
	        Log.d("Unity", "file not found: " + mImageCaptureUri.getPath());
	      }
	}
}
