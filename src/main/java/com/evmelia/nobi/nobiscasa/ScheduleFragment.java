/*
 * Shows and edits a weekly temperature schedule for the unit chosen in a spinner, as a 200-cell
 * grid of 8 columns by 25 rows. Row 0 holds the weekday headers, column 0 holds the hour labels,
 * and cells at day + hour*8 hold temperature texts from _actUnit._strScheduleCodes. Tapping
 * headers, hour labels or cells sets flags in _bViewSelected, and setSelectedTo writes a mode code
 * into the selected cells and into the unit's pending schedule values. onCreateView must run
 * before updateScheduleValues or setSelectedTo, because it creates _strValues, the adapter and the
 * buttons, and it registers the fragment in Casa._fragmentSchedule.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusOneButton;

import java.util.Arrays;

public class ScheduleFragment extends Fragment {
	/**
	 * Backing array of the grid adapter, one string per cell, indexed as column + row*8; it is
	 * created in onCreateView and shared with the load dialog.
	 */
	String[] _strValues ;
	ImageButton _btnOpen;
	ImageButton _btnSave;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
	GridView _gridViewSchedule;
	ArrayAdapter<String> _adapterSchedule;
	static final String[] _wdays = {"Zeit ","So ","Mo ","Di ","Mi ","Do ","Fr ","Sa "};
	/**
	 * Selection flag per grid cell, with the same indexing and size as _strValues.
	 */
	boolean[] _bViewSelected= new boolean[200]; 
	TextView _txtStatus;
	ImageButton _btnCommit; 
	Button _btnFrost;
	ImageButton _btnUndo; 
	Button _btnEco; 
	Button _btnSemi;
	Button _btnKompf; 
	/**
	 * Unit whose schedule is shown; it is set by the spinner selection and read by every button
	 * handler.
	 */
	public CasaUnitTemperature _actUnit;
	
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    private PlusOneButton mPlusOneButton;
    // The URL to +1.  Must be a valid URL.
    private final String PLUS_ONE_URL = "http://developer.android.com";
	/**
     * use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 parameter 1.
     * @param param2 parameter 2.
     * @return a new instance of fragment ScheduleFragment.
     */
    public static ScheduleFragment newInstance(String param1, String param2) {
        // Arguments are stored in a Bundle so they survive fragment recreation; onCreate reads
        // them back.
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public ScheduleFragment() {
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
    /**
     * Copies the active unit's schedule codes into the grid, one character per hour, and then
     * redraws. Each non-null code string needs at least 24 characters, or substring throws.
     */
    public void updateScheduleValues() {
		// set array with schedule-values in array for GridView-Adapter
    	for (int ii = 1; ii < 8; ii++) {
    		// A null code string means that day is not loaded yet, so its column gets placeholders
    		// and the status asks the user to wait.
    		if ( _actUnit._strScheduleCodes[ii-1] != null) {
    			String strSCode = _actUnit._strScheduleCodes[ii-1];
 				for (int jj = 1; jj < 25; jj++) {
 					// Day ii sits in column ii and hour jj-1 sits in row jj, e.g. day 2, jj=1
 					// gives cell 10.
 					int iPos = ii + jj * 8;
 					String strCode = strSCode.substring(jj-1,jj);
    				_strValues[iPos] = CasaUnitTemperature.code2Temperature(strCode);
    			}
    		}
    		else {
    			for (int jj=1; jj < 25;jj++) {
    	    		_strValues[jj * 8 + ii] = "xx,x\u00b0" ;
    			}
    			_txtStatus.setText("wait load ScheduleData");
    		}
    	}
		_adapterSchedule.notifyDataSetChanged();
		// The wait message is cleared and the buttons are re-enabled only once the unit reports
		// its schedule as loaded.
		if ( _actUnit.hasSheduleLoadet()) {
			_txtStatus.setText("");
   			enableButtons(true);
		}
    }
    /**
     * Switches all edit, load-dialog and mode buttons together, so they must all be assigned
     * before this is called.
     */
    private void enableButtons(boolean bEnable) {
		_btnCommit.setEnabled(bEnable);
		_btnUndo.setEnabled(bEnable);
		_btnOpen.setEnabled(bEnable);
		_btnSave.setEnabled(bEnable);
		_btnFrost.setEnabled(bEnable);
		_btnEco.setEnabled(bEnable);
		_btnSemi.setEnabled(bEnable);
		_btnKompf.setEnabled(bEnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
		final Casa casa = Casa.get();
		
		// status-TextView for messages from fragment
		_txtStatus = (TextView) view.findViewById(R.id.schedule_label);

		// Init Spinner for Units
		Spinner sp = (Spinner) view.findViewById(R.id.spinnerscheduleunit);
		
		// Init Adapter for spiner-items
		ArrayAdapter<CasaUnitTemperature> dataUnitsAdapter 	= 
				new ArrayAdapter<CasaUnitTemperature>(getActivity(), android.R.layout.simple_spinner_item,
						                        casa._listTemperatureUnits){
			
		        // Spinner rows show the unit name looked up by position in Casa rather than the
		        // item's toString.
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		        	
		        	TextView view = (TextView) super.getView(position, convertView, parent);
		        	CasaUnitTemperature unit = Casa.get().getTemperaureUnit(position);
		            view.setText(unit.getName());
		            return view;
		        }		
		};
        dataUnitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(dataUnitsAdapter); // Set the Adapter for spinner items
		
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int iPosition, long id) {
    			// Set actual Unit and show fist schedule-values
	            CasaUnitTemperature unit = Casa.get()._listTemperatureUnits.get(iPosition);
	            // Selections from the previous unit are cleared before the new unit's values are
	            // drawn.
	            _actUnit = unit;
	    		deSelectAll();
	    		updateScheduleValues();
	    		// Editing is locked when the unit has no schedule and its _iLoadSchedule field is
	    		// zero; otherwise updateScheduleValues has already set the status text.
	    		if ( !_actUnit.hasSheduleLoadet() && _actUnit._iLoadSchedule == 0) {
	        		_txtStatus.setText("no ScheduleData loadet");
	    			enableButtons(false);
	    		}
	    		else {
	    			enableButtons(true);
	    		}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Init Array and GridView for Temperatures
		_strValues = new String[200];
		// init Values-Array with defaults
    	for (int ii = 0; ii < 8; ii++) {
    		// Row 0 takes the header texts, so position 0 shows "Zeit " and positions 1..7 the
    		// days.
    		_strValues[ii] = _wdays[ii];
    		for (int jj = 1; jj < 25; jj++) {
    			// Column 0 becomes the hour labels "0:00" to "23:00" for rows 1 to 24; every other
    			// cell starts as a placeholder.
    			if (ii == 0) 
    				_strValues[jj * 8 + ii] = (jj-1) +":00" ;
    			else 
    				_strValues[jj * 8 + ii] = "xx,x\u00b0" ;
    		}
    	}
		_gridViewSchedule = (GridView) view.findViewById(R.id.gridviewschedule);
		_adapterSchedule = new ArrayAdapter<String>(getActivity(),R.layout.list_item_layout_schedule,
				                           _strValues)
		   {

			   @SuppressWarnings("deprecation")
			   @Override
			   public View getView(int iPos, View convertView, ViewGroup parent) {
				   View view = super.getView(iPos,convertView,parent);
				   TextView txt = (TextView) view;
				   // The position is kept under its own key because the plain tag is replaced
				   // below by a category string.
				   txt.setTag(R.id.pos_id, iPos);
				   if (iPos == 0) {
					   // All selected
					   txt.setTag("all");
				   }
				   else {
					   // Header cells alternate COLDAY1 and COLDAY2 by parity so that setBackColor
					   // can stripe the columns.
					   if ( iPos < 8 ) { 
						   // Column title (week-day)
						   if (iPos % 2 == 0) txt.setTag("COLDAY1:" + iPos);
						   else txt.setTag("COLDAY2:" + iPos);
						   } 
					   else {
						   // Column 0 cells are multiples of 8: even rows (e.g. 16, row 2) get
						   // ROWTIME1 and odd rows (e.g. 24, row 3) get ROWTIME2, carrying the row
						   // number.
						   if (iPos % 16 == 0) {
						   txt.setTag("ROWTIME1:"+ (iPos/8));
						   }
						   else if ((iPos+8) % 16 == 0) {
						   txt.setTag("ROWTIME2:"+ (iPos/8));
						   }
						   else {
							   // Value tags carry row and column, e.g. position 19 gives
							   // "VALUE:2:3".
							   txt.setTag("VALUE:"+(iPos/8) + ":" +(iPos % 8));
							   
						   }
					   }
				   }
				   setBackColor(txt);
				   txt.setOnClickListener(new View.OnClickListener() {
					   @Override
					   public void onClick(View v) {
						   TextView txt = (TextView) v;
						   String strTag = (String) txt.getTag() ;
						   int iPos = (int) txt.getTag(R.id.pos_id);
						   
						   // The tapped cell is toggled first, and setSelection then copies that
						   // new state to its column, row or the whole grid.
						   _bViewSelected[iPos] = !(_bViewSelected[iPos]);
						   setSelection(strTag,_bViewSelected[iPos]);
						   // A full redraw is needed because the selection can change many cells,
						   // whose colors are set in getView.
						   _adapterSchedule.notifyDataSetChanged();
			             }
		           });
				   txt.setOnLongClickListener(new View.OnLongClickListener() {
					   @Override
					   public boolean onLongClick(View v) {
						   // Returning false leaves the long press unconsumed, so it has no effect
						   // of its own here.
						   return false;			       
					   }
		       });
				return view;
			   }
		};
		_gridViewSchedule.setAdapter(_adapterSchedule);
			                
		// ImageButton - Schedule load
		ImageButton btnLoad = (ImageButton) view.findViewById(R.id.buttonschedulelload);
		btnLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deSelectAll();
	    		// The status text is set here, and updateScheduleValues replaces or clears it
	    		// later.
	    		_actUnit.loadSchedule();
	    		_txtStatus.setText("wait load ScheduleData");
	    	}
        });
		
		// ImageButton - Send Schedule to Casa
		_btnCommit = (ImageButton) view.findViewById(R.id.buttonschedulelcommit);
		_btnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	       	   Toast viewToast = Toast.makeText(v.getContext(), "Lange Dr\u00fccken zum \u00fcbertragen", Toast.LENGTH_SHORT);
		       viewToast.show();
	    	}
       });
       // Transfer needs a long press, and returning true consumes it so the short-press toast does
       // not also fire. Buttons stay disabled until updateScheduleValues sees a loaded schedule.
       _btnCommit.setOnLongClickListener(new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			_actUnit._iCommitSchedule = 21;
			enableButtons(false);
	       	return true;
			}
			});
		
		// ImageButton - Open
		_btnOpen = (ImageButton) view.findViewById(R.id.buttonscheduleopen);
    	_btnOpen.setOnClickListener(new View.OnClickListener() {
           @Override
			public void onClick(View v) {
	           DialogSaveTSchedule dialog = new DialogSaveTSchedule();
	           // The dialog gets the adapter and the very array behind the grid, so values it
	           // writes into _strValues appear after its notify.
	           dialog._unit = _actUnit;
	           dialog._isLoadDlg = true ;
		       dialog._adapterSchedule =_adapterSchedule;
		       dialog._strValues = _strValues; 
	           dialog.show(getActivity().getFragmentManager(), "Load Temperature Schedule");
	    	}
       });
		
    	// ImageButton - Save
		_btnSave = (ImageButton) view.findViewById(R.id.buttonschedulesave);
		_btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	           DialogSaveTSchedule dialog = new DialogSaveTSchedule();
	           dialog._unit = _actUnit;
	           dialog.show(getActivity().getFragmentManager(), "Save Temperature Schedule");
	    	}
       });
		//ImageButton - Undo (viewed-Data to original loadet Data)
		_btnUndo = (ImageButton) view.findViewById(R.id.buttonschedulelundo);
		_btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redrawing from _strScheduleCodes brings back the values last loaded from the
				// unit.
				deSelectAll();
				// The pending edits are dropped too, so that a later commit sends none of them.
				Arrays.fill(_actUnit._strNewScheduleCodes, null);
				updateScheduleValues();
				_adapterSchedule.notifyDataSetChanged();
	    	        }
       });
		
		 // Button - Selected to "FROSTEN"
		_btnFrost = (Button) view.findViewById(R.id.buttonschedulefrost);
		_btnFrost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelectedTo("1");
				_adapterSchedule.notifyDataSetChanged();
				}
		});
		
		 // Button - Selected to "ECO"
		_btnEco = (Button) view.findViewById(R.id.buttonscheduleeco);
		_btnEco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedTo("2");
				_adapterSchedule.notifyDataSetChanged();
				}
		});
		
		 // Button - Selected to "Semi"
		_btnSemi = (Button) view.findViewById(R.id.buttonschedulesemi);
		_btnSemi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedTo("3");
				_adapterSchedule.notifyDataSetChanged();
				}
		});
		
		 // Button - Selected to "Kompf"
		_btnKompf = (Button)view.findViewById(R.id.buttonschedulekomp);
		_btnKompf.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setSelectedTo("4");
				_adapterSchedule.notifyDataSetChanged();
				}
		});
		// Registers this fragment in the shared Casa object so that other code can reach it.
		casa._fragmentSchedule = this;
		return view;
 	}

    /**
     * Clears every flag in _bViewSelected, index 0 included.
     */
    private void deSelectAll() {
		for ( int ii = 0; ii < 200; ii++) {
			_bViewSelected[ii] = false;
		}
	}
    // Select or deselect a whole weekday column, time row or all values
	private void setSelection(String strTag, boolean bSel) {
		if ( strTag.startsWith("COLDAY")) {
			 // The part after ':' is the column number; VALUE tags match no branch, so only the
			 // tapped cell changes.
			 int iCol = Integer.parseInt(strTag.split(":")[1]);
			 for (int ii = 1; ii < 25; ii++) {
				 _bViewSelected [(ii *8) + iCol] = bSel;
			 }
		 }
		 if ( strTag.startsWith("ROWTIME")) {
			 int iRow = Integer.parseInt(strTag.split(":")[1]);
			 // Columns 1..7 of the row are set; the hour label itself was toggled by the click.
			 for (int ii = 1 ; ii < 8; ii++ ) {
				 _bViewSelected[(iRow *8) +ii] = bSel;
			 }
		 }
		 if ( strTag.startsWith("all")) {
			 // Starts at 1 because position 0, the "all" cell, was already toggled by the click.
			 for ( int ii = 1 ; ii < 200; ii++) {
				 _bViewSelected[ii] = bSel;
			 }
		 }
	}

    /**
     * Writes one mode code into every selected cell, then clears all selections, whether or not
     * the cell was written.
     */
    public void setSelectedTo(String strNewValue) {
    	for ( int ii = 0; ii < 200; ii++) {
    		// Set Unit-values only when the value is selected, a temperatur and not empty (just for schedule-values)
    		if (_bViewSelected[ii] && (_strValues[ii].indexOf(",") > 0)) {
    		   // Row and column are shifted by one to give the hour and day index, e.g. cell 19
    		   // gives hour 1, day 2.
    		   _strValues[ii] =	CasaUnitTemperature.code2Temperature(strNewValue);
        	   // Send new Value to CasaUnit-Shedule
        	   _actUnit.setNewScheduleValue(strNewValue,(ii / 8)-1,(ii % 8) -1);
    		}
		   // Cancel selection after this operation
		   _bViewSelected[ii] = false;
	   }
	}
	
	/**
	 * Colors a cell from its selection flag, or else from its category tag or, for value cells,
	 * from its shown temperature text.
	 */
	public void setBackColor(TextView txt) {
		// set BACKROUND-COLOR for ...
		String strTag = (String) txt.getTag();
		if ( strTag.startsWith("VALUE") ) {
			// For value cells the shown text replaces the tag, so the prefix checks below match on
			// the temperature itself.
			strTag = txt.getText().toString();
		}
		int iPos = (int) txt.getTag(R.id.pos_id);
		// ... for SELECTED-VALUES 
		if (_bViewSelected[iPos] == true) {
			txt.setBackgroundColor(txt.getResources().getColor(R.color.color_selbgrd));
			txt.setTextColor(txt.getResources().getColor(android.R.color.white));
		}
		else {
			// ... for temperature values use the mode colors
			txt.setTextColor(txt.getResources().getColor(android.R.color.black));
			// Temperature texts are matched by prefix, and each of the four temperatures has its
			// own color.
			if (strTag.startsWith("5,0")) {
				txt.setBackgroundColor(txt.getResources().getColor(R.color.color_frost_1));
			} else if (strTag.startsWith("16,0")) {
				txt.setBackgroundColor(txt.getResources().getColor(R.color.color_eco_1));
			} else if (strTag.startsWith("20,0")) {
				txt.setBackgroundColor(txt.getResources().getColor(R.color.color_semi_1));
			} else if (strTag.startsWith("22,0")) {
				txt.setBackgroundColor(txt.getResources().getColor(R.color.color_kompf_1));
			} else if (strTag.startsWith("xx") || strTag.startsWith("COLDAY1") || strTag.startsWith("ROWTIME1") || strTag.startsWith("all")) {
				// for ALL NotNumbers  (like weekday[] or time-row)
				txt.setBackgroundColor(txt.getResources().getColor(R.color.color_wday_1));
			} else if (strTag.startsWith("COLDAY2") || strTag.startsWith("ROWTIME2")) { 	
				// background for every second time-row or day (for better view)
				txt.setBackgroundColor(txt.getResources().getColor(R.color.color_wday_2));
			} else {
				// Value cells whose text matches none of the prefixes stay white.
				txt.setBackgroundColor(txt.getResources().getColor(android.R.color.white));
			}
		} 
	}
    @Override
    public void onResume() {
	   	super.onResume();
	  }
    public void onButtonPressed(Uri uri) {
        // Forwards the URI only while a listener is set; onDetach resets it to null.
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
