package com.evmelia.nobi.nobiscasa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CasaService extends Service
{
	private String Tag=this.getClass().getSimpleName(); 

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
			 
			 // Requests a refresh of all temperature units only when neither service mode nor auto
			 // refresh is on.
			 if (!casa._bServiceMode && !casa._bAutoRefresh) casa.setAllTempRefresh();
			 
	        // Stops at once after each start.
	        stopSelf(); 
	        return START_STICKY;
	    }
	 
	

	 public void onDestroy() {
 
	        Log.v(Tag, "Service onDestroy");

	    }

}
