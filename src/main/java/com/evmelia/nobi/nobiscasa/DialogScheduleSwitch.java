/*
 * Builds a dialog that schedules a delayed on or off operation for one switch unit, chosen either
 * by preset buttons or by a picker value read as hours or minutes. The caller must set _unit and
 * _iSet before the dialog is shown, because onCreateDialog reads both. Each button gets a
 * SwitchScheduleOneClickListener that holds the unit, the operation and a minute count. That
 * listener applies the schedule and dismisses this dialog.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

public class DialogScheduleSwitch extends DialogFragment
{
    /**
     * Must be non-null before onCreateDialog runs, since its name is read for the label and it is
     * passed to every listener.
     */
    public CasaUnitSwitch _unit;
    /**
     * Operation code copied into every listener; 0 also selects the "ausschalten" label, and any
     * other value selects the "einschalten" label.
     */
    public int _iSet = 0;
    private Dialog _dlg;
    private Button _btnH;
    private Button _btnM;
    private NumberPicker _numPick;
    private EditText _txtName;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState_) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The parent is null because the builder attaches the view to the dialog through setView.
        View dview = inflater.inflate(R.layout.fragment_dlgscheduleswitch, null);

        _txtName = (EditText)dview.findViewById(R.id.editTextSwichOperation);

        if (_iSet == 0)
            _txtName.setText(_unit.getName() + " ausschalten in:");
        else
            _txtName.setText(_unit.getName() + " einschalten in:");


        _btnH      = (Button)dview.findViewById(R.id.buttonH);
        _btnM      = (Button)dview.findViewById(R.id.buttonMin);

        // These first listeners match the picker's minimum of 1, so before any scroll the H button
        // schedules 60 minutes and the Min button 1 minute.
        _btnH.setOnClickListener(new SwitchScheduleOneClickListener(_unit, _iSet, 60, this));

        _btnM.setOnClickListener(new SwitchScheduleOneClickListener(_unit, _iSet, 1, this));



        _numPick = (NumberPicker)dview.findViewById(R.id.numberPicker);

        // picked value is used as hours for the H button and as minutes for the Min button
        _numPick.setMinValue(1);
        _numPick.setMaxValue(180);
        // Wrapping lets the wheel go from 180 straight back to 1.
        _numPick.setWrapSelectorWheel(true);
        _numPick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Both listeners are replaced on each change instead of reading the picker at
                // click time. With the picker at 3, H schedules 180 minutes and Min 3 minutes; at
                // the maximum of 180, H gives 10800 minutes.
                _btnH.setOnClickListener(new SwitchScheduleOneClickListener(_unit, _iSet, newVal*60, DialogScheduleSwitch.this));
                _btnM.setOnClickListener(new SwitchScheduleOneClickListener(_unit, _iSet, newVal, DialogScheduleSwitch.this));
              }
        });

        ((Button)dview.findViewById(R.id.button5min)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 5, this));

        ((Button)dview.findViewById(R.id.button10min)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 10, this));

        ((Button)dview.findViewById(R.id.button20min)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 20, this));

        ((Button)dview.findViewById(R.id.button30min)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 30, this));

        ((Button)dview.findViewById(R.id.button45min)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 45, this));

        ((Button)dview.findViewById(R.id.button1h)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 60, this));

        ((Button)dview.findViewById(R.id.button2h)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 120, this));

        ((Button)dview.findViewById(R.id.button3h)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 180, this));

        ((Button)dview.findViewById(R.id.button5h)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 300, this));

        ((Button)dview.findViewById(R.id.button8h)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 8*60, this));

        ((Button)dview.findViewById(R.id.button12h)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 12*60, this));

        ((Button)dview.findViewById(R.id.button15h)).setOnClickListener(
                new SwitchScheduleOneClickListener(_unit, _iSet, 15*60, this));


        // The empty cancel handler still closes the dialog, because AlertDialog dismisses itself
        // after a button click, and no schedule is set.
        builder.setView(dview)
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        _dlg = builder.create();

        return _dlg;
    }
}
