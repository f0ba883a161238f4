/*
 * Exercises the settings page: values are written to preferences as soon as they change and are
 * read again by a fresh Casa. The tests also cover the interval table and how auto refresh and the
 * service exclude each other, the folder dialog for the history log and the settings file, the
 * alarm-driven background service, and thermostat clock syncing with its notification. endCasa
 * followed by Casa.getC or start stands in for a restart of the app's process.
 */
package com.evmelia.nobi.nobiscasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

public class SettingsTest extends AppTestBase {
    private View _page;

    private void startSettings() throws Exception {
        start();
        SettinsFragment settings = page(3);
        _page = settings.getView();
    }

    private void click(int iId) {
        _page.findViewById(iId).performClick();
        idle();
    }

    private boolean enabled(int iId) {
        return _page.findViewById(iId).isEnabled();
    }

    private void setText(int iId, String strText) {
        ((EditText) _page.findViewById(iId)).setText(strText);
    }

    /** In the folder dialog: taps the entry strEntry, a folder to enter or a file to take. */
    private static void choose(AlertDialog dialog, String strEntry) {
        // DialogChooseDirectory adds the path text, then the optional name field, and the list
        // last. That is why the list is the layout's final child.
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        ListView list = (ListView) layout.getChildAt(layout.getChildCount() - 1);
        // Entries are matched by their text. A folder click refills the list, and a file click
        // puts the name into the name field.
        for (int ii = 0; ii < list.getCount(); ii++)
            if (list.getItemAtPosition(ii).equals(strEntry)) list.performItemClick(null, ii, ii);
    }

    private static File external(String strName) {
        File file = new File(Environment.getExternalStorageDirectory(), strName);
        // The folder must exist on external storage, or the directory dialog would not list it.
        file.mkdirs();
        return file;
    }

    private static String read(String strFile) throws Exception {
        return new String(Files.readAllBytes(new File(strFile).toPath()));
    }

    @Test
    public void settingsAreSavedAtOnceAndReadAtTheNextStart() throws Exception {
        start();
        // One tick reads the serial number that the settings page shows.
        tick(1);
        // Switching to another network gives the add-local button a network to add.
        setWifi(_activity, "Office");
        SettinsFragment settings = page(3);
        _page = settings.getView();
        assertEquals(_casa._strSerNo, ((TextView) _page.findViewById(R.id.casaserno)).getText().toString());
        assertTrue(enabled(R.id.buttonAddLocal));
        click(R.id.buttonAddLocal);
        // Once the current network is on the list, the button disables itself and the list holds
        // two entries.
        assertFalse(enabled(R.id.buttonAddLocal));
        assertEquals(2, ((ListView) _page.findViewById(R.id.listlocal)).getCount());
        setText(R.id.casaip, "base.local:8080");
        setText(R.id.casaipremote, "home.example:8081");
        click(R.id.buttonincservicestime);
        // The default of 15 minutes is index 5 of the interval table. One step up gives 20 minutes
        // at index 6, which matches the check after the restart.
        assertEquals("20 Minuten", ((TextView) _page.findViewById(R.id.servicestime)).getText().toString());
        click(R.id.autorefresh);

        // Dropping Casa and building a new one from the application context shows that every
        // change was already stored in preferences.
        endCasa();
        Casa casa = Casa.getC(RuntimeEnvironment.getApplication());
        assertEquals("base.local:8080", casa._strIPLocal);
        assertEquals("home.example:8081", casa._strIPRemote);
        assertEquals(6, casa._iNumIntervall);
        assertTrue(casa._bAutoRefresh);
        assertEquals(2, casa._listLocalWiFis.size());
    }

    @Test
    public void autoRefreshAndServiceExcludeEachOtherAndIntervalStaysInItsTable() throws Exception {
        startSettings();
        click(R.id.startservice);
        assertTrue(_casa._bStartService);
        click(R.id.autorefresh);
        assertFalse(_casa._bStartService);
        assertTrue(_casa._bAutoRefresh);
        // Turning on auto refresh turns off the service, and no alarm is left scheduled.
        assertTrue(shadowOf((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        click(R.id.startservice);
        assertFalse(_casa._bAutoRefresh);

        // Five steps down from index 5 reach 0, where the decrease button disables itself.
        for (int ii = 0; ii < 5; ii++) click(R.id.buttondecservicestime);
        assertFalse(enabled(R.id.buttondecservicestime));
        assertEquals(0, _casa._iNumIntervall);
        // At index 0 the bar counts 20 ticks. At 3 seconds a tick, that is one minute.
        assertEquals(20, _casa._bar.getMax());
        // Changing the interval stops the service, also at the next start.
        assertFalse(((CheckBox) _page.findViewById(R.id.startservice)).isChecked());
        assertFalse(prefs().getBoolean("ServiceStart", true));
        click(R.id.startservice);
        // From 0, eight steps reach index 8, the top, where the increase button disables itself.
        // The table therefore has nine entries.
        for (int ii = 0; ii < 8; ii++) click(R.id.buttonincservicestime);
        // Each interval change turns the service off again, even straight after it was turned back
        // on.
        assertFalse(prefs().getBoolean("ServiceStart", true));
        assertFalse(enabled(R.id.buttonincservicestime));
        assertTrue(enabled(R.id.buttondecservicestime));
        assertEquals(8, _casa._iNumIntervall);
    }

    @Test
    public void historyLogGoesToTheChosenFolder() throws Exception {
        File logs = external("logs");
        startSettings();
        // A long click on the file field opens the folder dialog with the current file name. OK
        // hands back folder + "/" + name.
        _page.findViewById(R.id.histlogfile).performLongClick();
        AlertDialog dialog = dialog();
        choose(dialog, "logs");
        ok(dialog);
        assertEquals(logs.getPath() + "/casahistlog.txt", _casa._strHistLogFile);
        assertEquals(_casa._strHistLogFile, ((EditText) _page.findViewById(R.id.histlogfile)).getText().toString());
        click(R.id.histlog);
        // Seven ticks give the log time to receive a thermostat reading.
        tick(7);
        assertTrue(read(_casa._strHistLogFile).endsWith(" 20.0 \n"));
    }

    @Test
    public void settingsFileSavesAndLoadsSettingsAndUnits() throws Exception {
        File backup = external("backup");
        putUnits("SwitchUnits", "0#::#K\u00fcchenlicht#::#1#::#SOCKET#::#2#::#", "1#::#Rollo#::#2#::#ROLLO#::#4#::#");
        startSettings();
        // The save dialog opens a folder chooser. OK then writes CasaSettings.xml into the chosen
        // folder.
        click(R.id.buttonsettingsave);
        AlertDialog dialog = dialog();
        choose(dialog, "backup");
        ok(dialog);
        assertTrue(new File(backup, "CasaSettings.xml").exists());

        String strLocal = _casa._strIPLocal;
        setText(R.id.casaip, "base.local:8080");
        setText(R.id.casaipremote, "home.example:8081");
        _casa._listLocalWiFis.add("Cafe");
        _casa._listTemperatureUnits.clear();
        _casa._listSwitchUnits.remove(0);
        // The removed switch is written to preferences, so only the settings file can bring it
        // back.
        _casa.saveSwitchChannelSettings();

        click(R.id.buttonsettingsload);
        dialog = dialog();
        choose(dialog, "backup");
        // The file entry only fills in the name field, and OK then loads that file.
        choose(dialog, "CasaSettings.xml");
        ok(dialog);
        assertEquals(strLocal, _casa._strIPLocal);
        // Both addresses were set to the same value in AppTestBase, so after loading both are that
        // value again.
        assertEquals(strLocal, _casa._strIPRemote);
        assertEquals(1, _casa._listLocalWiFis.size());
        assertEquals("Arbeitszimmer", _casa.getTemperaureUnit(0).getName());
        assertEquals(2, _casa._listSwitchUnits.size());
        assertEquals("K\u00fcchenlicht", _casa.getSwitchUnit(0).getName());
        assertEquals(CasaUnitSwitch.SWITCHTYPE.ROLLO, _casa.getSwitchUnit(1).getSwitchType());
        // A switch unit's type and icon count come back from the file with it.
        assertEquals(4, _casa.getSwitchUnit(1)._iNumImg);
        // The loaded settings and units are what the app reads at its next start.
        endCasa();
        startSettings();
        assertEquals(strLocal, _casa._strIPRemote);
        assertEquals(1, _casa._listLocalWiFis.size());
        assertEquals(2, _casa._listSwitchUnits.size());
        assertEquals(CasaUnitSwitch.SWITCHTYPE.ROLLO, _casa.getSwitchUnit(1).getSwitchType());

        // A file that does not exist changes nothing.
        setText(R.id.casaip, "base.local:8080");
        click(R.id.buttonsettingsload);
        dialog = dialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText("missing.xml");
        ok(dialog);
        assertEquals("base.local:8080", _casa._strIPLocal);
        // Neither the edited address nor the units change after the failed load.
        assertEquals(2, _casa._listSwitchUnits.size());
    }

    @Test
    public void backgroundServiceReadsThermostatsLogsAndEnds() throws Exception {
        startSettings();
        click(R.id.histlog);
        click(R.id.startservice);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The service alarm repeats at the default 15-minute interval.
        assertEquals(15 * 60000, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CasaService.class.getName(), intent.getComponent().getClassName());

        endCasa();
        // Starting the service with the alarm's intent builds a new Casa in service mode, just as
        // the alarm would.
        Robolectric.buildService(CasaService.class, intent).create().startCommand(0, 1);
        _casa = Casa.get();
        assertTrue(_casa._bServiceMode);
        _casa.cancel();
        tick(7);
        // Once the reading is logged, the service run ends the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(read(_casa._strHistLogFile).endsWith(" 20.0 \n"));
    }

    @Test
    public void wrongThermostatClockIsSyncedAndTenInARowNotify() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Near the weekend every clock counts as right; the test's clock runs in a zone where it
            // is earlier in the week.
            for (String strZone : new String[]{"UTC", "Etc/GMT+12", "Etc/GMT-14"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(strZone));
                Calendar now = Calendar.getInstance();
                if (now.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                        && (now.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY || now.get(Calendar.HOUR_OF_DAY) < 22)) break;
            }
            // The station's clock runs one hour off, so the thermostat time counts as wrong.
            _station._lClockOffset = 3600000;
            start();
            CasaUnitListFragment fragment = page(0);
            ListView list = fragment.getListView();
            tick(4);
            int iRed = _activity.getResources().getColor(android.R.color.holo_red_dark);
            // After four ticks the thermostat's time is shown in red.
            assertEquals(iRed, ((TextView) row(list, 0).findViewById(R.id.temparuteacttime)).getCurrentTextColor());
            tick(2);
            // Two more ticks send the sync command. The station's clock is corrected, the error
            // count resets, and the time turns black again.
            assertTrue(_station._listCommands.contains(":04"));
            assertEquals(0, _station._lClockOffset);
            assertEquals(0, _casa._iUnitTimeErrors);
            assertEquals(_activity.getResources().getColor(android.R.color.black),
                    ((TextView) row(list, 0).findViewById(R.id.temparuteacttime)).getCurrentTextColor());

            NotificationManager notifications = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int ii = 0; ii < 10; ii++) {
                // Checked before each round, so the notification appears only after the tenth
                // wrong clock in a row.
                assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
                _station._lClockOffset = 3600000;
                // A long click on the value starts a new read, which again finds the clock one
                // hour off.
                row(list, 0).findViewById(R.id.value).performLongClick();
                tick(2);
            }
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            // Tapping the notification opens the main window.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even if an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }
}
