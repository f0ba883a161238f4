/*
 * Drives the schedule page against BaseStation: the days are loaded, grid cells and rows are
 * edited with the eco, komfort, semi and frost buttons, edits are undone, and the result is
 * committed or saved and reopened as a named configuration. A grid index is column + row * 8. Row
 * 0 holds the day headers, column 0 the hour labels, and hour rows 1 to 24 give 25 rows in all.
 */
package com.evmelia.nobi.nobiscasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class ScheduleTest extends AppTestBase {
    /**
     * 24 characters, one per hour row of a day. The commit assertion shows that this is the code
     * the eco button gives a whole day.
     */
    private static final String ECO_DAY = "222222222222222222222222";
    private ScheduleFragment _schedule;

    /** Starts the app, opens the schedule page and loads the seven days of its first thermostat. */
    private void loadSchedule() throws Exception {
        start();
        _schedule = page(2);
        assertEquals("Arbeitszimmer", _schedule._actUnit.getName());
        assertFalse(_schedule._btnCommit.isEnabled());
        // Loading runs over Casa's ticks, so the grid fills only as the ticks are driven. Both
        // tests use 13 ticks before reading values.
        button(R.id.buttonschedulelload);
        tick(13);
    }

    private void button(int iId) {
        _schedule.getView().findViewById(iId).performClick();
        idle();
    }

    /** Taps a grid cell: 8 a row, row 0 the days, column 0 the hours. */
    private void cell(int iPos) {
        // Takes the cell's view from the adapter and does not look it up on screen, so any cell
        // can be tapped even if it is not laid out. This works only because the adapter's getView
        // attaches the click listener.
        _schedule._adapterSchedule.getView(iPos, null, _schedule._gridViewSchedule).performClick();
    }

    @Test
    public void loadEditUndoAndCommitWeeklySchedule() throws Exception {
        // In the format index#::#name#::#channel, the only thermostat is on channel 10, which is
        // then marked as paired at the station.
        putUnits("TemperaturUnits", "0#::#Arbeitszimmer#::#10#::#");
        _station._bPaired[10] = true;
        _station._strSchedule[10][3] = "111111222222333333444444";
        loadSchedule();
        assertTrue(_schedule._btnCommit.isEnabled());
        assertEquals("5,0°", _schedule._strValues[1 + 8]);
        assertEquals("20,0°", _schedule._strValues[4 + 13 * 8]);
        assertEquals("22,0°", _schedule._strValues[4 + 24 * 8]);

        // Cell 2 is the header of column 2. Eco then fills that whole day: rows 1 and 24 both read
        // 16,0°.
        cell(2);
        button(R.id.buttonscheduleeco);
        assertEquals("16,0°", _schedule._strValues[2 + 8]);
        assertEquals("16,0°", _schedule._strValues[2 + 24 * 8]);
        // 8 * 8 is row 8, column 0, an hour label. Komfort then fills that hour across the days,
        // as columns 2 and 7 show.
        cell(8 * 8);
        button(R.id.buttonschedulekomp);
        assertEquals("22,0°", _schedule._strValues[7 + 8 * 8]);
        assertEquals("22,0°", _schedule._strValues[2 + 8 * 8]);
        // Row 9's label reads 8:00, so row r stands for hour r − 1.
        assertEquals("8:00", _schedule._strValues[9 * 8]);
        // 9 is row 1, column 1, a single cell. Semi changes only that cell.
        cell(9);
        button(R.id.buttonschedulesemi);
        assertEquals("20,0°", _schedule._strValues[9]);

        // A single undo takes back all three edits.
        button(R.id.buttonschedulelundo);
        assertEquals("5,0°", _schedule._strValues[9]);
        assertEquals("5,0°", _schedule._strValues[2 + 8]);
        assertEquals("5,0°", _schedule._strValues[7 + 8 * 8]);

        cell(2);
        button(R.id.buttonschedulefrost);
        cell(2);
        button(R.id.buttonscheduleeco);
        // The commit is made with a long click. Undo stays disabled until the send has finished.
        _schedule._btnCommit.performLongClick();
        assertFalse(_schedule._btnUndo.isEnabled());
        tick(2);
        // The column 2 edit arrives as day index 1, so column c sends day c − 1.
        assertEquals(ECO_DAY, _station._strSchedule[10][1]);
        // Undone edits are not sent.
        assertNull(_station._strSchedule[10][0]);
        assertNull(_station._strSchedule[10][6]);
        // After the commit, the unit's stored codes and the grid both match what was sent.
        assertEquals(ECO_DAY, _schedule._actUnit._strScheduleCodes[1]);
        assertEquals("16,0°", _schedule._strValues[2 + 8]);
        assertTrue(_schedule._btnUndo.isEnabled());
    }

    @Test
    public void saveAndOpenNamedSchedule() throws Exception {
        putUnits("TemperaturUnits", "0#::#Arbeitszimmer#::#1#::#", "1#::#Bad#::#2#::#");
        start();
        _schedule = page(2);
        button(R.id.buttonschedulelload);
        // Back on a unit whose schedule is still loading, the buttons work, but no day is there to
        // be saved.
        Spinner units = (Spinner) _schedule.getView().findViewById(R.id.spinnerscheduleunit);
        // Switching to the other unit and back while the load is still running leaves no day that
        // could be saved.
        units.setSelection(1);
        idle();
        units.setSelection(0);
        idle();
        button(R.id.buttonschedulesave);
        ok(dialog());
        // Saving with no loaded day stores nothing, not even an entry in the configuration list.
        assertNull(prefs().getStringSet("TemperaturConfigs", null));

        tick(13);
        cell(2);
        button(R.id.buttonscheduleeco);
        button(R.id.buttonschedulesave);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.txt_unitname)).setText("Winter");
        ok(dialog);
        assertEquals(1, prefs().getStringSet("TemperaturConfigs", null).size());
        // Each stored entry is the day index followed by that day's 24 codes. For example, day 1
        // with all-eco codes gives "1" + ECO_DAY.
        assertTrue(prefs().getStringSet("TemperaturConfig_Winter", null).contains("1" + ECO_DAY));

        button(R.id.buttonschedulelundo);
        // Cell 0 is the corner. Komfort there also changes column 1, as the next assertion shows.
        cell(0);
        button(R.id.buttonschedulekomp);
        assertEquals("22,0°", _schedule._strValues[1 + 8]);

        // Opening the saved configuration replaces the pending codes. Day 1 gets the saved eco day
        // back, and the komfort edit at [1 + 8] is gone.
        button(R.id.buttonscheduleopen);
        ok(dialog());
        assertEquals("5,0°", _schedule._strValues[1 + 8]);
        assertEquals("16,0°", _schedule._strValues[2 + 8]);
        assertEquals(ECO_DAY, _schedule._actUnit._strNewScheduleCodes[1]);
        assertEquals("111111111111111111111111", _schedule._actUnit._strNewScheduleCodes[0]);
    }
}
