/*
 * Settings screen that binds each control to a field of the shared Casa singleton and saves every
 * change immediately through saveSettings. onCreateView fills each control from Casa before
 * attaching its listener, and the listeners then write user edits back. onResume refreshes the
 * network label, the serial number label and the add button. The service interval is an index into
 * a table of minute values, kept in range by enabling the step buttons only away from the table's
 * ends, and any interval change stops the background service. Auto-refresh and the service exclude
 * each other, and local WiFi names live in Casa's own list, which a list view shows through an
 * adapter.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusOneButton;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.evmelia.nobi.nobiscasa.SettinsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettinsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SettinsFragment extends Fragment {

    private final String PLUS_ONE_URL = "http://developer.android.com";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final int PLUS_ONE_REQUEST_CODE = 0;

    private String mParam1;
    private String mParam2;


    /**
     * Controls are kept as fields so that the anonymous listeners and onResume can reach them
     * after onCreateView has returned.
     */
    private EditText _txtLocalIP;

    private CheckBox _cbHistLog;
    private EditText _txtHistLogFile;
    private CheckBox _cbAppLog;
    private EditText _txtAppLogFile;

    private CheckBox _cbRefresh;
    private CheckBox _cbService;

    private Button _decService;
    private Button _incService;

    private EditText _txtRemoteIP;
    private ArrayAdapter<String> _adapterLocalWiFis;
    private Button _addLocalButton;

    private TextView _txtService;
    private TextView _txtRefresh;
    private TextView _txtNetInfo;
    private TextView _txtSerNo;


    private OnFragmentInteractionListener mListener;

    private PlusOneButton mPlusOneButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettinsFragment.
     */
    public static SettinsFragment newInstance(String param1, String param2) {
        SettinsFragment fragment = new SettinsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SettinsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only present when the fragment was built through newInstance; the plain
        // constructor leaves both parameters null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settins, container, false);
        // Used only to fill in initial values; the listeners call Casa.get() again when an event
        // happens.
        final Casa casa = Casa.get();


        _txtSerNo = (TextView) view.findViewById(R.id.casaserno);

        _txtLocalIP = (EditText) view.findViewById(R.id.casaip);
        // The text is set before the watcher is added, so filling the field here neither writes
        // back to Casa nor triggers a save.
        _txtLocalIP.setText(casa._strIPLocal);
        _txtLocalIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke stores the partial text and saves the
                // settings.
                Casa.get()._strIPLocal = s.toString();
                Casa.get().saveSettings();
            }
        });

        _txtService= (TextView) view.findViewById(R.id.servicestime);
        // _iNumIntervall is an index into _iInterVallDefs, and the label shows that entry followed
        // by a minutes suffix.
        _txtService.setText(casa._iInterVallDefs[casa._iNumIntervall] + " Minuten");

        _incService= (Button) view.findViewById(R.id.buttonincservicestime);
        _decService= (Button) view.findViewById(R.id.buttondecservicestime);
        _decService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decrement has no bounds check of its own. The index stays at 0 or above only
                // because this button is disabled once the index reaches 0, for example going from
                // 1 to 0 disables it.
                Casa.get()._iNumIntervall--;
                _txtService.setText(Casa.get()._iInterVallDefs[Casa.get()._iNumIntervall] + " Minuten");
                _decService.setEnabled(Casa.get()._iNumIntervall!=0);
                _incService.setEnabled(true);
                 // Any interval change unchecks the service box, clears its setting and stops the
                 // service, so the user has to start it again for the new interval to apply.
                 _cbService.setChecked(false);
                Casa.get()._bStartService = false;
                Casa.stopService(getActivity());
                // Called after the index changes, so it sees the new interval.
                Casa.get().setBarMax();
                Casa.get().saveSettings();
            }
        });
        _incService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Casa.get()._iNumIntervall++;
                _txtService.setText(Casa.get()._iInterVallDefs[Casa.get()._iNumIntervall] + " Minuten");
                // The button is disabled at the last index, so with a table of 4 entries it turns
                // off when the index reaches 3.
                _incService.setEnabled(Casa.get()._iNumIntervall!=Casa.get()._iInterVallDefs.length-1);
                _decService.setEnabled(true);
                _cbService.setChecked(false);
                Casa.get()._bStartService = false;
                Casa.stopService(getActivity());
                Casa.get().setBarMax();
                Casa.get().saveSettings();

            }
        });

        // The startup enabled states follow the same rule as the handlers, so neither button can
        // step outside the table.
        _decService.setEnabled(casa._iNumIntervall!=0);
        _incService.setEnabled(casa._iNumIntervall!=casa._iInterVallDefs.length-1);


        _txtRemoteIP = (EditText) view.findViewById(R.id.casaipremote);
        _txtRemoteIP.setText(casa._strIPRemote);
        _txtRemoteIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Like the local address, it is stored and saved on every keystroke.
                Casa.get()._strIPRemote  = s.toString();
                Casa.get().saveSettings();
            }
        });


        _cbHistLog= (CheckBox) view.findViewById(R.id.histlog);
        _cbHistLog.setChecked(casa._bLogHistory);
        _cbHistLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click listener runs after the box has toggled, so isChecked already gives the
                // new value.
                Casa.get()._bLogHistory = ((CheckBox) view).isChecked();
                Casa.get().saveSettings();
            }
        });

        _txtHistLogFile= (EditText) view.findViewById(R.id.histlogfile);
        _txtHistLogFile.setText(""+casa._strHistLogFile);
        _txtHistLogFile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The chooser starts in the directory part of the current path, which is
                // everything before its last '/'.
                new DialogChooseDirectory(v.getContext(), new DialogChooseDirectory.Result() {
                    @Override
                    public void onChooseDirectory(String strDirectory) {
                        // Keeps the file name from the last '/' onward and puts it under the
                        // chosen directory. For example, '/sdcard/logs/hist.txt' with
                        // '/storage/data' chosen gives '/storage/data/hist.txt'.
                        Casa.get()._strHistLogFile = strDirectory+ Casa.get()._strHistLogFile.substring(Casa.get()._strHistLogFile.lastIndexOf("/"));
                        // Setting the text fires the watcher below, which stores and saves the
                        // same value a second time.
                        _txtHistLogFile.setText(Casa.get()._strHistLogFile );
                        Casa.get().saveSettings();

                    }
                }, Casa.get()._strHistLogFile.substring(0, Casa.get()._strHistLogFile.lastIndexOf("/")), null, null);

                // Returning true consumes the long press.
                return true;
            }
        });
        _txtHistLogFile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Casa.get()._strHistLogFile = s.toString();
                Casa.get().saveSettings();
            }
        });

        _cbAppLog= (CheckBox) view.findViewById(R.id.applog);
        _cbAppLog.setChecked(casa._bLogApp);
        _cbAppLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Casa.get()._bLogApp = ((CheckBox) view).isChecked();
                Casa.get().saveSettings();
            }
        });

        _txtAppLogFile= (EditText) view.findViewById(R.id.applogfile);
        _txtAppLogFile.setText(""+casa._strAppLogFile);
        // The directory chooser follows the same pattern as the history log file and keeps the
        // file name.
        _txtAppLogFile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new DialogChooseDirectory(v.getContext(), new DialogChooseDirectory.Result() {
                    @Override
                    public void onChooseDirectory(String strDirectory) {
                        Casa.get()._strAppLogFile = strDirectory+ Casa.get()._strAppLogFile.substring(Casa.get()._strAppLogFile.lastIndexOf("/"));
                        _txtAppLogFile.setText(Casa.get()._strAppLogFile );
                        Casa.get().saveSettings();

                    }
                }, Casa.get()._strAppLogFile.substring(0, Casa.get()._strAppLogFile.lastIndexOf("/")), null, null);

                return true;
            }
        });
        _txtAppLogFile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Casa.get()._strAppLogFile = s.toString();
                Casa.get().saveSettings();            }
        });

        _cbRefresh= (CheckBox) view.findViewById(R.id.autorefresh);
        _cbRefresh.setChecked(casa._bAutoRefresh);
        _cbRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Casa.get()._bAutoRefresh = ((CheckBox) view).isChecked();
                // Turning auto-refresh on forces the service off; turning it off leaves the
                // service setting as it is.
                if (Casa.get()._bAutoRefresh == true)
                {
                    Casa.get()._bStartService = false;
                    // setChecked does not run the service box's click listener, so the Casa field
                    // and the service are updated here directly.
                    _cbService.setChecked(false);
                    Casa.stopService(getActivity());
                }
                Casa.get().saveSettings();
            }
        });

        _cbService= (CheckBox) view.findViewById(R.id.startservice);
        _cbService.setChecked(casa._bStartService);
        _cbService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Casa.get()._bStartService = ((CheckBox) view).isChecked();
                if (Casa.get()._bStartService == true)
                {
                    // This is the mirror rule: starting the service switches auto-refresh off in
                    // both Casa and the checkbox.
                    Casa.get()._bAutoRefresh = false;
                    _cbRefresh.setChecked(false);
                    Casa.get().startService(getActivity());
                }
                else
                    Casa.stopService(getActivity());
                Casa.get().saveSettings();
            }
        });



        // ListView
        final ListView lv = (ListView) view.findViewById(R.id.listlocal);
        // The adapter wraps Casa's list itself, so adding to or removing from _listLocalWiFis
        // shows up after notifyDataSetChanged.
        _adapterLocalWiFis =  new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,android.R.id.text1,casa._listLocalWiFis);
        lv.setAdapter(_adapterLocalWiFis);

        _txtNetInfo = (TextView) view.findViewById(R.id.currconnect);

        _addLocalButton = (Button) view.findViewById(R.id.buttonAddLocal);
        _addLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strNetInfo = Casa.get().getCurrNetwork();
                // The button is only enabled while the network text starts with 'WiFi:', so
                // substring(5) drops that five-character prefix. For example, 'WiFi:HomeNet'
                // stores 'HomeNet'.
                Casa.get()._listLocalWiFis.add(strNetInfo.substring(5));
                _adapterLocalWiFis.notifyDataSetChanged();
                ((TextView)view.findViewById(R.id.buttonAddLocal)).setEnabled(false);
                Casa.get().saveSettings();
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int iPosition, long id) {
                // The adapter shows the same list, so the clicked position is also the index in
                // _listLocalWiFis.
                Casa.get()._listLocalWiFis.remove(iPosition);
                _adapterLocalWiFis.notifyDataSetChanged();
                // Rechecked because the removed entry may have been the current network, which
                // makes adding it possible again.
                setEnableStateAddLocalButton();
                Casa.get().saveSettings();
                return true;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int iPosition, long l) {
                // A short click only shows a hint that a long press deletes the entry.
                Toast viewToast = Toast.makeText(view.getContext(),
                        "Lange Drücken zum löschen", Toast.LENGTH_SHORT);
                viewToast.show();

            }
        });


        CheckBox cbSummer = (CheckBox) view.findViewById(R.id.summermode);
        cbSummer.setChecked(casa._bSummerMode);
        cbSummer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is stored at once, but the toast asks the user to restart the app.
                Casa.get().setSummerMode(((CheckBox) v).isChecked());
                Toast viewToast = Toast.makeText(view.getContext(),
                        "Bitte App neu starten", Toast.LENGTH_SHORT);
                viewToast.show();
            }
        });

        Button buttonHelp = (Button) view.findViewById(R.id.buttonopenhelp);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.homehelp.example/casa/casaapp_mobile_v2.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        Button buttoncasa = (Button) view.findViewById(R.id.buttonopencasabasis);
        buttoncasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If Casa has no network address, NoNetworkException skips the browser launch
                    // and only prints the stack trace.
                    String url = Casa.get().getCasaHttpAdress() + "home.asp";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Casa.NoNetworkException e) {
                    e.printStackTrace();
                }
            }
        });



        Button buttonsave = (Button) view.findViewById(R.id.buttonsettingsave);
        buttonsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An IOException is printed and shown to the user.
                new DialogChooseDirectory(v.getContext(), new DialogChooseDirectory.Result() {
                    @Override
                    public void onChooseDirectory(String strDirectory) {
                        try {
                            Casa.get().saveSettingFile(strDirectory);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(v.getContext(), "Speichern fehlgeschlagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, null, "CasaSettings.xml", ".xml");

            }
        });

        Button buttonload = (Button) view.findViewById(R.id.buttonsettingsload);
        buttonload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After loading, the result is saved, and the list view and the add button state are
                // refreshed against the loaded entries. Any of the three exceptions skips this save and
                // refresh, and is printed and shown to the user.
                new DialogChooseDirectory(v.getContext(), new DialogChooseDirectory.Result() {
                    @Override
                    public void onChooseDirectory(String strDirectory) {
                        try {
                            Casa.get().loadSettingFile(strDirectory);
                            Casa.get().saveSettings();
                            // The temperature and switch channel settings are saved as well, not
                            // just the general settings.
                            Casa.get().saveTempChannelSettings();
                            Casa.get().saveSwitchChannelSettings();
                            _adapterLocalWiFis.notifyDataSetChanged();
                            setEnableStateAddLocalButton();
                        } catch (IOException | ParserConfigurationException | SAXException e) {
                            e.printStackTrace();
                            Toast.makeText(v.getContext(), "Laden fehlgeschlagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, null, "CasaSettings.xml", ".xml");

            }
        });


        return view;
    }

    // Change UI state to display information about current network.
    @Override
    public void onResume(){
        super.onResume();
        Casa casa = Casa.get();
        // Re-read on every resume because the connection may have changed while the fragment was
        // paused.
        String strNetInfo = casa.getCurrNetwork();
        this._txtNetInfo.setText(strNetInfo);
        this._txtSerNo.setText(casa._strSerNo);
        setEnableStateAddLocalButton();

    }

    /**
     * Enables the add button only when the current connection is WiFi and is not already a known
     * local network. It is called from onResume, after an entry is removed and after a settings
     * file is loaded.
     */
    private void setEnableStateAddLocalButton()
    {
        Casa casa = Casa.get();
        String strNetInfo = casa.getCurrNetwork();
        boolean enable = !casa.isLocalWifi(strNetInfo) && strNetInfo.startsWith("WiFi:");
        this._addLocalButton.setEnabled(enable);

    }


    /**
     * Forwards the URI only while attached, because mListener is set in onAttach and cleared in
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the listener makes attaching fail with a
        // ClassCastException that names the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
