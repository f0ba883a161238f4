/*
 * Lets the user save the temperature unit's weekly schedule under a name, or, as a load dialog,
 * open a saved schedule into the schedule grid. Saved names live in the string set
 * "TemperaturConfigs". Each schedule lives under "TemperaturConfig_" plus its name, as seven
 * entries, one per day. The caller must set _isLoadDlg and assign _unit before the dialog is
 * created, and for loading also _strValues and _adapterSchedule. onCreateDialog reads the mode
 * once, to pick the button label and to lock editing.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Set;

public class DialogSaveTSchedule extends DialogFragment  {
    private EditText _txtName;
    private Button _btnDelSetting;
    public CasaUnitTemperature _unit;
	public  ScheduleFragment _schedFragment;
    public boolean _isLoadDlg =false;
    private String _strOkButton = "SAVE";
    private Dialog _dlg;
    private Spinner _spConfigs;
    /**
     * True until the spinner's first selection callback, which fires for the initial selection
     * rather than for a user choice.
     */
    private boolean _bInitList =true;
    ArrayList<String> _listConfig;
    private ArrayAdapter<String> _dataConfigAdapter;
    ArrayAdapter<String> _adapterSchedule;
    String[] _strValues;




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dlgsavetschedule, null);
        _txtName = (EditText) view.findViewById(R.id.txt_unitname);
        _txtName.setText(_unit.getName());

        // Copying the names into an ArrayList gives a mutable list that the spinner adapter and
        // the delete button can change; its order follows the stored set's iteration order.
        Set<String> setCfg = Casa.get()._settings.getStringSet("TemperaturConfigs",null);
        if (setCfg != null && setCfg.size()>0)
            _listConfig = new ArrayList<String>(setCfg);
        else
            _listConfig = new ArrayList<String>();

        _spConfigs = (Spinner) view.findViewById(R.id.spinner_tconfigs);
        if (_listConfig.size() > 0) {
            _dataConfigAdapter= new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, _listConfig);
            _spConfigs.setAdapter(_dataConfigAdapter);
            _spConfigs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                     @Override
                                                     public void onItemSelected(AdapterView<?> parent, View view,
                                                                                int position, long id) {
                                                         // the initial selection keeps the unit name, except in the
                                                         // load dialog, whose text field names the config to open
                                                         if (!_bInitList || _isLoadDlg)
                                                            _txtName.setText(_listConfig.get(position));
                                                        _bInitList = false;
                                                     }

                                                     @Override
                                                     public void onNothingSelected(AdapterView<?> parent) {
                                                     }
            });

        } else if (_isLoadDlg) {
                _txtName.setText("No Configs are saved");
        }

        // Removes only the selected name from the in-memory list; the stored schedule key is
        // untouched, and the shortened list is written back only when SAVE is pressed.
        _btnDelSetting = (Button) view.findViewById(R.id.button_deltsetting);
        _btnDelSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int iPos = _spConfigs.getSelectedItemPosition();
                if (iPos >= 0) {
                    _listConfig.remove(iPos);
                    _dataConfigAdapter.notifyDataSetChanged();
                }
            }
        });

        // In load mode the name comes only from the spinner, so the text field and the delete
        // button are locked.
        if (_isLoadDlg) {
            _strOkButton = "OPEN";
            _txtName.setEnabled(false);
            _btnDelSetting.setEnabled(false);

        }

        builder.setView(view)
                // Add action buttons
                .setPositiveButton(_strOkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (_isLoadDlg)
                        {
                            // There is nothing to open when no names were saved; this also covers
                            // the placeholder text set above.
                            if (_listConfig.size()==0)
                                return;
                            String strCfg;
                            strCfg = _txtName.getText().toString();
                            Set<String> set = Casa.get()._settings.getStringSet("TemperaturConfig_"+strCfg,null);
                            // Only a full week of seven day entries is applied; a missing or
                            // partial config is ignored.
                            if (set == null || set.size()!=7)
                                return;

                            // Set order is not reliable, so each day is read from its entry's
                            // leading digit rather than from the entry's position in the list.
                            ArrayList<String> list = new ArrayList<String>(set);
                            int iDay;
                            // each entry: day digit followed by 24 hourly codes
                            for (int ii=0; ii<7; ii++)
                            {
                                iDay = Integer.parseInt(list.get(ii).substring(0, 1));
                               for (int jj=0; jj<24; jj++)
                               {
                                   String strCode = list.get(ii).substring(jj+1,jj+2);
                                   // The grid has eight columns, with row 0 and column 0 left
                                   // free: day 2, hour 0 lands at 2+1+1*8 = 11, and day 0, hour 23
                                   // lands at 0+1+24*8 = 193.
                                   _strValues[iDay+1+(jj+1)*8] = CasaUnitTemperature.code2Temperature(strCode);
                                  _unit.setNewScheduleValue(strCode,jj,iDay);
                                  _adapterSchedule.notifyDataSetChanged();


                               }
                            }
                        }
                        else
                        {
                            String strCfg;
                            strCfg = _txtName.getText().toString();
                            // Saving under an existing name overwrites that config instead of
                            // adding the name twice.
                            if (!_listConfig.contains(strCfg))
                                _listConfig.add(strCfg);

                            ArrayList<String> listSet = new ArrayList<String>();
                            for (int ii=0; ii<7; ii++)
                            {
                                // Edited codes win over the unit's current schedule; each entry is
                                // prefixed with its day index, so day 3 is stored as "3" followed
                                // by its codes.
                                if (_unit._strNewScheduleCodes[ii] != null)
                                    listSet.add(ii+_unit._strNewScheduleCodes[ii]);
                                else if (_unit._strScheduleCodes[ii] != null)
                                    listSet.add(ii+_unit._strScheduleCodes[ii]);
                            }
                            // A day that is neither loaded nor edited has no codes, so nothing is
                            // saved.
                            if (listSet.size() != 7)
                                return;
                            // The name list is saved together with the schedule so the two keys
                            // stay in step.
                            Casa.get().saveSetting("TemperaturConfigs", _listConfig);
                            Casa.get().saveSetting("TemperaturConfig_"+strCfg,listSet);

                        }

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



}
