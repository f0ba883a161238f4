/*
 * Edits one switch unit's name, channel, list position and status icon, can delete it, and can
 * start pairing for roller units. The unit changes only when OK calls onOK, which writes the
 * fields, places the unit in Casa's switch list, then refreshes and saves that list. The caller
 * must set _unit before the dialog is created. A unit not yet in the list is treated as new and is
 * added on OK.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

public class DialogSwitchUnit extends DialogFragment {
    private EditText _txtName;
    public CasaUnitSwitch _unit;
    private Spinner _spChannel;
    private ArrayAdapter<String> _dataChannelAdapter;
    private Spinner _spPosition;
    private Dialog _dlg;
    /**
     * Chosen icon index, seeded from the unit and updated by the icon spinner; it is copied to the
     * unit only on OK.
     */
    private int _iIcon =-1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_dlgswitch, null);
        _txtName = (EditText) view.findViewById(R.id.txt_unitname);
        _txtName.setText(_unit.getName());
        _iIcon = _unit._iNumImg;

        //Spinner for Channels
        _spChannel = (Spinner) view.findViewById(R.id.spinner_channel);
         // Passing the unit's current channel number lets the list offer the unit's own channel
         // along with the free ones.
         _dataChannelAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, Casa.get().getFreeSwitchUnitsAsString(_unit.getChannelNum()));
        _spChannel.setAdapter(_dataChannelAdapter);
        //Spinner for Positions
        int iSize=Casa.get()._listSwitchUnits.size();
        // A new unit needs one extra slot at the end: with three units listed, a new unit gets the
        // choices "1" to "4", and "4" is preselected.
        if (!Casa.get()._listSwitchUnits.contains(_unit))
            iSize += 1;
        String[] strPos = new String[iSize];
        for (int ii = 0; ii < iSize; ii++)
            strPos[ii] = "" + (ii + 1);

        _spPosition = (Spinner) view.findViewById(R.id.spinner_position);
        ArrayAdapter<String> dataPositionsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strPos);
        _spPosition.setAdapter(dataPositionsAdapter);

        // Equal sizes mean the unit is already listed, so its current index is preselected.
        if (Casa.get()._listSwitchUnits.size()==iSize)
            _spPosition.setSelection(Casa.get()._listSwitchUnits.indexOf(_unit));
        else
            _spPosition.setSelection(iSize - 1);


        Button buttonDelete = (Button) view.findViewById(R.id.button_delete);
        // A short press only shows a hint that deleting needs a long press, which guards against
        // accidental deletes.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast viewToast = Toast.makeText(v.getContext(), "Lange Drücken zum löschen", Toast.LENGTH_SHORT);
                viewToast.show();
            }
        });
        buttonDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A unit not yet in the list has nothing to remove, but the dialog still closes,
                // which discards the new unit.
                int iOldPos = Casa.get()._listSwitchUnits.indexOf(_unit);
                if (iOldPos != -1) {
                    Casa.get()._listSwitchUnits.remove(iOldPos);
                    Casa.get().updateSwitchList();
                    Casa.get().saveSwitchChannelSettings();
                }
                _dlg.dismiss();
                return true;
            }
        });

       //Spinner for status images
        String[] str = new String[CasaUnitSwitch.NUM_STATUS_DRAWABLE];
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_icons);
        spinner.setAdapter(new DblImageAdapter(inflater,view.getContext(),R.layout.list_item_dblimage, str));

        // Out-of-range icon indices, including the initial -1, leave the spinner at its default
        // row.
        if (_iIcon >= 0 && _iIcon< CasaUnitSwitch.NUM_STATUS_DRAWABLE)
            spinner.setSelection(_iIcon);


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _iIcon = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // pairing buttons for roller up (2) and roller down (3)
        Button btnPairUp = (Button) view.findViewById(R.id.button_pairup);
        Button btnPairDown = (Button) view.findViewById(R.id.button_pairdown);
        btnPairUp.setOnClickListener(new SwitchOneClickListener(view, _unit, 2));
        btnPairDown.setOnClickListener(new SwitchOneClickListener(view, _unit, 3));
        // Pairing applies only to roller units, so other switch types keep both buttons disabled.
        if (_unit._typeSwitch != CasaUnitSwitch.SWITCHTYPE.ROLLO)
        {
            btnPairUp.setEnabled(false);
            btnPairDown.setEnabled(false);
        }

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

        _dlg = builder.create();
       return _dlg;
    }
    public void onOK()
    {
        // Only the text before the first '(' is parsed, so an item such as "12(x)" yields channel
        // 12; a non-numeric prefix throws NumberFormatException.
        String strChannel = _dataChannelAdapter.getItem(_spChannel.getSelectedItemPosition()).split("\\(")[0];
        _unit._iChannel = Integer.parseInt(strChannel);
        _unit._strName = _txtName.getText().toString();
        _unit._iNumImg = _iIcon;

        int iNewPos = _spPosition.getSelectedItemPosition();
        int iOldPos = Casa.get()._listSwitchUnits.indexOf(_unit);
        // A new unit placed before the end pushes the unit in that slot to the end: in [A,B,C], a
        // new unit D at position 1 gives [A,D,C,B].
        if (iOldPos == -1) {
            if (iNewPos == Casa.get()._listSwitchUnits.size())
                Casa.get()._listSwitchUnits.add(_unit);
            else {
                Casa.get()._listSwitchUnits.add(Casa.get()._listSwitchUnits.get(iNewPos));
                Casa.get()._listSwitchUnits.set(iNewPos, _unit);
            }
        } else if (iOldPos != iNewPos) {
            Casa.get()._listSwitchUnits.set(iOldPos, Casa.get()._listSwitchUnits.get(iNewPos));
            Casa.get()._listSwitchUnits.set(iNewPos, _unit);
        }

        Casa.get().updateSwitchList();
        Casa.get().saveSwitchChannelSettings();
    }

    /**
     * Draws each icon row as an off image and an on image taken from the position's status
     * drawable, both in the closed spinner and in its dropdown.
     */
    public class DblImageAdapter extends ArrayAdapter<String> {
        LayoutInflater _inflater;
        public DblImageAdapter(LayoutInflater inflater, Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            _inflater =inflater;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int iPos, View convertView, ViewGroup parent) {
            View row;
            // A fresh row is inflated on each call instead of reusing convertView.
            row =_inflater.inflate(R.layout.list_item_dblimage, parent, false);
            ImageView iOff = (ImageView)row.findViewById(R.id.imageOff);
            ImageView iOn = (ImageView)row.findViewById(R.id.imageOn);

            iOff.setImageDrawable(CasaUnitSwitch.getStatusDrawable(iPos, false, row.getResources()));
            iOn.setImageDrawable(CasaUnitSwitch.getStatusDrawable(iPos, true, row.getResources()));

            return row;
        }
    }
}
