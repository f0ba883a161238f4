/*
 * Applies a fixed temperature code on tap: the index given at construction becomes the unit's new
 * code, the unit is marked for sending, and the row's value and seek bar are redrawn.
 */
package com.evmelia.nobi.nobiscasa;

import android.view.View;

public class TemperatureOneClickListener implements View.OnClickListener {

    View _view;
    CasaUnitTemperature _unit;
    int _iSet = -1;

    public TemperatureOneClickListener(View view, CasaUnitTemperature unit, int iSet) {
        _view = view;
        _unit = unit;
        _iSet = iSet;
    }

    @Override
    public void onClick(View v) {
        _unit._iTActCodeNew = _iSet;
        _unit._bNeedSend = true;
        CasaUnitListFragment.updateMainValue(_view, _unit, false);

        CasaUnitListFragment.updateMainSeekBar(_view, _unit);
    }


}
