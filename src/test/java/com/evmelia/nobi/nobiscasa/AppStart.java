package com.evmelia.nobi.nobiscasa;

import static com.evmelia.nobi.nobiscasa.AppTestBase.text;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import basestation.BaseStation;

/**
 * The start (README): the base-station stand-in on a free loopback port, the app's addresses
 * pointed at it, MainActivity under Robolectric; Casa's own timer runs for a while, then what the
 * main window shows is printed. It asserts nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BaseStation station = new BaseStation(0, 1);
        String strAddress = "127.0.0.1:" + station.getPort();
        AppTestBase.prefs().edit().putString("CasaIP", strAddress).putString("CasaIPRemote", strAddress).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestBase.setWifi(activity, "Home");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        long lEnd = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
        while (System.currentTimeMillis() < lEnd) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        ListAdapter thermostats = Casa.get()._adapterTempUnits;
        for (int ii = 0; ii < thermostats.getCount(); ii++) {
            View row = thermostats.getView(ii, null, pager);
            System.out.println("Thermostat: " + text(row, android.R.id.text1) + " | " + text(row, R.id.value) + "," + text(row, R.id.value2)
                    + " | " + text(row, R.id.temparuteacttime));
        }
        for (CasaUnitSwitch unit : Casa.get()._listSwitchUnits)
            System.out.println("Switch: " + unit.getName() + " | " + unit.getValue());
        station.stop();
    }
}
