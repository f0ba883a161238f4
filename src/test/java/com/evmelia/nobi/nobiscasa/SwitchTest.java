/*
 * Tests the switch page against BaseStation with two stored units, a socket on channel 1 and a
 * blind on channel 2. It covers switching on and off with the status read, adding, editing and
 * deleting units, pairing, and switching timed through an alarm and the service. Unit order,
 * names, types and icons must survive a restart.
 */
package com.evmelia.nobi.nobiscasa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

public class SwitchTest extends AppTestBase {

    private GridView startSwitches() throws Exception {
        // Format: index#::#name#::#channel#::#type#::#icon count.
        putUnits("SwitchUnits", "0#::#Licht#::#1#::#SOCKET#::#2#::#", "1#::#Rollo#::#2#::#ROLLO#::#4#::#");
        start();
        SwitchFragment fragment = page(1);
        return (GridView) fragment.getView().findViewById(R.id.gridviewswitch);
    }

    @Test
    public void onAndOffSwitchAndStatusReadSetsState() throws Exception {
        GridView grid = startSwitches();
        // A blind's buttons read Auf and Zu before any status has been read.
        assertEquals("Auf", text(row(grid, 1), R.id.buttonOn));
        assertEquals("Zu", text(row(grid, 1), R.id.buttonOff));
        // After five ticks the status read has labelled the socket and shows it as off.
        tick(5);
        assertEquals("Ein", text(row(grid, 0), R.id.buttonOn));
        assertEquals(R.drawable.lightbulb_off_48, icon(row(grid, 0), R.id.image_status));

        row(grid, 0).findViewById(R.id.buttonOn).performClick();
        tick(2);
        assertTrue(_station._listCommands.contains(":02:01:00:11"));
        // The unit is set on only after the command has gone out during the ticks.
        assertTrue(_casa.getSwitchUnit(0)._bValue);
        assertEquals(R.drawable.lightbulb_on_48, icon(row(grid, 0), R.id.image_status));
        // The blind's icon stays as it was when the socket changes.
        assertEquals(R.drawable.arrow_down_double2_48, icon(row(grid, 1), R.id.image_status));

        row(grid, 0).findViewById(R.id.buttonOff).performClick();
        tick(2);
        assertTrue(_station._listCommands.contains(":02:01:00:12"));
        assertFalse(_casa.getSwitchUnit(0)._bValue);
        assertEquals(R.drawable.lightbulb_off_48, icon(row(grid, 0), R.id.image_status));
    }

    @Test
    public void addEditDeleteAndPairSwitchUnits() throws Exception {
        GridView grid = startSwitches();
        List<String> free = Arrays.asList(_casa.getFreeSwitchUnitsAsString(2));
        // For unit 2 its own channel is offered first and marked as current, followed by the
        // channels no unit uses, 31 entries in all.
        assertEquals(31, free.size());
        assertEquals(Arrays.asList("2(current)", "3"), free.subList(0, 2));

        ((SwitchFragment) page(1)).getView().findViewById(R.id.button_addswitch).performLongClick();
        AlertDialog dialog = dialog();
        // A new unit is named after the first free channel, and a unit that does not exist yet
        // cannot be paired.
        assertEquals("Channel3", ((EditText) dialog.findViewById(R.id.txt_unitname)).getText().toString());
        assertFalse(dialog.findViewById(R.id.button_pairup).isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_unitname)).setText("Kaffee");
        ((Spinner) dialog.findViewById(R.id.spinner_channel)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinner_position)).setSelection(0);
        ((Spinner) dialog.findViewById(R.id.spinner_icons)).setSelection(14);
        idle();
        // Channel index 2 among the free channels 3, 4, 5 and on is channel 5. Position index 0 is
        // the first place, and icon 14 gives the coffee icon.
        ok(dialog);
        // The new unit takes position 1, the unit there moves to the end.
        assertEquals("Kaffee", text(row(grid, 0), android.R.id.text1));
        assertEquals("Rollo", text(row(grid, 1), android.R.id.text1));
        assertEquals("Licht", text(row(grid, 2), android.R.id.text1));
        assertEquals(R.drawable.coffee_bean_off_48, icon(row(grid, 0), R.id.image_status));
        assertEquals(5, _casa.getSwitchUnit(0).getChannelNum());

        // A long click on a unit's name opens its edit dialog, here to rename Licht to Lampe.
        row(grid, 2).findViewById(android.R.id.text1).performLongClick();
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.txt_unitname)).setText("Lampe");
        ok(dialog);
        row(grid, 0).findViewById(android.R.id.text1).performLongClick();
        // Deleting takes a long click and removes Kaffee, so Rollo moves to row 0.
        dialog().findViewById(R.id.button_delete).performLongClick();
        idle();

        row(grid, 0).findViewById(android.R.id.text1).performLongClick();
        dialog = dialog();
        // Pair up is tapped before OK, and the ticks then send the pairing command for the blind.
        dialog.findViewById(R.id.button_pairup).performClick();
        ok(dialog);
        tick(6);
        assertTrue(_station._listCommands.contains(":03:02:08:11"));
        row(grid, 0).findViewById(android.R.id.text1).performLongClick();
        // Pair down sends its command without OK. One tick is enough for it.
        dialog().findViewById(R.id.button_pairdown).performClick();
        tick(1);
        assertTrue(_station._listCommands.contains(":03:02:08:12"));

        endCasa();
        start();
        // After a restart the order Rollo, Lampe and each unit's type and icon count are read back
        // from preferences.
        assertEquals(2, _casa._listSwitchUnits.size());
        assertEquals("Rollo", _casa.getSwitchUnit(0).getName());
        assertEquals(CasaUnitSwitch.SWITCHTYPE.ROLLO, _casa.getSwitchUnit(0).getSwitchType());
        assertEquals("Lampe", _casa.getSwitchUnit(1).getName());
        assertEquals(2, _casa.getSwitchUnit(1)._iNumImg);
    }

    @Test
    public void timedSwitchingSwitchesAtTheChosenTime() throws Exception {
        GridView grid = startSwitches();
        tick(5);
        row(grid, 0).findViewById(R.id.buttonOn).performLongClick();
        AlertDialog dialog = dialog();
        // A long click on On opens the timer dialog with a text built from the unit's name.
        assertEquals("Licht einschalten in:", ((EditText) dialog.findViewById(R.id.editTextSwichOperation)).getText().toString());
        long lNow = System.currentTimeMillis();
        dialog.findViewById(R.id.button5min).performClick();
        idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Exactly one alarm is set, five minutes ahead, give or take two seconds.
        assertEquals(lNow + 5 * 60000, alarm.triggerAtTime, 2000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CasaService.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildService(CasaService.class, intent).create().startCommand(0, 1);
        // The service run clears the unit's schedule time. The switch command is sent on the
        // following ticks.
        assertEquals(0, _casa.getSwitchUnit(0)._lScheduleTime);
        tick(2);
        assertTrue(_station._listCommands.contains(":02:01:00:11"));
        assertTrue(_casa.getSwitchUnit(0)._bValue);
    }
}
