package com.dranelix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import device.ContactsStandInProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private static final String KIM = "AndroidListener.AddressResult: Kim|010-1234-5678 / 011-222-3333";
    private static final String CHOI = "AndroidListener.AddressResult: Choi|0161112222";

    private Activity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = activity;
        java.lang.reflect.Field friend = Friend.class.getDeclaredField("_instance");
        friend.setAccessible(true);
        friend.set(null, null);
        // FileProvider caches its roots per authority, and each test has its own external storage.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsStandInProvider.AUTHORITY);
        addContact("Kim", "010-1234-5678", "02-555-0000", "011-222-3333");
        addContact("Lee", "02-111-2222");
        addContact("Park");
        addContact("Choi", "0161112222");
    }

    private void addContact(String name, String... numbers) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        String id = resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment();
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, 2);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
    }

    private static List<String> messages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            out.add(item.msg);
        }
        return out;
    }

    /** Robolectric grants every requested permission to the app's own package. */
    public static class GameActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.example.game";
        }
    }

    /** A Unity host whose user has not granted READ_PHONE_STATE. */
    private void useHostWithoutPhoneState() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.requestedPermissions = new String[] {Manifest.permission.READ_PHONE_STATE};
        info.requestedPermissionsFlags = new int[] {0};
        shadowOf(app.getPackageManager()).installPackage(info);
        UnityPlayer.currentActivity = Robolectric.setupActivity(GameActivity.class);
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void comThinkStreamsContactsWithAcceptedNumbers() throws Exception {
        Friend friend = Friend.instance();
        friend.comThink();
        long end = System.currentTimeMillis() + 5000;
        while (!messages().contains("AndroidListener.AddressResultEnd: ")
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(KIM, CHOI, "AndroidListener.AddressResultEnd: "), messages());
        assertEquals(0, friend.IsComThink());
    }

    @Test
    public void onPhoneAddressSendsOnePage() {
        Friend.instance().OnPhoneAddress(" ", "");
        assertEquals(Arrays.asList(KIM, CHOI, "AndroidListener.AddressResultEnd: 1"), messages());
    }

    @Test
    public void onPhoneAddressPagingRules() {
        Friend friend = Friend.instance();
        friend.OnPhoneAddress("2", "1");
        friend.OnPhoneAddress("0", "1");
        // past the end, the last rowSize rows are sent
        friend.OnPhoneAddress("5", "1");
        assertEquals(Arrays.asList(CHOI, "AndroidListener.AddressResultEnd: 2",
                KIM, "AndroidListener.AddressResultEnd: 1",
                CHOI, "AndroidListener.AddressResultEnd: 5"), messages());
    }

    @Test
    public void onSendSmsSendsAndAnswers() {
        Friend friend = Friend.instance();
        friend.OnSendSMS(null, "01012345678");
        friend.OnSendSMS("hello", null);
        assertTrue(messages().isEmpty());

        friend.OnSendSMS("hello", "01012345678");
        android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
        assertEquals("01012345678", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(sms).getLastSentTextMessageParams().getText());
        assertEquals(Arrays.asList("AndroidListener.SMSResult: 01012345678"), messages());
    }

    @Test
    public void myPhoneNumberFromFriendAndMyPhone() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setReadPhoneStatePermission(false);
        MyPhone.instance().GetMyPhoneNumber();
        Friend.GetMyPhoneNumber();
        shadowOf(telephony).setReadPhoneStatePermission(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(telephony).setLine1Number("01055556666");
        Friend.GetMyPhoneNumber();
        MyPhone.instance().GetMyPhoneNumber();
        shadowOf(telephony).setLine1Number("");
        MyPhone.instance().GetMyPhoneNumber();
        assertEquals(Arrays.asList("AndroidListener.MyPhoneNumber: null", "AndroidListener.MyPhoneNumber: null",
                "AndroidListener.MyPhoneNumber: 01055556666",
                "AndroidListener.MyPhoneNumber: 01055556666",
                "AndroidListener.MyPhoneNumber: null"), messages());
    }

    @Test
    public void genymotionAnswerIsInverted() {
        MyPhone.instance().GetGenemotion();
        ShadowBuild.setManufacturer("Genymotion");
        MyPhone.instance().GetGenemotion();
        assertEquals(Arrays.asList("AndroidListener.OnGenymotion: true",
                "AndroidListener.OnGenymotion: false"), messages());
    }

    @Test
    public void accountDataNeedsPermissionAndGoogleAccount() {
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
        useHostWithoutPhoneState();
        MyPhone.instance().GetAcountData();
        assertTrue(messages().isEmpty());

        UnityPlayer.currentActivity = activity;
        MyPhone.instance().GetAcountData();
        shadowOf(accounts).addAccount(new Account("player@gmail.com", "com.google"));
        MyPhone.instance().GetAcountData();
        assertEquals(Arrays.asList("AndroidListener.OnAcountData: null",
                "AndroidListener.OnAcountData: player@gmail.com"), messages());
    }

    @Test
    public void deviceUniqueIdentifierFallsBack() throws Exception {
        NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        useHostWithoutPhoneState();
        MyPhone.instance().DeviceUniqueIdentifier();

        UnityPlayer.currentActivity = activity;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MyPhone.instance().DeviceUniqueIdentifier();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        MyPhone.instance().DeviceUniqueIdentifier();
        // Android 10 and later refuse the device ID to apps even when READ_PHONE_STATE is granted.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        MyPhone.instance().DeviceUniqueIdentifier();

        List<String> got = messages();
        if (wlan0 == null) {
            assertEquals("AndroidListener.OnDeviceUniqueIdentifier: null", got.get(0));
        }
        assertEquals("AndroidListener.OnDeviceUniqueIdentifier: " + md5("a1b2c3"), got.get(1));
        assertEquals("AndroidListener.OnDeviceUniqueIdentifier: " + md5("356938035643809"), got.get(2));
        assertEquals("AndroidListener.OnDeviceUniqueIdentifier: " + md5("a1b2c3"), got.get(3));
    }

    private MyGallery startGallery() {
        MyProfile.call(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyGallery.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MyGallery.class, started).setup().get();
    }

    /** A picker's provider that has no DATA path for the picked image. */
    public static class PickerWithoutPaths extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks DCIM/photo.jpg as a file URI, or through the provider at authority when one is given. */
    private Intent pick(MyGallery gallery, String authority) throws Exception {
        Intent pick = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        Uri uri = authority == null ? Uri.fromFile(picked) : Uri.parse("content://" + authority + picked.getPath());
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return pick;
    }

    @Test
    public void pickAndCropReportsCropFile() throws Exception {
        ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        shadowOf(pm).addIntentFilterForActivity(crop, filter);

        MyGallery gallery = startGallery();
        pick(gallery, null);
        Intent cropIntent = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
        assertEquals("content", cropIntent.getData().getScheme());
        assertEquals("com.dranelix.unity.provider", cropIntent.getData().getAuthority());

        shadowOf(gallery).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
        String cropFile = new File(Environment.getExternalStorageDirectory(), "Pictures/tmp_CropFile.jpg").getPath();
        assertEquals(Arrays.asList("AndroidListener.receiveAndroidMessage: Good!",
                "AndroidListener.receivePhotoPick: " + cropFile), messages());
        assertTrue(gallery.isFinishing());

        Robolectric.setupContentProvider(PickerWithoutPaths.class, "picker");
        MyGallery second = startGallery();
        pick(second, "picker");
        assertEquals("com.dranelix.unity.provider", shadowOf(second).getNextStartedActivity().getData().getAuthority());
    }

    @Test
    public void galleryWithoutCropAppOrCancelledFinishesQuietly() throws Exception {
        MyGallery gallery = startGallery();
        pick(gallery, null);
        assertEquals("Cant find crop app", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.isFinishing());

        MyGallery cancelled = startGallery();
        Intent pick = shadowOf(cancelled).getNextStartedActivity();
        shadowOf(cancelled).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Arrays.asList("AndroidListener.receiveAndroidMessage: Good!",
                "AndroidListener.receiveAndroidMessage: Good!"), messages());
    }

    @Test
    public void deleteCropOutputAndFile() throws Exception {
        File crop = new File(app.getCacheDir(), "tmp_CropFile.jpg");
        File other = new File(app.getCacheDir(), "other.jpg");
        assertTrue(crop.createNewFile());
        assertTrue(other.createNewFile());
        MyGallery.mImageCaptureUri = Uri.fromFile(crop);
        MyProfile.DeleteGalleryTempFile();
        MyProfile.DeleteFile(other.getPath());
        assertFalse(crop.exists());
        assertFalse(other.exists());
    }

    @Test
    public void copyFileCopiesOrReportsUnreadableSource() throws Exception {
        File src = new File(app.getCacheDir(), "src.bin");
        File dst = new File(app.getCacheDir(), "dst.bin");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(new byte[10000]);
            out.write("end".getBytes());
        }
        assertTrue(MyGallery.copyFile(src, dst));
        assertTrue(Arrays.equals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath())));
        assertFalse(MyGallery.copyFile(new File(app.getCacheDir(), "missing"), dst));
    }
}
