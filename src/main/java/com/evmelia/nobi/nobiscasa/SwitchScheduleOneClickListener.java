/*
 * Applies one chosen delay to a switch unit. It stores the operation and a due time on the unit,
 * asks the unit's casa to manage schedules, refreshes the switch list and closes the dialog.
 */
package com.evmelia.nobi.nobiscasa;

import android.util.Log;
import android.view.View;

import java.util.Calendar;

public class SwitchScheduleOneClickListener implements View.OnClickListener
{
    CasaUnitSwitch _unit;
    DialogScheduleSwitch _dlg;
    int _iSet;
    int _iMinutes = 1;



    public SwitchScheduleOneClickListener(CasaUnitSwitch unit_, int iSet_, int iMinutes_, DialogScheduleSwitch dlg_)
    {
        _unit = unit_;
        _iSet = iSet_;
        _iMinutes = iMinutes_;
        _dlg = dlg_;
    }

    @Override
    public void onClick(View v)
    {
        Log.d("SwitchSchedule", "schedule " + _unit.getName() + " " + _iMinutes + " Minutes to " + _iSet);

        _unit._iScheduleOP = _iSet;

        Calendar calendar = Calendar.getInstance();

        // The delay in milliseconds is computed in long arithmetic; 45 minutes adds 2,700,000 ms
        // to the current time.
        _unit._lScheduleTime = calendar.getTimeInMillis() + (_iMinutes * 60000L);

        _unit._casa.manageSwitchSchedule(_dlg.getActivity());

        Casa.get().updateSwitchList();

        _dlg.dismiss();
    }
}
