/*
 * Long-click handler that opens a DialogSwitchUnit for editing its switch unit through the
 * activity's fragment manager.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.Activity;
import android.view.View;

public class SwitchChannelOneLongClickListener implements View.OnLongClickListener {
    View _view;
    CasaUnitSwitch _unit;
    Activity _activity;

    public SwitchChannelOneLongClickListener(View view,CasaUnitSwitch unit, Activity activity) {
        this._view =  view;
        this._unit = unit;
        this._activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {

        DialogSwitchUnit dialog = new DialogSwitchUnit();
        dialog._unit = this._unit;
        dialog.show(this._activity.getFragmentManager(),"Edit Switch Unit");
        // Returning true consumes the long press.
        return true;
    }
}
