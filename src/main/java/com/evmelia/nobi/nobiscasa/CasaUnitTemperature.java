/*
 * Holds one heating unit's target temperature code, its pending replacement, its mode flags and
 * the unit's own weekday clock. It also keeps seven daily schedule strings as loaded, plus edited
 * copies. Codes are half-degrees, so tcodeToSting and tcodeToColor turn them into display text and
 * colour. setNewTempValue parses a colon-split hex reply into these fields, clears the refresh
 * counter once the unit's clock is within tolerance, and asks Casa to redraw the list.
 */
package com.evmelia.nobi.nobiscasa;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.TimeZone;

public class CasaUnitTemperature extends AbstractCasaUnit
{
	public int _iTActCode = -1;
	public int _iTActCodeNew = -1;

	public int _iAutoFlag = 0;
	public int _iHoldFlag = 0;
	
	/**
	 * 42 is outside the valid range 0 to 6, so a unit that has not reported yet counts as having
	 * the wrong time and shows "ER".
	 */
	public int _iDay=42;
	public int _iHour=0;
	public int _iMinut=0;
	
	public volatile int _iLoadSchedule=0;
	public volatile int _iCommitSchedule=0;
	
	public String [] _strScheduleCodes	= new String[7];
	public String [] _strNewScheduleCodes	= new String[7];
	
	
	 
	public CasaUnitTemperature(String strName, int iChannel,Casa casa)
	{
		super(strName, iChannel,casa);
	}
	
	public String toString()
	{
		return getName();
	}
	

	public int getNewValue() {
		return _iTActCodeNew;
	}
	
	public static String getWeekDay(int iDay)
	{	switch (iDay)
		{
		// The numbering starts at 0 for Sunday, which matches the DAY_OF_WEEK minus one used in
		// hasCorrectTime.
		case 0: return "So";
		case 1: return "Mo";
		case 2: return "Di";
		case 3: return "Mi";
		case 4: return "Do";
		case 5: return "Fr";	
		case 6: return "Sa";
		}
		return "ER";
	}
	
	public String getValue() {
		return tcodeToSting(_iTActCode);
	}
	
	public static String tcodeToSting(int iTCode)
	{	String strRet;
	
		if (iTCode < 0) strRet = "??.?";
		else
			{
				// A code is twice the temperature: 41 gives "20.5", and 10 gives "5.0", padded to
				// " 5.0". Every result is at least four characters, which updateMainValue needs
				// for its substring split.
				strRet = ""+iTCode/2f;
				while (strRet.length() < 4) strRet = " " + strRet;
			}
		return strRet;
	}
	
	public void setTempSchedule(String strCode)
	{
		String [] st = strCode.split(":");
		int iDay =Integer.parseInt(st[3], 16);
		// The hex field at index 3 is the day and must be 0 to 6 to fit the seven-entry array. The
		// stored string is the code without colons and without its first eight characters.
		_strScheduleCodes[iDay] = strCode.replace(":","").substring(8);
	}
	
	public boolean hasSheduleLoadet()
	{
		for (int ii=0;ii <7;ii++)
		{	if (_strScheduleCodes[ii]==null) return false;
		}
		return true;
	}
	
	public void setNewScheduleValue(String strCode,int iTimeIndx,int iDay)
	{
		// The edited copy for a day starts from the loaded schedule, or from 24 "1" characters
		// when none is loaded.
		if (_strNewScheduleCodes[iDay] == null)
		{ if (_strScheduleCodes[iDay] != null)
			_strNewScheduleCodes[iDay] = _strScheduleCodes[iDay];
			else
			_strNewScheduleCodes[iDay] = "111111111111111111111111";
		}
		String sOrg = _strNewScheduleCodes[iDay];
		
		if (iTimeIndx==0)
			_strNewScheduleCodes[iDay] = strCode;
		else
			_strNewScheduleCodes[iDay] = sOrg.substring(0,iTimeIndx)+strCode;
		
		// Hour iTimeIndx is replaced, and the rest is appended only below hour 23. With a
		// one-character code the string stays 24 long: index 5 with "3" gives the first five
		// characters, then "3", then characters 6 to 23.
		if (iTimeIndx < 23) 
			_strNewScheduleCodes[iDay] += sOrg.substring(iTimeIndx+1);
	}

	
	public static String code2Temperature(String strCode)
	{
		if (strCode.equals("1"))  return "5,0°";
		else 
			if (strCode.equals("2")) return "16,0°";
			else
				if (strCode.equals("3")) return "20,0°";
				else
					if (strCode.equals("4")) return "22,0°";
		
		return "??.?°";
	}
	

	public void loadSchedule()
	{
			// The loaded schedules are cleared only when all seven days are present; a partly
			// loaded set is kept as it is.
			if (hasSheduleLoadet())
				for (int ii=0;ii<7;ii++) _strScheduleCodes[ii]=null;	
			// The counter is set to 3*7 = 21.
			_iLoadSchedule = 3*7;
	}
	
	
	public static int tcodeToColor(int iTCode,Resources r)
	{
		// These bounds match the preset buttons 44, 40, 32 and 10; any code below 10, such as -1
		// for unknown, gets the hint colour.
		if (iTCode >= 44) 			return r.getColor(R.color.color_kompf_1); 
		if (iTCode >= 40) 			return r.getColor(R.color.color_semi_1); 
		if (iTCode >= 32) 			return r.getColor(R.color.color_eco_1); 
		if (iTCode >= 10) 			return r.getColor(R.color.color_frost_1); 
		return r.getColor(R.color.hint_foreground_material_light);
	}
	
	/**
	 * The Calendar reading uses the default time zone and is converted to minutes since Sunday
	 * 00:00, the same scale as the unit's day, hour and minute.
	 */
	public boolean hasCorrectTime() {
		if (_iDay>6 || _iHour>23 || _iMinut>59) return false;
		Calendar c = Calendar.getInstance();   
		c.setTimeZone(TimeZone.getDefault());
		
		// minutes since start of week (Sunday 00:00)
		int iTimeNodeMinutes = ((c.get(Calendar.DAY_OF_WEEK)-1) * 24*60 
				+ c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		int iTimeUnitMinutes = _iDay * 24*60 + _iHour * 60 + _iMinut;
		int iDeltaMinutes = iTimeNodeMinutes-iTimeUnitMinutes;
		// A node time of Monday 08:05 (1925 minutes) against a unit time of Monday 08:00 (1920
		// minutes) differs by 5 and passes. A difference of exactly 10 minutes falls outside the
		// tolerance.
		int iTolerance = 10;  // Minuten
		if (iDeltaMinutes <= -iTolerance || iDeltaMinutes >=iTolerance)
		{
			// Sonderfall am Wochenende: Zeitpunkte nahe dem Wochenwechsel gelten als korrekt
			if  (iTimeNodeMinutes <= 8630 && iTimeUnitMinutes <= 8630)
				return false;
			return true;
		}
				
		return true;
	}
	
	public void setNewTempValue(String[] st)
	{
						// The fields are parsed from hex at indices 3, 4, 5, 7, 9 and 12, so st
						// must have at least 13 entries.
						_iDay = (int)Long.parseLong(st[3],16);
						_iHour = (int)Long.parseLong(st[4],16);
						_iMinut = (int)Long.parseLong(st[5],16);
						
						
						_iTActCode = (int)Long.parseLong(st[7],16);
						_iAutoFlag = (int)Long.parseLong(st[9],16);
						_iHoldFlag = (int)Long.parseLong(st[12],16);
						// The refresh counter is cleared only when the unit's clock is plausible,
						// so the hourglass icon stays until a reply with a correct time arrives.
						if (hasCorrectTime()) this._iNeedRefresh=0;
						if (!_casa._bServiceMode)  _casa.updateTempList();
	}
	

	
}
