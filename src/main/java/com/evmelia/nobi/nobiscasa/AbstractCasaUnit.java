/*
 * Holds the name, channel number and volatile status flags that temperature and switch units
 * share, and gives the channel as text or as a colon-prefixed two-digit hex code. Subclasses
 * supply the value shown for the unit.
 */
package com.evmelia.nobi.nobiscasa;

public abstract class AbstractCasaUnit
{
	public int _iChannel=0;
	public String _strName="unknow";
	
	public volatile int _iNeedRefresh=3;
	public volatile boolean _bNeedSend=false;
	public volatile boolean _bChannelValid=false; 
	public volatile boolean _bNeedPair=false;
	
	protected Casa _casa;
	
	public AbstractCasaUnit(String strName, int iChannel,Casa casa)
	{
		_strName = strName;
		_iChannel = iChannel;
		_casa = casa;
	}
	
	public String getName()
	{
		return _strName;
	}
	
	public String getChannel()
	{
		return "" + _iChannel;
	}
	
	public int getChannelNum()
	{	return _iChannel;
	}
	
	public String getChannelNumCode()
	{
		// Formats the channel as lower-case hex padded to two digits, so channel 10 gives ":0a"
		// and channel 3 gives ":03".
		return String.format(":%02x",getChannelNum());
	}
	

	public abstract String getValue();

}
