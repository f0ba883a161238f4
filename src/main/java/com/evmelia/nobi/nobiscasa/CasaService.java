package com.evmelia.nobi.nobiscasa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CasaService extends Service
{
	private String Tag=this.getClass().getSimpleName(); 
	/**
	 * Set by Casa.manageSwitchSchedule: the switch channel that is due and its operation (0 off,
	 * otherwise on).
	 */
	public static final String EXTRA_CHANNEL = "SwitchChannel";
	public static final String EXTRA_OPERATION = "SwitchOperation";

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onCreate()
	{
		Log.v(Tag, "Service Create");
	}
	
	 public int onStartCommand(Intent intent, int iFlags, int iStartId) 
	 {
			 Casa casa = Casa.getC(true,getApplicationContext());
			 casa.addAppLog("Service onStartCommand:" + casa._iProzess);
			 
			 // A timed switch is flagged for sending like a button press; Casa's timer sends it.
			 if (intent != null && intent.hasExtra(EXTRA_CHANNEL)) {
				 for (CasaUnitSwitch unit : casa._listSwitchUnits)
					 if (unit.getChannelNum() == intent.getIntExtra(EXTRA_CHANNEL, 0)) {
						 unit._bNewValue = intent.getIntExtra(EXTRA_OPERATION, 0) != 0;
						 unit._bNeedSend = true;
						 unit._lScheduleTime = 0;
					 }
			 }
			 // Requests a refresh of all temperature units only when neither service mode nor auto
			 // refresh is on.
			 else if (!casa._bServiceMode && !casa._bAutoRefresh) casa.setAllTempRefresh();
			 
	        // Stops at once after each start.
	        stopSelf(); 
	        return START_STICKY;
	    }
	 
	

	 public void onDestroy() {
 
	        Log.v(Tag, "Service onDestroy");

	    }

}
