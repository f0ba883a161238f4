/*
 * Opens the temperature unit edit dialog on a long press and passes it the pressed unit.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.Activity;
import android.view.View;

public class TemperatureChannelOneLongClickListener implements View.OnLongClickListener {

    View _view;
    CasaUnitTemperature _unit;
    Activity _activity;


    public TemperatureChannelOneLongClickListener(View view, CasaUnitTemperature unit, Activity activity) {
        _view = view;
        _unit = unit;
        _activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // Without channel info on the unit's casa, no dialog is shown and false leaves the long
        // press unconsumed.
        if(_unit._casa._strTempCannelInfos==null) {
            return false;
        }
        DialogTemperatureUnit dialog = new DialogTemperatureUnit();
        dialog._unit = _unit;
        dialog.show(_activity.getFragmentManager(), "Edit Temperature Unit");
        return true;
    }


}
