/*
 * Describes one switching unit, a roller shutter, lamp or socket, with its current on/off state,
 * the state requested for sending, and an optional timed switch. It turns these into German
 * display labels, into short colon-prefixed code strings for the unit type and the requested
 * state, and into a status icon. The icon is chosen from a fixed set of on/off image pairs by an
 * icon number stored per unit.
 */
package com.evmelia.nobi.nobiscasa;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class CasaUnitSwitch extends AbstractCasaUnit
{
	public static enum SWITCHTYPE {ROLLO,LAMP,SOCKET} 
	public static  enum ROLLO_PAIRMODE {NONE,UP,DOWN,DELETE};
	/**
	 * Equals the number of explicit icon cases, 0 to 14, in getStatusDrawable.
	 */
	public static  int NUM_STATUS_DRAWABLE=15; 
	
	public SWITCHTYPE _typeSwitch=SWITCHTYPE.SOCKET;
	
	public boolean _bValue = false;
	/**
	 * The requested state. getNewValueCode reads it, and CasaService sets it together with
	 * _bNeedSend for timed switching, while _bValue holds the state shown as current.
	 */
	public boolean _bNewValue = false;
	
	public ROLLO_PAIRMODE _pairMode = ROLLO_PAIRMODE.NONE;

	/**
	 * Timed switching: the operation (0 off, otherwise on) and the time in milliseconds when it is
	 * due; 0 means nothing is pending.
	 */
	public int _iScheduleOP = 0;
	public long _lScheduleTime = 0;
	
	/**
	 * Icon number passed to getStatusDrawable; the default -1 falls through to the generic switch
	 * image.
	 */
	public int _iNumImg=-1;
	
	public CasaUnitSwitch(String strName, int iChannel, Casa casa,SWITCHTYPE type,int iIcon)
	{
		super(strName, iChannel, casa);
		_typeSwitch = type;
		_iNumImg = iIcon;
	}
 
	
	public Drawable getStatusDrawable(Resources res)
	{
		return getStatusDrawable(_iNumImg,_bValue,res);
		
	}
	
	/**
	 * Each number from 0 to 14 picks a pair of on and off images, chosen by bOnOff. Any other
	 * number, negative ones included, gets the same pair as case 1.
	 */
	public static Drawable getStatusDrawable(int iNum,boolean bOnOff,Resources res)
	{	Drawable drawableRet = null;
		switch (iNum)
		{
		case 0:
			if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.sun_48);
    		else
				drawableRet = res.getDrawable(R.drawable.moon_half_48);
		    	 break;
		case 1:
			if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.switch2_on_48);
    		else
				drawableRet = res.getDrawable(R.drawable.switch2_off_48);
		    	 break;	
	     case 2:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.lightbulb_on_48);
    		else
				drawableRet = res.getDrawable(R.drawable.lightbulb_off_48);
		    	 break;	
	     case 3:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.weather_son_48);
    		else
				drawableRet = res.getDrawable(R.drawable.weather_soff_48);
		    	 break;	
	     case 4:	
	    	 // Number 4 uses direction arrows instead of on/off images: on shows up, off shows
	    	 // down.
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.arrow_up_double2_48);
    		else
				drawableRet = res.getDrawable(R.drawable.arrow_down_double2_48);
		    	 break;	
		    	 
	     case 5:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.audiovolumemedium_48);
    		else
				drawableRet = res.getDrawable(R.drawable.audiovolumemuted_48);
		    	 break;	
	     case 6:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.object_unlocked_48);
    		else
				drawableRet = res.getDrawable(R.drawable.object_locked_48);
		    	 break;	
		    	 
	     case 7:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.object_unlocked_2_48);
    		else
				drawableRet = res.getDrawable(R.drawable.object_locked_2_48);
		    	 break;	
		    	 
	     case 8:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.switch_on_48);
    		else
				drawableRet = res.getDrawable(R.drawable.switch_off_48);
		    	 break;	
		    	 
	     case 9:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.monitor_48);
    		else
				drawableRet = res.getDrawable(R.drawable.monitor_sleep_48);
		    	 break;	
		    	 
	     case 10:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.irkickflash_48);
    		else
				drawableRet = res.getDrawable(R.drawable.irkick_48);
		    	 break;	
		    	 
	     case 11:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.lantern_on_48);
    		else
				drawableRet = res.getDrawable(R.drawable.lantern_48);
		    	 break;	
		    	 
	     case 12:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.door2_open_48);
    		else
				drawableRet = res.getDrawable(R.drawable.door2_48);
		    	 break;	
		    	 
	     case 13:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.door_open_48);
    		else
				drawableRet = res.getDrawable(R.drawable.door_48);
		    	 break;	
		    	 
	     case 14:	
	    	 if (bOnOff)
				drawableRet = res.getDrawable(R.drawable.coffee_bean_48);
    		else
				drawableRet = res.getDrawable(R.drawable.coffee_bean_off_48);
		    	 break;	
	     // Repeats case 1, so an out-of-range icon number still gives a valid image instead of
	     // null.
	     default:
	    	 if (bOnOff)
					drawableRet = res.getDrawable(R.drawable.switch2_on_48);
	    		else
					drawableRet = res.getDrawable(R.drawable.switch2_off_48);
	    	 
		}
		
		return drawableRet;
	}
	
	public String getValue()
	{	
     	// Reads the current state, not the requested one. A roller shutter gives "Auf" or "Zu" and
     	// any other type "Ein" or "Aus".
     	if (_bValue)
     		return getOnValue(); 
     	else 
     		return getOffValue();
                
	}
	
	public String  toString()
	{
		return getName();
	}
	
	public String getOnValue()
     {	if (_typeSwitch == SWITCHTYPE.ROLLO)
     		return "Auf";
     	return "Ein";
     }
     
     public String getOffValue()
     {
     	if (_typeSwitch == SWITCHTYPE.ROLLO)
     		return "Zu";
     	return "Aus";
     }
	
	public String  getTypeCode() 
	{
		// Only the roller-shutter type has its own code; lamp and socket both give ":00".
		if (_typeSwitch == SWITCHTYPE.ROLLO)
			return ":08";
		return ":00";
	}
	
	public String  getNewValueCode()
	{
		// The code follows the requested state: ":11" for on and ":12" for off.
		if (_bNewValue) return ":11";
			return ":12";
	}


	public SWITCHTYPE getSwitchType() {
		return _typeSwitch;
	}


}
