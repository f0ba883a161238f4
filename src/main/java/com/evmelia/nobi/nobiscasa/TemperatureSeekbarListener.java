/*
 * Keeps a temperature unit's new code in step with a seek bar the user drags. Starting a touch
 * sets a flag, so progress changes then write the code, redraw the value as in progress and
 * recolor the bar. Stopping clears the flag, marks the unit for sending and redraws the value as
 * final.
 */
package com.evmelia.nobi.nobiscasa;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;

public class TemperatureSeekbarListener implements SeekBar.OnSeekBarChangeListener {
    int progressChanged = 0;
    /**
     * True only between start and stop of a drag, so progress set from code outside a drag leaves
     * the unit untouched.
     */
    boolean _bIsTouchChange = false;
    View _view;
    CasaUnitTemperature _unit;


    public TemperatureSeekbarListener(View view, CasaUnitTemperature unit) {
        _view = view;
        _unit = unit;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        progressChanged = progress;
        if(_bIsTouchChange) {
            // Progress 0 maps to code 10, so progress 5 gives 15.
            _unit._iTActCodeNew = 10 + progress;
            CasaUnitListFragment.updateMainValue(_view, _unit, true);

            seekBar.setBackgroundColor (CasaUnitTemperature.tcodeToColor(10 + progress, seekBar.getResources()));

            seekBar.getParent().requestDisallowInterceptTouchEvent(true);
            ViewParent vp = seekBar.getParent();
            // Walks up to the nearest ViewPager and asks it not to intercept touches, so a
            // sideways drag moves the bar instead of switching pages.
            while (vp != null) {
                if (vp instanceof ViewPager) {
                    ViewPager vpp = (ViewPager) vp;
                    vpp.requestDisallowInterceptTouchEvent(true);
                    break;
                }
                vp = vp.getParent();
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        _bIsTouchChange = true;
        ViewParent vp = seekBar.getParent();
        while (vp != null) {
            if (vp instanceof ViewPager) {
                ViewPager vpp = (ViewPager) vp;
                vpp.requestDisallowInterceptTouchEvent(true);
                break;
            }
            vp = vp.getParent();
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        _bIsTouchChange = false;
        _unit._bNeedSend = true;
        CasaUnitListFragment.updateMainValue(_view, _unit,false);
    }
}
