/*
 * Opens the schedule dialog for a switch unit when its view is long-pressed, passing on the unit
 * and the operation given at construction.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.Activity;
import android.view.View;

public class SwitchOneLongClickListener implements View.OnLongClickListener {
    View _view;
    CasaUnitSwitch _unit;
    int _iSet;
    Activity _activity;


    public SwitchOneLongClickListener(View view, CasaUnitSwitch unit, int iSet, Activity activity) {
        _view = view;
        _unit = unit;
        _iSet = iSet;
        _activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        DialogScheduleSwitch dlg = new DialogScheduleSwitch();
        dlg._unit = _unit;
        dlg._iSet = _iSet;
        dlg.show(_activity.getFragmentManager(), "Schedule Switch Unit");

        // Returning true marks the long press as consumed.
        return true;

    }

}
