/*
 * Edits one temperature unit's name, channel and list position, can delete it, and can flag it for
 * pairing. OK runs onOK, which updates the unit, places it in Casa's temperature list, refreshes
 * the list, checks channel validity and saves. _unit must be set before the dialog is created. A
 * unit that is not in the list is added as new.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class DialogTemperatureUnit extends DialogFragment {
    private EditText _txtName;
    public CasaUnitTemperature _unit;
    private Spinner _spChannel;
    private ArrayAdapter<String> _dataChannelAdapter;
    private Spinner _spPosition;
    private Dialog _dlg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dlgtemperature, null);
        _txtName = (EditText) view.findViewById(R.id.txt_unitname);
        _txtName.setText(_unit.getName());
        _spChannel = (Spinner) view.findViewById(R.id.spinner_channel);
        _dataChannelAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, Casa.get().getFreeTemparatureUnitsAsString(_unit.getChannelNum()));
        _spChannel.setAdapter(_dataChannelAdapter);
        //Spinner for Positions
        int iSize=Casa.get()._listTemperatureUnits.size();
        // A new unit gets an extra position at the end, which is preselected; a listed unit starts
        // at its current index.
        if (!Casa.get()._listTemperatureUnits.contains(_unit))
            iSize += 1;
        String[] strPos = new String[iSize];
        for (int ii = 0; ii < iSize; ii++)
            strPos[ii] = "" + (ii + 1);

        _spPosition = (Spinner) view.findViewById(R.id.spinner_position);
        ArrayAdapter<String> dataPositionsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strPos);
        _spPosition.setAdapter(dataPositionsAdapter);

        if (Casa.get()._listTemperatureUnits.size()==iSize)
            _spPosition.setSelection(Casa.get()._listTemperatureUnits.indexOf(_unit));
        else
            _spPosition.setSelection(iSize - 1);

        Button buttonDelete = (Button) view.findViewById(R.id.button_delete);
        buttonDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Removal is skipped for a unit that is not listed, yet the dialog still closes.
                int iOldPos = Casa.get()._listTemperatureUnits.indexOf(_unit);
                if (iOldPos != -1) {
                    Casa.get()._listTemperatureUnits.remove(iOldPos);
                    Casa.get().updateTempList();
                    Casa.get().saveTempChannelSettings();
                }
                _dlg.dismiss();
                return true;
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast viewToast = Toast.makeText(v.getContext(), "Lange Drücken zum löschen", Toast.LENGTH_SHORT);
                viewToast.show();
            }
        });


        Button buttonPair = (Button) view.findViewById(R.id.button_pair);
        buttonPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first puts the unit in the list with its chosen channel before it is
                // marked for pairing. cancel closes the dialog without firing the OK listener, so
                // onOK runs only once.
                onOK();
                _unit._bNeedPair=true;
                _dlg.cancel();
            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onOK();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        _dlg=builder.create();
        return _dlg;
    }
    private void onOK()
    {
        // Only the text before the first '(' is parsed as the channel number, and a non-numeric
        // prefix throws NumberFormatException.
        String strChannel = _dataChannelAdapter.getItem(_spChannel.getSelectedItemPosition()).split("\\(")[0];
        _unit._iChannel = Integer.parseInt(strChannel);
        _unit._strName = _txtName.getText().toString();

        int iNewPos = _spPosition.getSelectedItemPosition();
        int iOldPos = Casa.get()._listTemperatureUnits.indexOf(_unit);
        // A new unit placed before the end pushes that slot's unit to the end, while an existing
        // unit swaps slots with the unit at its new position.
        if (iOldPos == -1) {
            if (iNewPos == Casa.get()._listTemperatureUnits.size())
                Casa.get()._listTemperatureUnits.add(_unit);
            else {
                Casa.get()._listTemperatureUnits.add(Casa.get()._listTemperatureUnits.get(iNewPos));
                Casa.get()._listTemperatureUnits.set(iNewPos, _unit);
            }
        } else if (iOldPos != iNewPos) {
            Casa.get()._listTemperatureUnits.set(iOldPos, Casa.get()._listTemperatureUnits.get(iNewPos));
            Casa.get()._listTemperatureUnits.set(iNewPos, _unit);
        }

        Casa.get().updateTempList();
        // Channels are checked once the unit's new channel and position are in place, and before
        // the list is saved.
        Casa.get().checkTempChannelsValid();
        Casa.get().saveTempChannelSettings();

    }
}
