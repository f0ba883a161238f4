package com.evmelia.nobi.nobiscasa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;

import basestation.BaseStation;

/**
 * Starts the base-station stand-in (thermostat channel 1 paired), points the app's addresses at
 * it and starts MainActivity as the launcher does. Tests then drive Casa's timer ticks themselves:
 * each tick's HTTP job runs at once and its result is handled when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BaseStation _station;
    protected MainActivity _activity;
    protected Casa _casa;

    @Before
    public void startStation() throws Exception {
        endCasa();
        _station = new BaseStation(0, 1);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String strAddress = "127.0.0.1:" + _station.getPort();
        prefs().edit().putString("CasaIP", strAddress).putString("CasaIPRemote", strAddress).commit();
    }

    @After
    public void stopStation() throws Exception {
        endCasa();
        _station.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a unit list as the app does: "index#::#name#::#channel#::#[type#::#icon#::#]". */
    protected static void putUnits(String strKey, String... strUnits) {
        prefs().edit().putStringSet(strKey, new HashSet<>(Arrays.asList(strUnits))).commit();
    }

    protected MainActivity start() throws Exception {
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        _casa = Casa.get();
        timer(_casa).cancel();
        setWifi(_activity, "Home");
        return _activity;
    }

    /** The phone is on the Wi-Fi strSSID. */
    protected static void setWifi(Context context, String strSSID) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(strSSID);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    protected void tick(int iTicks) {
        for (int ii = 0; ii < iTicks; ii++) {
            _casa.run();
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows page iPage of the main window's ViewPager and returns its fragment. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int iPage) {
        ViewPager pager = (ViewPager) _activity.findViewById(R.id.pager);
        pager.setCurrentItem(iPage);
        idle();
        return (T) _activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + iPage);
    }

    /** Row iPos of a list or grid on the screen. */
    protected static View row(AdapterView<?> list, int iPos) {
        idle();
        return list.getChildAt(iPos - list.getFirstVisiblePosition());
    }

    protected static String text(View view, int iId) {
        return ((TextView) view.findViewById(iId)).getText().toString();
    }

    /** The drawable that image iId of a row shows. */
    protected static int icon(View view, int iId) {
        return shadowOf(((ImageView) view.findViewById(iId)).getDrawable()).getCreatedFromResId();
    }

    /** The dialog that the last action showed. */
    protected static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Ends the process-wide Casa, as the end of the app's process would. */
    protected static void endCasa() throws Exception {
        if (Casa.get() != null) timer(Casa.get()).cancel();
        Field field = Casa.class.getDeclaredField("_casa");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Timer timer(Casa casa) throws Exception {
        Field field = Casa.class.getDeclaredField("_timer");
        field.setAccessible(true);
        return (Timer) field.get(casa);
    }
}
