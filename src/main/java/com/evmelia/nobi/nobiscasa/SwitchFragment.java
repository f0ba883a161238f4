/*
 * Shows Casa's switch units in a grid, one cell for each entry of the shared _listSwitchUnits,
 * through an adapter that onCreateView builds and stores on the Casa singleton. Each cell shows
 * the unit's name, on and off buttons labelled with the unit's own values, and two status images.
 * Short clicks on the buttons go to SwitchOneClickListener with 1 for on and 0 for off, while long
 * presses open editing dialogs. Two add buttons create a new socket or rollo unit on a long press
 * and only show a hint on a short press.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusOneButton;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SwitchFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SwitchFragment extends Fragment {

    private final String PLUS_ONE_URL = "http://developer.android.com";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final int PLUS_ONE_REQUEST_CODE = 0;
    GridView _gridViewSwitch;
    ArrayAdapter<String> _adapterSwitch;


    private String mParam1;
    private String mParam2;


    private OnFragmentInteractionListener mListener;

    private PlusOneButton mPlusOneButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SwitchFragment.
     */
    public static SwitchFragment newInstance(String param1, String param2) {
        SwitchFragment fragment = new SwitchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public SwitchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_switch, container, false);
        Casa casa = Casa.get();
        _gridViewSwitch  = (GridView) view.findViewById(R.id.gridviewswitch);
        // The adapter is stored on the shared Casa object, and each call of onCreateView replaces
        // it with one bound to the current activity and to Casa's list itself.
        casa._adapterSwitchUnits =  new ArrayAdapter<CasaUnitSwitch>(getActivity(),
                R.layout.list_item_layout_switch,casa._listSwitchUnits) {

            @Override
            public View getView(int iPos, View convertView, ViewGroup parent) {
                // Check if an existing view is being reused, otherwise inflate the view
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                View view;
                // A recycled cell is reused as it is; a new one is inflated only when none is
                // offered.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_item_layout_switch, null);
                }
                else
                    view = convertView;
                // Because the adapter wraps _listSwitchUnits, this is the unit at the same index
                // in that list.
                final CasaUnitSwitch unit = getItem(iPos);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setText(unit.getName());
                // Listeners are attached on every call, not only when a view is inflated, because
                // a recycled cell may now show a different unit.
                text1.setOnLongClickListener(new SwitchChannelOneLongClickListener(view,unit,getActivity()));
                Button btnOff = (Button) view.findViewById(R.id.buttonOff);
                Button btnOn = (Button) view.findViewById(R.id.buttonOn);
                btnOn.setText(unit.getOnValue());
                btnOn.setOnClickListener(new SwitchOneClickListener(view, unit, 1));
                btnOn.setOnLongClickListener(new SwitchOneLongClickListener(view, unit, 1, getActivity()));
                btnOff.setText(unit.getOffValue());
                btnOff.setOnClickListener(new SwitchOneClickListener(view, unit, 0));
                btnOff.setOnLongClickListener(new SwitchOneLongClickListener(view, unit, 0, getActivity()));
                ImageView imgStat = (ImageView) view.findViewById(R.id.image_status);
                imgStat.setImageDrawable(unit.getStatusDrawable(view.getResources()));
                imgStat.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Sets the refresh counter to 3 and asks for a switch list update. While
                        // the counter is non-zero, every cell shows the hourglass.
                        Casa.get()._iNeedRefrehSwitch = 3;
                        Casa.get().updateSwitchList();
                        return true;
                    }
                });

                ImageView imgStatus = (ImageView) view.findViewById(R.id.status_icon);

                // The hand icon appears only when this unit has nothing pending to send and no
                // refresh is outstanding. For example, a unit with _bNeedSend true shows the
                // hourglass even when the counter is 0.
                if (unit._bNeedSend == false && Casa.get()._iNeedRefrehSwitch == 0)
                {
                    imgStatus.setImageDrawable(view.getResources().getDrawable(R.drawable.hand_touch));

                }
                else
                {
                    imgStatus.setImageDrawable(view.getResources().getDrawable(R.drawable.hourglass));
                }


                // Return the completed view to render on screen
                return view;
            }
        };
        _gridViewSwitch.setAdapter(casa._adapterSwitchUnits);

        ImageButton buttonAdd = (ImageButton) view.findViewById(R.id.button_addswitch);
        buttonAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogSwitchUnit dialog = new DialogSwitchUnit();
                // The default name counts from the current list size, so with 4 units the new one
                // is 'Channel5'. The unit is only handed to the dialog; this code does not add it
                // to the list.
                dialog._unit = new CasaUnitSwitch("Channel"+(Casa.get()._listSwitchUnits.size()+1),0,Casa.get(), CasaUnitSwitch.SWITCHTYPE.SOCKET,1);
                dialog.show(getActivity().getFragmentManager(),"New Socket Unit");
                return true;
            }
        });
        ImageButton buttonAddR = (ImageButton) view.findViewById(R.id.button_addswitchr);
        buttonAddR.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogSwitchUnit dialog = new DialogSwitchUnit();
                // Same as the socket button, but with ROLLO and 0 as the last constructor
                // argument.
                dialog._unit = new CasaUnitSwitch("Channel"+(Casa.get()._listSwitchUnits.size()+1),0,Casa.get(), CasaUnitSwitch.SWITCHTYPE.ROLLO,0);
                dialog.show(getActivity().getFragmentManager(),"New Rollo Unit");
                return true;
            }
        });

        ((ImageButton) view.findViewById(R.id.button_addswitch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short click only tells the user that a long press adds a switch.
                Toast viewToast = Toast.makeText(v.getContext(),
                        "Lange Drücken zum hinzufügen Schalter", Toast.LENGTH_SHORT);
                viewToast.show();
            }
        });
        ((ImageButton) view.findViewById(R.id.button_addswitchr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short click only tells the user that a long press adds a rollo.
                Toast viewToast = Toast.makeText(v.getContext(),
                        "Lange Drücken zum hinzufügen Rollo", Toast.LENGTH_SHORT);
                viewToast.show();

            }
        });

        return view;
    }


    @Override
    public void onResume(){
        super.onResume();

    }



    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Interface for communicating interaction events from this fragment
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
