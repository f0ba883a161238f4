/*
 * Handles a tap on one of a switch unit's buttons, picked by the index given at construction: 0
 * and 1 request off or on, mark the unit for sending and refresh the switch list, while 2 and 3
 * set the rollo pair mode.
 */
package com.evmelia.nobi.nobiscasa;

import android.view.View;

public class SwitchOneClickListener implements View.OnClickListener {

    View _view;
    CasaUnitSwitch _unit;
    int _iSet = -1;

    public SwitchOneClickListener(View view, CasaUnitSwitch unit, int iSet) {
        _view = view;
        _unit = unit;
        _iSet = iSet;
    }

    @Override
    public void onClick(View v) {
        if (_iSet == 0) {
            _unit._bNewValue = false;
            _unit._bNeedSend = true;
            Casa.get().updateSwitchList();
        }
        if (_iSet == 1) {
            _unit._bNewValue = true;
            _unit._bNeedSend = true;
            Casa.get().updateSwitchList();
        }
        // Pair-mode choices only change the unit field; nothing is marked for sending or
        // refreshed.
        if (_iSet == 2) {
            _unit._pairMode = CasaUnitSwitch.ROLLO_PAIRMODE.UP;
        }
        if (_iSet == 3) {
            _unit._pairMode = CasaUnitSwitch.ROLLO_PAIRMODE.DOWN;
        }
    }
}
