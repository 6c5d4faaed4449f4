package com.dranelix.unity;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.igaworks.adpopcorn.benefit.hybrid.AdPopcornBenefitJsBridge;
import com.unity3d.player.UnityPlayer;

import device.ContactsStandInProvider;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the two hosts that load this library, under Robolectric: a Unity game and a hybrid app's
 * page. Run with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** What Unity's AndroidJavaClass / AndroidJavaObject do: find the method by name and call it. */
    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void addContact(ContentResolver resolver, String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        String id = resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment();
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
    }

    @Test
    public void run() throws Exception {
        // The phone's part: a few contacts and a Google account.
        Activity game = Robolectric.setupActivity(Activity.class);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsStandInProvider.AUTHORITY);
        addContact(game.getContentResolver(), "Kim", "010-1234-5678");
        addContact(game.getContentResolver(), "Lee", "02-111-2222");
        addContact(game.getContentResolver(), "Choi", "017-333-4444");
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@gmail.com", "com.google"));

        // Unity's part.
        UnityPlayer.currentActivity = game;
        Class<?> friendClass = Class.forName("com.dranelix.unity.Friend");
        Object friend = call(friendClass, null, "instance");
        call(friendClass, friend, "OnPhoneAddress", "1", "60");
        Class<?> phoneClass = Class.forName("com.dranelix.unity.MyPhone");
        Object phone = call(phoneClass, null, "instance");
        call(phoneClass, phone, "GetGenemotion");
        call(phoneClass, phone, "GetAcountData");
        call(Class.forName("com.dranelix.unity.MyProfile"), null, "call", game);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage " + item.msg);
        }

        // The hybrid app's part: the bridge on a WebView, called as the page would.
        Activity app = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(app);
        webView.getSettings().setJavaScriptEnabled(true);
        app.setContentView(webView);
        webView.addJavascriptInterface(new AdPopcornBenefitJsBridge(app, webView), "AdPopcornBenefit");
        Object page = shadowOf(webView).getJavascriptInterface("AdPopcornBenefit");
        call(page.getClass(), page, "setUserId", "player-1");
        call(page.getClass(), page, "loadNativeRCPMCampaign");
        printEvent(webView);
        call(page.getClass(), page, "getEarnableTotalRewardInfo");
        printEvent(webView);
    }

    private static void printEvent(WebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("NativeEvent " + shadowOf(webView).getLastEvaluatedJavascript().replaceAll("\\s+", " "));
    }
}
