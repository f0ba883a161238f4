/*
 * On a long press with index 1, requests a refresh by setting the unit's refresh counter to 3 and
 * shows an hourglass as the row's status icon.
 */
package com.evmelia.nobi.nobiscasa;

import android.view.View;
import android.widget.ImageView;

public class TemperatureOneLongClickListener implements View.OnLongClickListener {

    View _view;
    CasaUnitTemperature _unit;
    int _iSet = -1;


    public TemperatureOneLongClickListener(View view, CasaUnitTemperature unit, int iSet) {
        _view = view;
        _unit = unit;
        _iSet = iSet;
    }

    @Override
    public boolean onLongClick(View v) {
        if(_iSet==1) {
            _unit._iNeedRefresh = 3;
            ImageView imgStatus = (ImageView)_view.findViewById(R.id.status_icon);
            imgStatus.setImageDrawable(_view.getResources().getDrawable(R.drawable.hourglass));
        }
        // Returns true for every index, so the long press is always consumed, even when nothing
        // was done.
        return true;
    }


}
