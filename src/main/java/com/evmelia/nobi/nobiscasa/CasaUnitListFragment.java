/*
 * Shows every temperature unit in Casa as a list row and wraps the list in a swipe-to-refresh
 * layout. onCreateView builds the wrapper first, and onViewCreated then installs an adapter over
 * Casa's temperature list and the refresh listener, which needs that wrapper to exist. Each row is
 * filled from the unit's current and pending temperature codes, its clock and its flags through
 * the static update helpers, which the row listeners can also call. A swipe marks every
 * temperature unit for refresh and ends the spinner at once.
 */
package com.evmelia.nobi.nobiscasa;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A fragment showing the list of temperature units, wrapped in a SwipeRefreshLayout.
 */
public class CasaUnitListFragment extends ListFragment
{
	
	private static final String LOG_TAG = CasaUnitListFragment.class.getSimpleName();
	/**
	 * Created in onCreateView; until then setOnRefreshListener does nothing and setRefreshing
	 * would throw.
	 */
	private SwipeRefreshLayout _RefreshLayout;
	
	@Override
    public View onCreateView(LayoutInflater inflater,
                                              ViewGroup container,
                                              Bundle savedInstanceState)
	{
		// Create the list fragment's content view by calling the super method
		final View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Now create a SwipeRefreshLayout to wrap the fragment's content view
       _RefreshLayout = new ListFragmentSwipeRefreshLayout(listFragmentView.getContext());

        // Add the list fragment's content view to the SwipeRefreshLayout, making sure that it fills
        // the SwipeRefreshLayout
        _RefreshLayout.addView(listFragmentView,
        		ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.MATCH_PARENT);

        // Make sure that the SwipeRefreshLayout will fill the fragment
        _RefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Returning the wrapper rather than the plain list view places it in the fragment's
        // layout.
        return _RefreshLayout;
    }

	

	
	@Override
	public void onCreate(Bundle bHasOption)
	{
		super.onCreate(bHasOption);
	}

	public CasaUnitListFragment get()
	{
		return this;
	}
	
	@Override
	public void onViewCreated(View view, Bundle saved)
	{
		
		super.onViewCreated(view, saved);
		Casa casa = Casa.get();

		// The adapter is stored in Casa as well as set on the list, so code holding Casa can reach
		// the list's adapter.
		casa._adapterTempUnits = new ArrayAdapter<CasaUnitTemperature>(getActivity(),
				R.layout.list_item_layout_casa1, android.R.id.text1, casa._listTemperatureUnits)
		{
			@Override public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				// The unit is taken from Casa by row position, so Casa's list order must match the
				// adapter's.
				CasaUnitTemperature unit =	Casa.get().getTemperaureUnit(position);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				text1.setText(unit.getName());
				if (unit._bChannelValid)
					text1.setTextColor(view.getResources().getColor(android.R.color.black));
				else 
				{
					text1.setTextColor(view.getResources().getColor(R.color.color_kompf_1));
					// The "(not paired)" suffix is added only when Casa holds channel info;
					// otherwise only the colour marks an invalid channel.
					if (Casa.get()._strTempCannelInfos != null) text1.setText(unit.getName() + " (not paired)");
					
				}
				text1.setOnLongClickListener(new TemperatureChannelOneLongClickListener(view, unit, getActivity()));
				SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek1);
				// Passing false keeps the label black unless the unit already has a send pending.
				updateMainValue(view, unit,false);
				updateMainSeekBar(view, unit);
				
				seekBar.setOnSeekBarChangeListener(new TemperatureSeekbarListener(view, unit));
				
				Button buttonFrost = (Button) view.findViewById(R.id.buttonFrost);
				// The preset buttons send temperature codes 10, 32, 40 and 44, the same values at
				// which tcodeToColor changes colour; -1 is passed for the Auto button.
				buttonFrost.setOnClickListener(new TemperatureOneClickListener(view, unit, 10));
				Button buttonEco = (Button) view.findViewById(R.id.buttonEco);
				buttonEco.setOnClickListener(new TemperatureOneClickListener(view, unit, 32));
				Button buttonSemi = (Button) view.findViewById(R.id.buttonSemi);
				buttonSemi.setOnClickListener(new TemperatureOneClickListener(view, unit, 40));
				Button buttonKomp = (Button) view.findViewById(R.id.buttonKomp);
				buttonKomp.setOnClickListener(new TemperatureOneClickListener(view, unit, 44));
				Button buttonAuto = (Button) view.findViewById(R.id.buttonAuto);
				buttonAuto.setOnClickListener(new TemperatureOneClickListener(view, unit, -1));

				TextView txtValue = (TextView)view.findViewById(R.id.value);
				txtValue.setOnLongClickListener(new TemperatureOneLongClickListener(view, unit,1));

			return view;
			}
		};

		// setListAdapter runs before the refresh listener is set; by now onCreateView has created
		// _RefreshLayout, so the listener is not dropped.
		setListAdapter(casa._adapterTempUnits);
		
		// When the SwipeRefreshLayout is pulled, the fragment's initiateRefresh() is called
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				Log.i(LOG_TAG, "onRefresh called from SwipeRefreshLayout");
                initiateRefresh();
			}
		});
	}
    
    
	public static void updateMainSeekBar(View view,CasaUnitTemperature unit)
	{	
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek1);
		// The pending code wins over the current one when it is 10 or more. Progress is the code
		// minus 10, so code 10 is position 0 and code 44 is 34. When both codes are below 10, the
		// bar keeps whatever it showed before.
		if (unit._iTActCodeNew >= 10) 
		{
			seekBar.setProgress(unit._iTActCodeNew-10); 
			seekBar.setBackgroundColor(CasaUnitTemperature.tcodeToColor(unit._iTActCodeNew, view.getResources())); 
		}
		else if (unit._iTActCode >= 10) 
		{	
			seekBar.setProgress(unit._iTActCode-10); 
			seekBar.setBackgroundColor(CasaUnitTemperature.tcodeToColor(unit._iTActCode, view.getResources())); 
		}
	}
	

	public static void updateMainValue(View view,CasaUnitTemperature unit,boolean bFromTouch)
	{
		TextView txtValue = (TextView) view.findViewById(R.id.value);
		TextView txtvalue2 = (TextView) view.findViewById(R.id.value2);
		TextView txtTime =  (TextView) view.findViewById(R.id.temparuteacttime);
		String strValue =  unit.getValue();
		// The current value is shown in black only when nothing is waiting to be sent and the call
		// does not come from a touch. Otherwise the pending code is shown in the highlight colour.
		if (!unit._bNeedSend && bFromTouch==false) 
		{	txtValue.setTextColor(view.getResources().getColor(android.R.color.black));
		}
		else
		{
			strValue = CasaUnitTemperature.tcodeToSting(unit._iTActCodeNew);
			txtValue.setTextColor(view.getResources().getColor(R.color.color_kompf_1));
		}
		// The four-character value is split around its decimal point. " 5.0" gives " 5" and "0°",
		// "20.5" gives "20" and "5°", and an unknown "??.?" gives "??" and "?°".
		txtValue.setText(strValue.substring(0,2));
		txtvalue2.setText(strValue.substring(3)+"°");

		String strTime = String.format("%02d:%02d", unit._iHour,unit._iMinut); 
		txtTime.setText(CasaUnitTemperature.getWeekDay(unit._iDay) + " " + strTime);
		// A day outside 0 to 6, such as the default 42, shows "ER" and is always marked red,
		// because hasCorrectTime rejects it.
		if (!unit.hasCorrectTime())
			txtTime.setTextColor(view.getResources().getColor(android.R.color.holo_red_dark));
		else
			txtTime.setTextColor(view.getResources().getColor(android.R.color.black));

		updateMainIcon(view,unit);
	}
	
	
	public static void updateMainIcon(View view,CasaUnitTemperature unit)
	{
		ImageView imgStatus = (ImageView)view.findViewById(R.id.status_icon);
		// Priority goes from the hourglass, shown while a refresh or send is pending, to the key
		// when the hold flag is set, to the clock when the auto flag is 0, and otherwise the hand.
		if (unit._iNeedRefresh > 0 || unit._bNeedSend)
			imgStatus.setImageDrawable(view.getResources().getDrawable(R.drawable.hourglass));
		else 
		{	if (unit._iHoldFlag>0)
				imgStatus.setImageDrawable(view.getResources().getDrawable(R.drawable.key));
			else if (unit._iAutoFlag==0)
				imgStatus.setImageDrawable(view.getResources().getDrawable(R.drawable.clock));
			else
				imgStatus.setImageDrawable(view.getResources().getDrawable(R.drawable.hand_touch));
		}
	}
	
	/**
     * Sets the {@link android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener} which
     * will be called when the user performs a 'swipe-to-refresh' gesture.
     */
    public void setOnRefreshListener(android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener listener) {
        // Called from onViewCreated, after onCreateView has made the layout; an earlier call is
        // silently ignored.
        if (_RefreshLayout != null) {
        	_RefreshLayout.setOnRefreshListener(listener);
        }
    }

    /**
     * Call to initiate a refresh of the list fragment's content
     */
    private void initiateRefresh() {

		// Only flags the units; the spinner is switched off straight away rather than when new
		// values arrive.
		Casa.get().setAllTempRefresh();
		setRefreshing(false);
    }
	
    /**
     * Set the {@code android.support.v4.widget.SwipeRefreshLayout} to be refreshing, so the
     * indeterminate progress indicator appears.
     *
     * @param refreshing Whether or not the layout should be in a refreshing state.
     */
    public void setRefreshing(boolean refreshing) {
       
        // Requires onCreateView to have run, since _RefreshLayout is dereferenced without a check.
        _RefreshLayout.setRefreshing(refreshing);
    }
	
	 private static boolean canListViewScrollUp(ListView listView) {
	        boolean canScroll = false;
	        // A direction of -1 asks whether the list can scroll toward its top. The older path
	        // treats the list as scrolled when the first row is not at position 0 or is pushed
	        // above the top padding.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            // For ICS+ we can call canScrollVertically to determine this
	            canScroll = ViewCompat.canScrollVertically(listView, -1);
	        } else {
	            // Pre-ICS we need to manually check the first visible item and the child view's top
	            // value
	            canScroll = listView.getChildCount() > 0 &&
	                    (listView.getFirstVisiblePosition() > 0
	                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
	        }
	        return canScroll;
	    }
	 
	 /**
     * Custom SwipeRefreshLayout which forwards the canChildScrollUp() method call to the
     * AbsListView children. Needed because the default implementation doesn't know how to handle
     * AbsListView children.
     */
    private class ListFragmentSwipeRefreshLayout extends  SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            // While the list is hidden this returns false, so a pull always starts a refresh
            // instead of being taken as a scroll.
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }

	

}
