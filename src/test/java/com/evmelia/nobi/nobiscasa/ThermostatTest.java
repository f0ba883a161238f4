/*
 * Tests the thermostat rows of the unit list against the base station's state, which the tests
 * read and set through `_station`. Each test stores two temperature units, starts the app, and
 * then advances the app with `tick` or `idle` before checking the rows. Checks cover the rows'
 * text and icons and the commands the station received, in order. The last test also checks that a
 * restart reads the edited units back.
 */
package com.evmelia.nobi.nobiscasa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;

import java.util.Calendar;

public class ThermostatTest extends AppTestBase {

    /**
     * Wohnzimmer is on channel 1 and Bad on channel 2, matching the `:29:01:04` read expected for
     * Wohnzimmer and the "2(current)" channel shown for Bad.
     */
    private ListView start2Units() throws Exception {
        putUnits("TemperaturUnits", "0#::#Wohnzimmer#::#1#::#", "1#::#Bad#::#2#::#");
        start();
        CasaUnitListFragment list = page(0);
        return list.getListView();
    }

    /** The machine's time as a row shows a thermostat's clock, "Do 14:05". */
    private static String clock() {
        // `DAY_OF_WEEK - 1` counts Sunday as 0, as the station does; a Thursday (5) gives index 4.
        Calendar now = Calendar.getInstance();
        return CasaUnitTemperature.getWeekDay(now.get(Calendar.DAY_OF_WEEK) - 1)
                + String.format(" %02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    @Test
    public void readsSerialChannelTableAndPairedThermostats() throws Exception {
        // Code 41 is in half degrees, so 20.5 °C; the row is expected to show "20".
        _station._iTempCode[1] = 41;
        ListView list = start2Units();
        // The clock is read before and after the ticks, so a minute that turns during polling
        // still matches one of them.
        String strBefore = clock();
        tick(6);
        String strAfter = clock();
        assertEquals("Wohnzimmer", text(row(list, 0), android.R.id.text1));
        assertEquals("20", text(row(list, 0), R.id.value));
        assertEquals("5°", text(row(list, 0), R.id.value2));
        String strTime = text(row(list, 0), R.id.temparuteacttime);
        assertTrue(strTime, strTime.equals(strBefore) || strTime.equals(strAfter));
        assertEquals(R.drawable.clock, icon(row(list, 0), R.id.status_icon));
        assertEquals("Bad (not paired)", text(row(list, 1), android.R.id.text1));
        // Only the paired channel 1 is polled; Bad's channel 2 is never read.
        assertTrue(_station._listCommands.contains(":29:01:04"));
        assertFalse(_station._listCommands.contains(":29:02:04"));
    }

    @Test
    public void presetButtonAndSeekBarSendTheirCode() throws Exception {
        ListView list = start2Units();
        tick(6);
        row(list, 0).findViewById(R.id.buttonEco).performClick();
        assertEquals(R.drawable.hourglass, icon(row(list, 0), R.id.status_icon));
        tick(2);
        // In this command, mode 01 is manual and code 0x20 is 32 half degrees, which is the 16 °C
        // the row shows next. The command checked is the second to last in the list.
        assertEquals(":27:01:04:01:01:20:02", _station._listCommands.get(_station._listCommands.size() - 2));
        assertEquals("16", text(row(list, 0), R.id.value));
        assertEquals(R.drawable.hand_touch, icon(row(list, 0), R.id.status_icon));

        SeekBar seekBar = (SeekBar) row(list, 0).findViewById(R.id.seek1);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Progress 34 is expected to send code 44, which is 22 °C.
        seekBar.setProgress(34);
        listener.onStopTrackingTouch(seekBar);
        tick(2);
        assertEquals(44, _station._iTempCode[1]);
        assertEquals("22", text(row(list, 0), R.id.value));

        // Auto hands the thermostat back to its schedule.
        row(list, 0).findViewById(R.id.buttonAuto).performClick();
        tick(2);
        // An auto flag of 0 means the thermostat follows its schedule.
        assertEquals(0, _station._iAutoFlag[1]);
        assertEquals(R.drawable.clock, icon(row(list, 0), R.id.status_icon));
    }

    @Test
    public void editMoveDeleteAndPairThermostat() throws Exception {
        ListView list = start2Units();
        // Before the channel table is known, a long press opens nothing.
        assertFalse(row(list, 1).findViewById(android.R.id.text1).performLongClick());
        tick(2);
        // Channels 1 and 2 are held by the two units, so only 3 to 12 are free.
        assertArrayEquals(new String[]{"3(unpaired)", "4(unpaired)", "5(unpaired)", "6(unpaired)", "7(unpaired)", "8(unpaired)",
                "9(unpaired)", "10(unpaired)", "11(unpaired)", "12(unpaired)"}, _casa.getFreeTemparatureUnitsAsString(0));

        row(list, 1).findViewById(android.R.id.text1).performLongClick();
        AlertDialog dialog = dialog();
        assertEquals("2(current)", ((Spinner) dialog.findViewById(R.id.spinner_channel)).getSelectedItem());
        ((EditText) dialog.findViewById(R.id.txt_unitname)).setText("Kueche");
        ((Spinner) dialog.findViewById(R.id.spinner_channel)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinner_position)).setSelection(0);
        ok(dialog);
        assertEquals("Kueche (not paired)", text(row(list, 0), android.R.id.text1));
        assertEquals("Wohnzimmer", text(row(list, 1), android.R.id.text1));

        row(list, 0).findViewById(android.R.id.text1).performLongClick();
        dialog().findViewById(R.id.button_pair).performClick();
        idle();
        // The wait after the pairing command leaves the main thread free.
        for (int ii = 0; ii < 5; ii++) {
            _casa.run();
            long lStart = System.currentTimeMillis();
            idle();
            assertTrue(System.currentTimeMillis() - lStart < 5000);
        }
        assertTrue(_station._bPaired[3]);
        assertTrue(_casa.getTempUnit(3)._bChannelValid);
        assertEquals("Kueche", text(row(list, 0), android.R.id.text1));

        row(list, 1).findViewById(android.R.id.text1).performLongClick();
        // Delete is a long click on its button.
        dialog().findViewById(R.id.button_delete).performLongClick();
        idle();
        assertEquals(1, list.getCount());

        // The next start reads the units back from the preferences.
        endCasa();
        start();
        assertEquals(1, _casa._listTemperatureUnits.size());
        assertEquals("Kueche", _casa._listTemperatureUnits.get(0).getName());
        assertEquals(3, _casa._listTemperatureUnits.get(0).getChannelNum());
    }
}
