/*
 * Keeps one shared controller that polls a home-automation base station over HTTP and mirrors the
 * state of its thermostat and switch units. The constructor loads settings and unit lists from
 * SharedPreferences and starts a 3-second fixed-rate Timer whose ticks run this object's run
 * method. While no request is in flight, each tick lets checkAndRunNextJob start at most one job,
 * in this order: serial number, channel info, time sync, switch send or pair, thermostat pair,
 * send or read, schedule commit or load, else switch status. Each job hands a URL array, whose
 * first element names the job, to an AsyncTask; onPostExecute passes the tag-stripped last
 * response to prozessDownLoadResult and then clears the busy flag so the next tick may start
 * another job. Settings can also be exported to and imported from an XML file.
 */
package com.evmelia.nobi.nobiscasa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The instance itself is the TimerTask that timerStart schedules, so the polling loop and all
 * shared state live in this one object.
 */
public class Casa  extends  TimerTask{
    /**
     * Starts as the placeholder serial; while it still equals that value, checkAndRunNextJob
     * fetches the serial before doing anything else.
     */
    public volatile String _strSerNo= DEFAULT_StrSERNO;
    /**
     * Host and port of the base station on the home network; getCasaHttpAdress uses it when the
     * current WiFi is in _listLocalWiFis, and _strIPRemote otherwise.
     */
    public volatile String _strIPLocal="CASA_PREMIUM:80";
    public volatile String _strIPRemote="xxxxxx.selfhost.eu:80";
    /**
     * Written by getCasaHttpAdress on every request and read by setConnectStatus to show "Local"
     * or "Mobil".
     */
    public volatile boolean _bUseLocalIP=true;
    /**
     * Tick counter: one tick per 3 s, so 20 ticks make a minute. run resets it after one interval,
     * and startService seeds it so the progress bar matches the alarm schedule.
     */
    public  volatile int _iProzess =0; //ein Prozess = 3 Sec
    /**
     * Set by setAllTempRefresh at each interval; run writes one history line when idle and then
     * clears it.
     */
    public volatile boolean _bNeedHistLog=true;
    public volatile boolean _bLogHistory=true;
    public volatile boolean _bLogApp =true;
    public volatile boolean _bSummerMode=false;
    /**
     * While this is above zero, each job call spends one turn reading switch status and decrements
     * it; a switch send sets it to 3 and a parsed status reply sets it back to 0.
     */
    public volatile int _iNeedRefrehSwitch=3;   //Wird jeder 3 Prozess sePrüfen
    /**
     * Refresh intervals in minutes. Multiplying by 20 gives ticks, e.g. 15 min gives 300 ticks,
     * and by 60000 gives the alarm period in ms.
     */
    public static int[] _iInterVallDefs={1,2,3,5,10,15,20,30,60}; //in min -> * 20 für timer
    /**
     * Must stay in 0..8 to index _iInterVallDefs; the default 5 selects 15 minutes.
     */
    public int _iNumIntervall=5; //Index in _iInterVallDefs
    /**
     * True when the instance was created for the background service: run then posts no UI updates
     * and ends the process once no job is left.
     */
    public volatile boolean _bServiceMode=false;
    /**
     * Set when a thermostat reports a wrong time; the next job call sends one sync command and
     * clears it.
     */
    public volatile boolean _bNeedSyncTime=false;
    /**
     * Counts time syncs in a row; reset to 0 whenever a thermostat reports the correct time, and
     * the notification goes out when it reaches exactly 10.
     */
    public volatile int _iUnitTimeErrors=0;
    /**
     * Set by startDownload and cleared in onPostExecute; run starts no job while it is set, so
     * only one request chain runs at a time.
     */
    private volatile boolean _bDownLoadInProzess =false;
    /**
     * Outcome of the last HTTP read: 0 when the reason phrase is "OK", 1 on an exception, 2 on any
     * other phrase; setConnectStatus renders it.
     */
    private volatile int _iConnectError=-1; //-1= kein Vers.
    private static String DEFAULT_StrSERNO="AUTO";
    private static String DEFAULT_StrIPLocal="192.168.2.118:80";
    private String Tag=getClass().getSimpleName();

    public ArrayList<CasaUnitTemperature> _listTemperatureUnits =new ArrayList<>();
    public ArrayList<CasaUnitSwitch> _listSwitchUnits =new ArrayList<>();
    public ArrayList<String> _listLocalWiFis =new ArrayList<>();
    public volatile boolean _bAutoRefresh=false; //Auto immer beim start
    public volatile boolean _bStartService=false; //Soll starten
    /**
     * Channel info split on ":" into 13 entries, where entry n (1..12) belongs to thermostat
     * channel n and "11" marks a paired channel. It stays null until downloaded, is reset to null
     * after a pairing so it is fetched again, and is not fetched in summer mode.
     */
    public String[] _strTempCannelInfos; //wenn Sommer dann null!!!!!
    private Context _context;
    //Für den Startup in der MainActivity
    public TextView _txtStatus;
    /**
     * UI references set by the activity; they may be null, and the code here checks _bar,
     * _txtStatus and the adapters before use.
     */
    public ProgressBar _bar;
    public ArrayAdapter<CasaUnitTemperature> _adapterTempUnits;
    public ArrayAdapter<CasaUnitSwitch> _adapterSwitchUnits;
    public SharedPreferences _settings;
    public ScheduleFragment _fragmentSchedule;
    public String _strHistLogFile;
    public String _strAppLogFile;
    private Timer _timer;

    /**
     * Field delimiter of the unit strings that the constructor parses and saveTempChannelSettings
     * and saveSwitchChannelSettings write.
     */
    public static String SEPERATOR ="#::#";
    /**
     * Single instance created and returned by getC.
     */
    private static Casa _casa=null;

    /**
     * Reads all scalar preferences and then rebuilds the unit lists from string sets. A string set
     * keeps no order, so the entries are sorted as text first and then split on SEPERATOR. For
     * example, "0#::#Kitchen#::#3#::#" splits into three fields, since split drops the trailing
     * empty field, and becomes a thermostat named Kitchen on channel 3. Entries with too few
     * fields are skipped. When a set is empty or missing, one default unit is added so the lists
     * are never empty after construction.
     */
    private Casa(boolean bServiceMode,Context context) {
        _bServiceMode=bServiceMode;
        _context=context;
        _settings = PreferenceManager.getDefaultSharedPreferences(context);

        _strSerNo = _settings.getString("CasaSerNo",DEFAULT_StrSERNO);
        _strIPLocal = _settings.getString("CasaIP", DEFAULT_StrIPLocal);
        _strIPRemote = _settings.getString("CasaIPRemote", _strIPRemote);
        _bAutoRefresh = _settings.getBoolean("AutoRefresh", false);
        _iNumIntervall = _settings.getInt("RefreshIntervallNum", 5);
        _bStartService = _settings.getBoolean("ServiceStart", false);
        _bLogHistory = _settings.getBoolean("LogHistory", false);
        _bLogApp = _settings.getBoolean("LogError", false);
        _bSummerMode = _settings.getBoolean("SummerMode", false);
        _strHistLogFile = _settings.getString("LogHistoryFile", Environment.getExternalStorageDirectory().getPath() + "/casahistlog.txt");
        _strAppLogFile = _settings.getString("LogAppFile", Environment.getExternalStorageDirectory().getPath() + "/casaapplog.txt");
        //Fertig mit den Defaults
        Set<String> ss=_settings.getStringSet("LocalWifiS",null);
        if (ss!=null && ss.size()>0)
            _listLocalWiFis =new ArrayList<>(ss);
        //Liest Liste von Strings aus den Caches
        // Index+SEPERATOR+Name+SEPERATOR+Kanal+SEPERATOR
        ss=_settings.getStringSet("TemperaturUnits",null);
        if (ss==null || ss.size()==0) {
            _listTemperatureUnits.add(new CasaUnitTemperature("Arbeitszimmer",1, this));
         }else{
            ArrayList<String> list=new ArrayList<>(ss);
            Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
            for (int ii=0;ii<list.size();ii++) {
                String[] vals=list.get(ii).split(SEPERATOR);
                if(vals.length>=3)
                    _listTemperatureUnits.add(new CasaUnitTemperature(vals[1],Integer.parseInt(vals[2]),this));
            }
        }
        //.. darauf folgen die Switches..
        ss=_settings.getStringSet("SwitchUnits",null);
        if (ss==null || ss.size()==0) {
            _listSwitchUnits.add(new  CasaUnitSwitch("Test2",1,this, CasaUnitSwitch.SWITCHTYPE.SOCKET,1));
        }else{
            ArrayList<String> list=new ArrayList<>(ss);
            Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
            for (int ii=0;ii<list.size();ii++) {
                String[] vals=list.get(ii).split(SEPERATOR);
                int iIcon=1;
                // A fifth field holds the image number, e.g. "1#::#Hall#::#5#::#SOCKET#::#2#::#"
                // gives image 2; with only four fields the image defaults to 1, and field 3 must
                // name a SWITCHTYPE constant for valueOf.
                if(vals.length>4)iIcon=Integer.parseInt(vals[4]);
                if(vals.length>=4)
                    _listSwitchUnits.add(new CasaUnitSwitch(vals[1],Integer.parseInt(vals[2]),this,CasaUnitSwitch.SWITCHTYPE.valueOf(vals[3]), iIcon));
            }
        }

        // First tick comes 5 s from now, then one every 3 s. A TimerTask can be scheduled only
        // once, so this must not run again on the same instance.
        timerStart();
    }

    /**
     * Creates the instance on the first call, keeping that call's mode and context. Later calls
     * never rebuild it and can only switch service mode off, so a UI caller turns an instance
     * started by the service into UI mode, but not the reverse.
     */
    public static Casa getC(boolean bServiceMode,Context context){
        if(_casa==null)_casa=new Casa(bServiceMode, context);
        else{
            if(!bServiceMode)_casa._bServiceMode=false;
        }
        return  _casa;
    }

    /**
     * Returns null until getC has run once.
     */
    public static Casa get(){
        return  _casa;
    }

    public static Casa getC(Context context ){
        return  getC(false,context);
    }

    /**
     * Builds the choices for a thermostat channel picker: the unit's own channel first, tagged
     * "(current)", then every channel 1..12 that no unit uses, tagged paired or unpaired from
     * _strTempCannelInfos. The size is 13 minus the unit count, one less for a new unit. For
     * example, with 3 units while editing channel 4 the array has 10 entries, "4(current)" plus 9
     * free channels; for a new unit (channel 0) it has 9. A positive iCurrChannel is expected to
     * belong to a listed unit.
     */
    public String[] getFreeTemparatureUnitsAsString(int iCurrChannel){
        int iNumFreeChannels=13-_listTemperatureUnits.size();
        if(iCurrChannel<=0)iNumFreeChannels--;
        String[] strRet=new String[iNumFreeChannels];
        int iPos=0;
        if(iCurrChannel>0)strRet[iPos++]=String.valueOf(iCurrChannel)+"(current)";
        for (int ii=1;ii<=12;ii++){
            boolean bAdd=true;
            for (int jj=0;jj<_listTemperatureUnits.size();jj++){
                if(_listTemperatureUnits.get(jj).getChannelNum()==ii){
                    bAdd=false;
                    break;
                }
            }
            if(bAdd){
                if(_strTempCannelInfos!=null && _strTempCannelInfos[ii].equals("11")){
                    strRet[iPos++] = String.valueOf(ii)+"(paired)";
                }else {
                    strRet[iPos++] = String.valueOf(ii)+"(unpaired)";
                }

            }
        }
        return strRet;
    }

    /**
     * Same scheme for switches over channels 1..32 without pairing tags; for example, 2 units and
     * a new switch give 33-2-1 = 30 free entries.
     */
    public String[] getFreeSwitchUnitsAsString(int iCurrChannel){
        int iNumFreeChannels=33-_listSwitchUnits.size();
        if(iCurrChannel<=0)iNumFreeChannels--;  //nur wenn Neu dann ein min kleiner
        String[] strRet=new String[iNumFreeChannels];
        int iPos=0;
        if(iCurrChannel>0)strRet[iPos++]=String.valueOf(iCurrChannel)+"(current)";
        for (int ii=1;ii<=32;ii++){
            boolean bAdd=true;
            for (int jj=0;jj<_listSwitchUnits.size();jj++){
                if(_listSwitchUnits.get(jj).getChannelNum()==ii){
                    bAdd=false;
                    break;
                }
            }
            if(bAdd)strRet[iPos++]=""+ii;
        }
        return strRet;
    }

    public CasaUnitTemperature getTemperaureUnit(int iPos){
           return _listTemperatureUnits.get(iPos);
    }

    public CasaUnitSwitch getSwitchUnit(int iPos){
        return _listSwitchUnits.get(iPos);
    }


    /**
     * Cancels the repeating service alarm. The PendingIntent matches the one from startService
     * because both use the same service component and request code 0.
     */
    public static void stopService(Activity activity){
        //Hiermit wird der Timer gestopt
        Intent casaSServiceIntent=new Intent(activity,CasaService.class);
        PendingIntent casaSServicePendingIntent = PendingIntent.getService(activity, 0, casaSServiceIntent, 0);
        AlarmManager am=(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(casaSServicePendingIntent);
    }

    //Hiermit wird der Service im gewählten Intervall gestartet.
    //Die Startzeit wird auf das Intervall der aktuellen Stunde ausgerichtet
    public void startService(Activity activity){
        // Any earlier repeating alarm is cancelled first, so only one schedule exists.
        Casa.stopService(activity);
        Intent casaSServiceIntent=new Intent(activity,CasaService.class);
        PendingIntent casaSServicePendingIntent = PendingIntent.getService(activity, 0, casaSServiceIntent, 0);
        // Alarm period in ms, e.g. index 5 gives 15*60000 = 900000.
        long interval=_iInterVallDefs[_iNumIntervall]*1000*60;

        //Wann ist der naechste Timer ... Start
        int iActMinute=Calendar.getInstance().get(Calendar.MINUTE);
        //Zu welchem Intervall gehoert dieser.
        while ((iActMinute-_iInterVallDefs[_iNumIntervall])>0){
            iActMinute-=_iInterVallDefs[_iNumIntervall];
        }
        // The loop above reduces the current minute to its offset inside the interval. For a
        // 15-minute interval at minute 37: 37, 22, 7, so _iProzess becomes 140 ticks. At exactly
        // minute 30 it stops at 15 because the test is strictly greater than zero, so the delay
        // below is zero.
        _iProzess=iActMinute*20;
        //Die min bis zum naechsten starten
        long lMinToStart=(1000*60*(_iInterVallDefs[_iNumIntervall]-iActMinute));
        // Continuing the example, (15-7) minutes gives 480000 ms, so the first alarm lands near
        // minute 45, the next interval boundary.
        long firstStart=System.currentTimeMillis()+lMinToStart;
        AlarmManager am=(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, and inexact repeating lets the system shift delivery, so
        // the start times are only approximate.
        am.setInexactRepeating(AlarmManager.RTC, firstStart, interval, casaSServicePendingIntent);
    }

    //Setzt für jeden Schalter mit fälliger Schaltzeit einen einmaligen Alarm, der den Service mit
    //Kanal und Operation startet
    public void manageSwitchSchedule(Activity activity){
        AlarmManager am=(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        for(int ii=0;ii<_listSwitchUnits.size();ii++){
            CasaUnitSwitch unit=_listSwitchUnits.get(ii);
            // Only units with a positive time are scheduled. The time is absolute wall-clock ms,
            // and RTC_WAKEUP wakes the device. Setting an alarm again for the same channel
            // replaces its earlier one, and FLAG_UPDATE_CURRENT refreshes the extras.
            if(unit._lScheduleTime>0){
                Intent casaSServiceIntent=new Intent(activity,CasaService.class);
                casaSServiceIntent.putExtra(CasaService.EXTRA_CHANNEL,unit.getChannelNum());
                casaSServiceIntent.putExtra(CasaService.EXTRA_OPERATION,unit._iScheduleOP);
                // The channel (1 to 32) is the request code, so each unit keeps its own alarm and
                // none replaces the repeating service alarm, which uses 0.
                PendingIntent casaSServicePendingIntent = PendingIntent.getService(activity, unit.getChannelNum(), casaSServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, unit._lScheduleTime, casaSServicePendingIntent);
            }
        }
    }

    public void setBarMax(){
        // The bar maximum equals the ticks per interval, e.g. 300 for 15 minutes, which is the
        // point where run resets _iProzess.
        if(_bar != null)_bar.setMax(_iInterVallDefs[_iNumIntervall]*20);
    }

  //speichert die Werte in die Settings
    public void saveSettings(){
        // Writes the scalar settings, serial number and WiFi list, but not the unit lists, which
        // have their own save methods, and not SummerMode; commit writes synchronously.
        SharedPreferences.Editor editor = _settings.edit();
        editor.putString("CasaSerNo", _strSerNo);
        editor.putString("CasaIP", _strIPLocal);
        editor.putString("CasaIPRemote", _strIPRemote);
        editor.putBoolean("AutoRefresh", _bAutoRefresh);
        editor.putInt("RefreshIntervallNum", _iNumIntervall);
        editor.putBoolean("ServiceStart",_bStartService);
        editor.putStringSet("LocalWifiS",new HashSet<String>(_listLocalWiFis));
        editor.putBoolean("LogHistory",_bLogHistory);
        editor.putBoolean("LogError",_bLogApp);
        editor.putString("LogHistoryFile",_strHistLogFile);
        editor.putString("LogAppFile",_strAppLogFile);
        editor.commit();
    }


    /**
     * Writes an XML export: a casa root whose attributes hold the connection and log settings, one
     * localwifi element per WiFi name, one unit element per thermostat and switch, and one tempcfg
     * element with day children for each stored temperature configuration. The serial number is
     * not exported.
     */
    public void saveSettingFile(String strFile ) throws IOException {
        File ff =new File(strFile);
        FileOutputStream fos=new FileOutputStream(ff);
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(fos, "UTF-8");
        serializer.startDocument(null, true);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag(null, "casa");
        serializer.attribute("","ip", _strIPLocal);
        serializer.attribute("","ipremote", _strIPRemote);
        serializer.attribute("","AutoRefresh",""+_bAutoRefresh);
        serializer.attribute("","RefreshIntervallNum",""+_iNumIntervall);
        serializer.attribute("","ServiceStart",""+_bStartService);
        serializer.attribute("","LogHistory",""+_bLogHistory);
        serializer.attribute("","LogError",""+_bLogApp);
        serializer.attribute("","LogHistoryFile",_strHistLogFile);
        serializer.attribute("","LogAppFile",_strAppLogFile);
        for(int ii=0;ii<_listLocalWiFis.size();ii++){
            serializer.startTag(null, "localwifi");
            serializer.attribute("","name",_listLocalWiFis.get(ii));
            serializer.endTag(null,"localwifi");
        }

        for(int ii=0;ii<_listTemperatureUnits.size();ii++) {
            CasaUnitTemperature u = _listTemperatureUnits.get(ii);
            serializer.startTag(null,"unit");
            serializer.attribute("","type","thermo");
            serializer.attribute("","cannel",u.getChannel());
            serializer.attribute("","name",u.getName());
            serializer.endTag(null,"unit");
        }
        //Setzt die Units der Rolläden und Schalter
        for(int ii=0;ii<_listSwitchUnits.size();ii++) {
            CasaUnitSwitch u = _listSwitchUnits.get(ii);
            serializer.startTag(null,"unit");
            // Only ROLLO is written as "rollo"; every other switch type is written as "switch",
            // which loadSettingFile reads back as SOCKET.
            if(u._typeSwitch== CasaUnitSwitch.SWITCHTYPE.ROLLO)
                serializer.attribute("", "type", "rollo");
            else serializer.attribute("", "type", "switch");
            serializer.attribute("","cannel",u.getChannel());
            serializer.attribute("","name",u.getName());
            serializer.attribute("","numimg",""+u._iNumImg);
            serializer.endTag(null,"unit");
        }
        // Configuration names come from the "TemperaturConfigs" set, and each name has its own
        // "TemperaturConfig_<name>" set, which must exist because it is iterated without a null
        // check.
        Set<String> setCfg=_settings.getStringSet("TemperaturConfigs",null);
        if(setCfg!=null){
            Iterator<String> iter = setCfg.iterator();
            while(iter.hasNext()) {
                String strCfg= iter.next();
                serializer.startTag(null,"tempcfg");
                serializer.attribute("","name",strCfg);
                Set<String> set=_settings.getStringSet("TemperaturConfig_"+strCfg, null);
                Iterator<String> iter2 = set.iterator();
                while(iter2.hasNext()) {
                    serializer.startTag(null, "day");
                    serializer.text(iter2.next());
                    serializer.endTag(null, "day");
                }
                serializer.endTag(null,"tempcfg");
            }
        }

        serializer.endDocument();
        serializer.flush();
        fos.close();
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so both empty and absent
     * values fall back to strDef.
     */
    private String getAttr(Element el,String strAttr,String strDef){
        String strVal=el.getAttribute(strAttr);
        if(strVal==null || strVal.length()<=0) strVal=strDef;
        return  strVal;
    }

    /**
     * Only the exact text "true" yields true; any other non-empty value, such as "True" or "1",
     * yields false.
     */
    private boolean getAttrBool(Element el,String strAttr,boolean bDef){
        String strVal=el.getAttribute(strAttr);
        if(strVal==null || strVal.length()<=0) return  bDef;
        return strVal.equals("true");
    }

    /**
     * A non-numeric value throws NumberFormatException; only an empty or missing value falls back
     * to iDef.
     */
    private int getAttrInt(Element el,String strAttr,int iDef){
        String strVal=el.getAttribute(strAttr);
        if(strVal==null || strVal.length()<=0) return  iDef;
        return   Integer.parseInt(strVal);
    }

    /**
     * Imports a file written by saveSettingFile. Root attributes overwrite the settings, keeping
     * the current value where an attribute is missing, while the WiFi and unit lists are replaced
     * entirely. tempcfg elements are not read back. Nothing is written to preferences here, so a
     * caller must save afterwards to keep the result. Finally channel validity is recomputed and
     * both adapters are refreshed.
     */
    public void loadSettingFile(String strFile) throws IOException, ParserConfigurationException, SAXException {
        File ff = new File(strFile);
        FileInputStream fis=new FileInputStream(ff);
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
        // The file's byte count is enough room for its characters. Reads go on until the end, and
        // only the characters read are used.
        char[] inputBuffer = new char[fis.available()];
        // The read loop continues until read returns no more characters, so a short read does not
        // truncate the text.
        int iLen = 0, iRead;
        while ((iRead = isr.read(inputBuffer, iLen, inputBuffer.length - iLen)) > 0) iLen += iRead;
        String data = new String(inputBuffer, 0, iLen);
        isr.close();
        fis.close();
        // The text is re-encoded as UTF-8 bytes so the DocumentBuilder gets an InputStream to
        // parse.
        InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting any DOCTYPE means the file cannot declare entities for the parser to
            // expand.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            //Parser kennt das Feature nicht, dann wenigstens keine Entities expandieren
            dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document dom = db.parse(is);
        dom.getDocumentElement().normalize();
        // Uses the first casa element; if the file has none, elCasa is null and the next line
        // throws NullPointerException.
        Element elCasa=(Element)dom.getElementsByTagName("casa").item(0);
        _strIPLocal=getAttr(elCasa,"ip", _strIPLocal);
        _strIPRemote=getAttr(elCasa,"ipremote", _strIPRemote);
        _bAutoRefresh=getAttrBool(elCasa,"AutoRefresh",_bAutoRefresh);
        _iNumIntervall=getAttrInt(elCasa,"RefreshIntervallNum",_iNumIntervall);
        _bStartService=getAttrBool(elCasa,"ServiceStart",_bStartService);
        _bLogHistory=getAttrBool(elCasa,"LogHistory",_bLogHistory);
        _bLogApp=getAttrBool(elCasa,"LogError",_bLogApp);
        _strHistLogFile=getAttr(elCasa,"LogHistoryFile", _strHistLogFile);
        _strAppLogFile=getAttr(elCasa,"LogAppFile", _strAppLogFile);
        NodeList items=dom.getElementsByTagName("localwifi");
        // Cleared before refilling, so an export without localwifi elements leaves the list empty,
        // and isLocalWifi then adopts the next WiFi it sees.
        _listLocalWiFis.clear();
        for(int ii=0;ii<items.getLength();ii++) {
            Element item=(Element)items.item(ii);
            _listLocalWiFis.add(item.getAttribute("name"));
        }

        items=dom.getElementsByTagName("unit");
        _listTemperatureUnits.clear();
        _listSwitchUnits.clear();
        for(int ii=0;ii<items.getLength();ii++) {
            Element item=(Element)items.item(ii);
            String strType=item.getAttribute("type");
            // Unknown type values are ignored. Rollo and switch units need a numeric numimg
            // attribute; without one, parseInt gets an empty string and throws.
            if(strType.equals("thermo"))
            _listTemperatureUnits.add(new CasaUnitTemperature(item.getAttribute("name"),Integer.parseInt(item.getAttribute("cannel")),this));
            if(strType.equals("rollo"))
                _listSwitchUnits.add(new CasaUnitSwitch(item.getAttribute("name"),Integer.parseInt(item.getAttribute("cannel")),this, CasaUnitSwitch.SWITCHTYPE.ROLLO,Integer.parseInt(item.getAttribute("numimg"))));
            if(strType.equals("switch"))
                _listSwitchUnits.add(new CasaUnitSwitch(item.getAttribute("name"),Integer.parseInt(item.getAttribute("cannel")),this, CasaUnitSwitch.SWITCHTYPE.SOCKET,Integer.parseInt(item.getAttribute("numimg"))));
        }
        checkTempChannelsValid();
        updateSwitchList();
        updateTempList();
    }


    /**
     * Only the stored preference changes; _bSummerMode itself is read from preferences in the
     * constructor.
     */
    public void setSummerMode(boolean bOn) {
       SharedPreferences.Editor editor = _settings.edit();
       editor.putBoolean("SummerMode", bOn);
       editor.commit();
    }

    /**
     * Stores the list as a string set, so duplicates collapse into one entry and the order is
     * lost.
     */
    public void saveSetting(String strPref,ArrayList<String> list){
        SharedPreferences.Editor editor = _settings.edit();
        editor.putStringSet(strPref,new HashSet<String>(list));
        editor.commit();
    }

    //Speichert die die Datas in den Preferences
    public void saveTempChannelSettings(){
        // An empty list removes the key, since putting a null set removes it, and the constructor
        // then creates its default unit.
        SharedPreferences.Editor editor = _settings.edit();
        if(_listTemperatureUnits.size()==0)editor.putStringSet("TemperaturUnits",null);
        else{
            ArrayList<String> strValues=new ArrayList<>();
            for(int ii=0;ii<_listTemperatureUnits.size();ii++){
                CasaUnitTemperature u=_listTemperatureUnits.get(ii);
                // The leading list index keeps equal entries distinct in the set and gives the
                // constructor a key to sort by.
                strValues.add(ii+SEPERATOR+ u.getName() +SEPERATOR + u.getChannelNum()+SEPERATOR);
            }
            editor.putStringSet("TemperaturUnits",new HashSet<String>(strValues));
        }
        editor.commit();
    }

    public void saveSwitchChannelSettings(){
        SharedPreferences.Editor editor = _settings.edit();
        if(_listSwitchUnits.size()==0)editor.putStringSet("SwitchUnits",null);
        else{
            ArrayList<String> strValues=new ArrayList<>();
            for(int ii=0;ii<_listSwitchUnits.size();ii++){
                CasaUnitSwitch u=_listSwitchUnits.get(ii);
                // Field 3 is read back with SWITCHTYPE.valueOf and field 4 as the image number, in
                // the format the constructor parses.
                strValues.add(ii+SEPERATOR+ u.getName() +SEPERATOR + u.getChannelNum()+SEPERATOR+u.getSwitchType()+SEPERATOR+u._iNumImg +SEPERATOR);
            }
            editor.putStringSet("SwitchUnits",new HashSet<String>(strValues));
        }
        editor.commit();
    }



    public void timerStart(){
        _timer=new Timer();
        _timer.scheduleAtFixedRate(this,5000,3000);
    }

    public void timerStop(){
        if(_timer!=null){
        }
    }

    public void updateTempList(){
        // Adapters must be notified on the main thread, while this runs on the timer thread or in
        // a task callback, so the call is posted to the main looper.
        Handler refresh = new Handler(Looper.getMainLooper());
        if(_adapterTempUnits !=null)refresh.post(new Runnable() {
            @Override
            public void run() {
                _adapterTempUnits.notifyDataSetChanged();
            }
        });
    }

    public void updateSwitchList(){
        Handler refresh = new Handler(Looper.getMainLooper());
        if(_adapterSwitchUnits !=null)refresh.post(new Runnable() {
            @Override
            public void run() {
                _adapterSwitchUnits.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only names starting with "WiFi:" can be local. When no local WiFi is known yet, the first
     * one seen is adopted and saved, so the network in use at first start counts as home.
     */
    public boolean isLocalWifi(String strNetInfo) {
        boolean bLocal = false;
        if (strNetInfo.startsWith("WiFi:")) {
            if (_listLocalWiFis.isEmpty()) {
                // substring(5) removes the "WiFi:" prefix that getCurrNetwork adds.
                _listLocalWiFis.add(strNetInfo.substring(5));
                saveSettings();
                bLocal = true;
            } else bLocal = _listLocalWiFis.contains(strNetInfo.substring(5));
        }
        return bLocal;
    }

    /**
     * Returns "no Network", "WiFi:" followed by the SSID, or the type name of any other active
     * network; getCasaHttpAdress relies on the exact "no Network" text.
     */
    public String getCurrNetwork() {
        String strNetInfo = "no Network";
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                String strSSID = "unknow";
                WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null)
                    strSSID = wifiInfo.getSSID();
                strNetInfo = "WiFi:" + strSSID;
            } else strNetInfo = ni.getTypeName();
        }
        return strNetInfo;
    }


    /**
     * Every message goes to logcat, and to the app log file only when file logging is on.
     */
    public void addAppLog(String strMsg){
        if(_bLogApp)addLog(_strAppLogFile,strMsg);
        Log.d(Tag,strMsg);
    }

    /**
     * Writes one line holding every thermostat's current value, separated by spaces.
     */
    public void addHistLog() {
        if (_bLogHistory) {
            String strMsg="";
            for(int ii=0;ii< _listTemperatureUnits.size();ii++)
                strMsg+= _listTemperatureUnits.get(ii).getValue()+" ";
            addLog(_strHistLogFile,strMsg);
        }
    }

    /**
     * Appends one timestamped line per call. If writing the history file fails, the message goes
     * to the app log instead; if the app log itself fails, only logcat is used, so the fallback
     * never calls itself again.
     */
    public void addLog(String strLogFile,String strMsg) {
        try {
            FileWriter filewriter = new FileWriter(strLogFile,true);
            BufferedWriter out = new BufferedWriter(filewriter);
            String now = DateFormat.getDateTimeInstance().format(new Date());
            out.write(now+" "+strMsg);
            out.write("\n");
            out.close();
            filewriter.close();
        } catch (Exception e) {
            if(!strLogFile.equals(_strAppLogFile))addAppLog(strMsg);
            else Log.d(Tag, "failed to save file"+e.toString());
        }
    }

    /**
     * Gives each thermostat three reads; checkAndRunNextJob uses one per job call and also
     * schedules the next history line.
     */
    public void setAllTempRefresh(){
        _bNeedHistLog=true;
        for(int ii=0;ii< _listTemperatureUnits.size();ii++)
            _listTemperatureUnits.get(ii)._iNeedRefresh=3;
        updateTempList();
    }

    /**
     * Uses a fixed notification id, so a repeated alert replaces the earlier one; tapping it opens
     * MainActivity.
     */
    private void  sendTimeErrNotifi(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context)
                .setSmallIcon(R.drawable.thermometer)
                .setContentTitle("Thermostate melden falsche Zeit.")
                .setContentText("Rebooten Sie Bitte Ihre Casa-Basisistation");
        // Creates an Intent for the Activity
        int NOTIFICATION_ID=14242;
        Intent notificationIntent =new Intent(_context,MainActivity.class);
        //Erzeugt einen PendingIntent
        PendingIntent contentIntent = PendingIntent.getActivity(_context,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        //Setzt den Content  In
        builder.setContentIntent(contentIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =(NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Thrown by getCasaHttpAdress when no network is active; run catches it, logs it and shows "No
     * Network".
     */
    public class NoNetworkException extends Exception {       }

    /**
     * Chooses the next job by fixed priority and starts at most one request per call. It returns
     * true when a job was taken and false when nothing is due, which lets run write history and,
     * in service mode, end the process. Network loss shows up as NoNetworkException from the send
     * and download methods.
     */
    private boolean checkAndRunNextJob() throws NoNetworkException {
        //Hier wird die Serien nummer holen
        //Bei einem Fehler kommt ein Exception
        if(_strSerNo.equals(DEFAULT_StrSERNO)){
            // Nothing else runs until the serial is known, because every command URL includes it.
            downLoadSerNo();
            return true;
        }
        //Validierug der Kanaele
        if(_strTempCannelInfos==null && !_bSummerMode ){
           // Thermostat jobs depend on channel validity, so channel info is fetched before them
           // unless summer mode is on.
           downLoadTempChannelInfo();
            return true;
        }
        //Hier wird geprüft ob eine geänderte Zeit nur dann gilt der Code für geänderte Werte nicht
        if(_bNeedSyncTime) {
            sendSyncTime();
            _iUnitTimeErrors++;
            //Muss beim 10-ten mal eine Notifikation senden
            if(_iUnitTimeErrors==10)sendTimeErrNotifi();
            // The notification is sent only when the counter equals exactly 10, so it appears once
            // per run of errors until a correct time resets the counter.
            _bNeedSyncTime=false;
            return  true;
        }
        //Solange der Zähler nicht abgelaufen ist, wird der Schalterstatus geladen
        if(_iNeedRefrehSwitch<=0){
            //Ver wenden für die Schalter
            for(int ii=0;ii<_listSwitchUnits.size();ii++){
                // Pending switch commands go first, one per call; after a send _iNeedRefrehSwitch
                // becomes 3, so the next calls read switch status.
                CasaUnitSwitch unit=_listSwitchUnits.get(ii);
                if(unit._bNeedSend){
                    unit._bNeedSend=false;
                    sendSwitchValue(unit);
                    _iNeedRefrehSwitch=3;
                    return true;
                }
                // A pairing is sent once and the mode is cleared right away, so it is not
                // repeated.
                if(unit._pairMode != CasaUnitSwitch.ROLLO_PAIRMODE.NONE){
                    //dann das Pairing senden
                    sendSwitchPair(unit);
                    unit._pairMode= CasaUnitSwitch.ROLLO_PAIRMODE.NONE;
                    return true;
                }
            }
            // In summer mode all thermostat work below is skipped.
            if(_bSummerMode)return false;
            for(int ii=0;ii< _listTemperatureUnits.size();ii++){
                CasaUnitTemperature unit= _listTemperatureUnits.get(ii);
                // Pairing takes precedence and drops any pending value send for that unit.
                if(unit._bNeedPair) {
                    unit._bNeedSend=false;
                    sendPairTemperature(unit);
                    unit._bNeedPair=false;
                    return true;
                }
                // Sends and reads happen only on channels that the channel info marks as paired.
                if(unit._bChannelValid) {
                    if (unit._bNeedSend) {
                        unit._bNeedSend = false;
                        sendTemperature(unit);
                        // After a value is sent, three reads are queued so the display picks up
                        // the new state.
                        unit._iNeedRefresh = 3;
                        return true;
                    }
                    if (unit._iNeedRefresh > 0) {
                        unit._iNeedRefresh--;
                        downLoadTemperature(unit.getChannelNum());
                        return true;
                    }
                }
            }



            // Schedules are handled only after no thermostat has a send or read pending.
            for(int ii=0;ii< _listTemperatureUnits.size();ii++){
                if(_listTemperatureUnits.get(ii)._bChannelValid) {
                    CasaUnitTemperature unit = _listTemperatureUnits.get(ii);
                    //Prüft ob eine Gesamtschedule upgeladen werden soll
                    if (unit._iCommitSchedule > 0) {
                        //Wenn ja dann den Tag suchen und raddo senden
                        for (int jj = 0; jj < 7; jj++)
                            if (unit._strNewScheduleCodes[jj] != null) {
                                // Clearing the stored day makes the load pass below fetch it again
                                // after the commit.
                                unit._strScheduleCodes[jj] = null; //Nullen damit der Tag wieder neu geladen wird
                                // The unit gets a budget of 21 load attempts for the reload.
                                unit._iLoadSchedule = 21;
                                unit._iCommitSchedule--;
                                // The schedule view is refreshed on the main thread before the
                                // commit is sent.
                                Handler refresh2 = new Handler(Looper.getMainLooper());
                                refresh2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _fragmentSchedule.updateScheduleValues();
                                    }
                                });
                                downLoadNewTemSchedule(unit, jj);
                                // Cleared only after the call, because downLoadNewTemSchedule
                                // reads this day's new codes.
                                unit._strNewScheduleCodes[jj] = null;
                                return true;
                            }
                        // Reached when no day has new codes left, so the commit count is dropped.
                        unit._iCommitSchedule = 0;
                    }
                    //Prüft ob ein Tag geladen werden muss
                    if (unit._iLoadSchedule > 0) {
                        // Loads the first day that has no codes yet; each attempt spends budget,
                        // so a day whose reply never parses cannot be requested forever.
                        for (int jj = 0; jj < 7; jj++)
                            if (unit._strScheduleCodes[jj] == null) {
                                downLoadTemSchedule(unit.getChannelNum(), jj);
                                unit._iLoadSchedule--;
                                return true;
                            }
                        //wenn hier  hin gelangt dann braucht der Tag nicht geladen werden
                        unit._iLoadSchedule = 0;
                    }
                }
            }
            // Nothing is due.
            return  false;
        }
        // Reached while the counter is positive: one switch-status read per call until it runs out
        // or a status reply sets it to 0.
        _iNeedRefrehSwitch--;
        downLoadSwitchStatus();
        return  true;
    }





    /**
     * Runs on the timer thread every 3 s. The counter advances only when auto refresh or the
     * service is enabled, and the bar is updated only in UI mode. The counter resets after one
     * interval and queues fresh thermostat reads; then, if no request is in flight, one job is
     * started. When nothing is due, a history line is written, and in service mode the process is
     * ended.
     */
    @Override
    public void run(){
        //20 Prozesse = 1 Min
        if(_bAutoRefresh || _bStartService)//wenn nix gehen soll wird nichts gemacht
            _iProzess++;
        if(!_bServiceMode) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    if (_bar != null)
                        _bar.setProgress(_iProzess);
                }
            });
        }
        //Nach jedem Intervall muessen alle Temeraturen neu geladen werden
        if(_iProzess >_iInterVallDefs[_iNumIntervall]*20) {
            _iProzess =0;
            setAllTempRefresh();
        }
        if(!_bDownLoadInProzess) {
            try {
                // A job was started, so history and the service shutdown wait for a later tick.
                if(checkAndRunNextJob())return;
            } catch (NoNetworkException ex) {
                // Without a network the tick ends here, so no history line is written and the
                // service process is not ended.
                addAppLog("ERROR run:"+ex.toString());

                if(!_bServiceMode) {
                    Handler refresh2 = new Handler(Looper.getMainLooper());
                    refresh2.post(new Runnable() {
                        @Override
                        public void run() {
                            if(_txtStatus != null) {
                                _txtStatus.setTextColor(_context.getResources().getColor(android.R.color.holo_red_dark));
                                _txtStatus.setText("No Network");
                            }
                        }
                    });
                }
                return;
            }
            // In service mode a history line is written on every idle tick, which comes just
            // before the process is ended below.
            if (_bNeedHistLog  || _bServiceMode) {
                addHistLog();
                _bNeedHistLog=false;
            }
            // Ending the process stops the timer as well; the next service alarm starts a new
            // process.
            if (_bServiceMode){
                    addAppLog("Sevice Nothing todo: Stop Timer");
                //Sending Kill Signal to prozess
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Parameters are the job name followed by the URLs to fetch in order; the result array has the
     * same shape, with the name kept in slot 0.
     */
    private class DownloadWebPageTask  extends AsyncTask<String, Void, String[]>  {
        /**
         * Joins the response lines without newlines. Success depends only on the reason phrase
         * being "OK"; any other phrase gives "WRONG" and an exception gives "ERROR", and neither
         * passes the length checks in prozessDownLoadResult. Connect timeout is 7 s and read
         * timeout 5 s.
         */
        private String readUrl(String strUrl) {
            String response ="";
            try {
                // defaultHttpClient
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(strUrl);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                InputStream is = httpResponse.getEntity().getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String strRead;
                while ((strRead = br.readLine()) != null) {
                    response+=strRead;
                }
                StatusLine status= httpResponse.getStatusLine();
                String strOK= status.getReasonPhrase();
                if( strOK.equals("OK"))_iConnectError=0;
                else {
                    _iConnectError=2;
                    response="WRONG";
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
                addAppLog("ERROR readUrl:"+e.toString());
                _iConnectError=1;
                response="ERROR";
            }
            // The connection status is redrawn on the main thread after each URL, but only in UI
            // mode.
            if(!_bServiceMode) {
                Handler refresh2 = new Handler(Looper.getMainLooper());
                refresh2.post(new Runnable() {
                    @Override
                    public void run() {
                        Casa.get().setConnectStatus();
                    }
                });
            }
            return response;
        }

        @Override
        protected String[] doInBackground(String... urls) {
            // Slot 0 is copied unchanged so onPostExecute knows which job the responses belong to.
            String response[]=new String[urls.length];
            response[0]=urls[0];  //ersten ist der String für die jobid
            try {
                //Scheint sonst zu schnell fuer die Casa-Basisstation zu sein
                for (int ii = 1; ii < urls.length; ii++) {
                    // A 2 s wait comes before the third element, which in five-element arrays is
                    // the reply read that follows a command. For example, a GetTemperature array
                    // fetches txcomm.asp and the command, waits, then fetches getdinfo.asp and
                    // dinfo. Three-element arrays never wait here.
                    if(ii==3)
                    Thread.sleep(2000);
                    response[ii] = readUrl(urls[ii]);
                    Thread.sleep(100);
                }
                // After a pairing command this task waits 10 s, off the main thread and before
                // _bDownLoadInProzess is cleared, so no new job starts in that time.
                if(urls[0].equals("SendPairTemperature"))
                    Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return response;

        }
        /**
         * Runs on the main thread and uses only the last response, with html, body and h2 tags
         * removed and the text trimmed. For example, "<html><body><h2>{...}</h2></body></html>"
         * becomes "{...}". The busy flag is cleared only after the result is processed, so no job
         * overlaps.
         */
        @Override
        protected void onPostExecute(String result[]) {
            String resHTML=result[result.length-1];
            if(resHTML!=null)
                resHTML = resHTML.replace("<body>", "").replace("</body>", "")
                        .replace("<html>", "").replace("</html>", "")
                        .replace("<h2>", "").replace("</h2>","").trim();
            else resHTML="NORESULT";
            prozessDownLoadResult(result[0], resHTML);
            _bDownLoadInProzess =false;
        }
    }

    public void checkTempChannelsValid(){
        for(int ii=0;ii< _listTemperatureUnits.size();ii++){
           int iCannel= _listTemperatureUnits.get(ii).getChannelNum();
            // A unit counts as valid only for channels 1..12 whose info entry is "11"; with no
            // channel info every unit is invalid.
            if(iCannel>0 && iCannel<13 && _strTempCannelInfos!=null && _strTempCannelInfos[iCannel].equals("11"))
                _listTemperatureUnits.get(ii)._bChannelValid=true;
            else
                _listTemperatureUnits.get(ii)._bChannelValid=false;
        }
    }

    /**
     * Dispatches a reply by job name, and each branch checks the reply length first. Replies from
     * plain commands such as SwitchValue, SendTemperature, SendSyncTime or
     * CommitTemperatureSchedule match no branch and are only logged.
     */
    public void prozessDownLoadResult(String strCall,String strRes){
        this.addAppLog("prozessDownLoadResult "+strCall+" "+strRes);
        //Hier wird die Serien nummer prozessiert
        if(strCall.equals("GetSerNo") && strRes.length()==14){
            // A serial reply must be exactly 14 characters; the first two are dropped, leaving 12.
            _strSerNo=(strRes.substring(2));
            addAppLog("GetSerNo="+_strSerNo);
            saveSettings();
            return;
        }

        // The reply is not examined. Clearing the channel info makes checkAndRunNextJob fetch it
        // again, which shows whether the pairing took.
        if(strCall.equals("SendPairTemperature")){
            //Prüft das ob Paring gerade abgeschlossen wird
            _strTempCannelInfos = null;
            updateTempList();
            return;
        }

        if(strCall.equals("GetTempCannelInfo")){
            //strRes=::00:00:00:00:00:00:00:00:00:00:00:00:00::11:00::12: ->21
            strRes=strRes.replace("{","").replace("}","");
            // Braces are removed first; the split must give exactly 13 parts, one per channel plus
            // entry 0, or the reply is ignored.
            String [] strCodes=strRes.split(":");
            if(strCodes.length==13){
                _strTempCannelInfos=strCodes;
                checkTempChannelsValid();
                updateTempList();
            }
            return;
        }

        // Only 55-character replies are parsed.
        if(strCall.equals("GetTemperature")  && strRes.length()==55){
            //strRes={:23:00:08:90:00:00:00:00:00:00:00:00:00}
            // GetTemperature,{:23:23:04:01:00:17:0a:09:15:00:00:00:00:04:41:85}
            //10.5 19.5 ->  C8 C-Code -3600=10.5

            strRes=strRes.replace("{","");
            String [] strCodes=strRes.split(":");
            // Field 1 is parsed as hex, so "0a" gives channel 10; a reply for a channel with no
            // unit is ignored.
            int iChanelMetast=(int)Long.parseLong(strCodes[1],16);  //Das ist der Zu einer bestimmten Ladestation gehörende Kanal
            CasaUnitTemperature unit=getTempUnit(iChanelMetast);
            if(unit !=null){
                unit.setNewTempValue(strCodes);
                // A wrong clock queues a time sync; a correct one resets the error count.
                if(!unit.hasCorrectTime())_bNeedSyncTime=true;
                else _iUnitTimeErrors=0;  //Der Wert wird erst wieder auf Null gesetzt
            }
            return;
        }

        // Only 49-character replies are parsed.
        if(strCall.equals("GetTempSchedule")  && strRes.length()==49){
            //Gettemperatureschedule,{:22:23:23:32:32:43:43:35:35:43:43:00:00:77:77:88:88:77:77:32:32:99:99:99:99:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:32}

            strRes=strRes.replace("{","");
            String [] strCodes=strRes.split(":");
            int iChanelMetast=(int)Long.parseLong(strCodes[1],16);  //Das ist der Zu einer bestimmten Ladestation gehörende Kanal
            CasaUnitTemperature unit=getTempUnit(iChanelMetast);
            if(unit !=null){
                // The whole reply without braces goes to the unit.
                unit.setTempSchedule(strRes.replace("{","").replace("}",""));
                // The schedule view is refreshed only in UI mode and only when it shows this unit.
                if(!_bServiceMode  && _fragmentSchedule!=null && unit==_fragmentSchedule._actUnit) {
                    Handler refresh2 = new Handler(Looper.getMainLooper());
                    refresh2.post(new Runnable() {
                        @Override
                        public void run() {
                            _fragmentSchedule.updateScheduleValues();
                        }
                    });
                }
            }
            return;
        }

        if(strCall.equals("GetSwitchStatus")){
            // With braces and colons removed, the reply must be exactly 18 hex digits.
            strRes=strRes.replace("{","").replace("}","").replace(":","");
            if(strRes.length()==18){
                //strRes=::23::24::25::26::00::00
                //GetSwitchStatus=DD4FFDD4FF0000 == 1101 1101 0100 1111 1111 1101 1101 0100 1111 1111 (Binär)
                // .. und ab   0000 0000 0000 0000 Next 16 Unit
                //05,06,07,08,09,0a,0b,0c,0d,0e,0f,10,11,12,13,14,15,16,17,18,19,1a,1b,1c,1d,1e,20
                //                             x  x  x  x  x  x  x  x  x  x  x  x  x  x  x
                //                             x  x  x  x  x  x  x  x  x  x  x  x  x  x  x
                String strHex=strRes.substring(8,17);
                addAppLog("GetSwitchStatus="+strHex);
                // Three 16-bit words are read from digits 6-9, 10-13 and 14-17 and padded into one
                // 48-digit binary string.
                int iCode1=Integer.parseInt(strRes.substring(6,10), 16);
                int iCode2=Integer.parseInt(strRes.substring(10,14), 16);
                int iCode3=Integer.parseInt(strRes.substring(14,18), 16);
                String strBin=String.format("%16s", Integer.toBinaryString(iCode1)).replace(" ", "0");
                strBin+=String.format("%16s", Integer.toBinaryString(iCode2)).replace(" ", "0");
                strBin+=String.format("%16s", Integer.toBinaryString(iCode3)).replace(" ", "0");
                addAppLog("GetSwitchStatus="+strBin);
                for(int ii=0;ii<_listSwitchUnits.size();ii++){
                    CasaUnitSwitch unit=_listSwitchUnits.get(ii);
                    boolean bNewValue=false;
                    // The bit for channel n sits at index 47-n, i.e. bit n counted from the right
                    // end. For example, channel 1 reads index 46, the second-lowest bit of the
                    // third word.
                    int iPos=strBin.length()-unit.getChannelNum()-1;
                    if(strBin.length()>iPos){
                        if(strBin.substring(iPos,iPos+1).equals("1"))
                            bNewValue=true;
                    }
                    unit._bValue=bNewValue;
                    // Set to 0 after the reply is parsed, so the next job call goes back to other
                    // work.
                    _iNeedRefrehSwitch=0; //Sicherheitshalsber fals es länger dauern sollte
                    updateSwitchList();
                }
            }
            return;
        }
    }

    /**
     * Shows "Connect Local" or "Connect Mobil". _iConnectError 1 gives red "ERROR:", 2 gives light
     * red "WRONG:", and any other value gives black plain text. Must run on the main thread.
     */
    public void setConnectStatus(){
        if(_txtStatus != null) {
            String strMsg="Connect ";
            if(get()._bUseLocalIP)strMsg+="Local ";
            else strMsg+="Mobil ";
            _txtStatus.setText(strMsg);
            if(_iConnectError==-1){
                _txtStatus.setTextColor(_context.getResources().getColor(android.R.color.holo_blue_light));
                _txtStatus.setText("Test connection");
            }
            if(_iConnectError==1){
                _txtStatus.setTextColor(_context.getResources().getColor(android.R.color.holo_red_dark));
                _txtStatus.setText("ERROR: "+strMsg);
            }else
            if (_iConnectError==2){
                _txtStatus.setTextColor(_context.getResources().getColor(android.R.color.holo_red_light));
                _txtStatus.setText("WRONG: "+strMsg);
            }
            else {
                _txtStatus.setTextColor(_context.getResources().getColor(android.R.color.black));
                _txtStatus.setText(strMsg);
            }
        }
    }

    /**
     * Returns the first unit on that channel, or null if none.
     */
    public CasaUnitTemperature getTempUnit(int iChannel){
        for(int ii=0;ii< _listTemperatureUnits.size();ii++)
            if(_listTemperatureUnits.get(ii).getChannelNum()==iChannel)
                return  _listTemperatureUnits.get(ii);
        return  null;
    }

    /**
     * Maps a temperature code to a range digit: 44 and up gives "4", 40-43 "3", 32-39 "2",
     * anything lower "1".
     */
    public static String tempCodeToRange(int iTempCode){
        String strRet="1";
        //1-8--> -3600 (3,6)
        if(iTempCode>=44)strRet="4";
        else if(iTempCode>=40)strRet="3";
        else if(iTempCode>=32)strRet="2";
        return strRet;
    }

    public static String tempCodeToHex(int iTempCode){
        String strCode2= ":0"+tempCodeToRange(iTempCode);
        // Code as two lowercase hex digits followed by its range, e.g. 41 gives ":29:03".
        return ":"+String.format("%02x",iTempCode)+strCode2;
    }


    private void sendSyncTime() throws NoNetworkException {
        sendTxCommand("SendSyncTime",":04");
    }

    public void sendSwitchValue(CasaUnitSwitch unit) throws NoNetworkException {
        // Command 02 followed by the channel, type and new-value codes from the unit.
        sendTxCommand("SwitchValue",":02"+ unit.getChannelNumCode() + unit.getTypeCode() + unit.getNewValueCode());
    }

    /**
     * UP sends ":11" and DOWN sends ":12"; any other mode sends nothing.
     */
    public void sendSwitchPair(CasaUnitSwitch unit) throws NoNetworkException {
       if(unit._pairMode== CasaUnitSwitch.ROLLO_PAIRMODE.UP)
           sendTxCommand("SwitchPair",":03"+ unit.getChannelNumCode() + unit.getTypeCode() + ":11");
        if( unit._pairMode== CasaUnitSwitch.ROLLO_PAIRMODE.DOWN)
            sendTxCommand("SwitchPair",":03"+ unit.getChannelNumCode() + unit.getTypeCode() + ":12");
    }

    //Pairing
    public void sendPairTemperature(CasaUnitTemperature unit) throws NoNetworkException {
        // The job name SendPairTemperature makes the task wait 10 s and then clears the channel
        // info so it is fetched again.
        sendTxCommand("SendPairTemperature",":21"+unit.getChannelNumCode()+":04:11");
    }

    public void sendTemperature(CasaUnitTemperature unit) throws NoNetworkException {
        String strCommand=":04:00:01:20:02";
        // A negative new value sends the fixed command above; otherwise the code is appended, e.g.
        // 41 gives ":04:01:01:29:03".
        if(unit.getNewValue()>=0)strCommand=":04:01:01"+tempCodeToHex(unit.getNewValue());
        sendTxCommand("SendTemperature",":27"+unit.getChannelNumCode()+strCommand);
    }

    public void downLoadTemperature(int iChannel) throws NoNetworkException {
        // Channel as two lowercase hex digits, e.g. 10 gives ":0a".
        String strChannel=String.format(":%02x",iChannel);
        String strHttp=getCasaHttpAdress();
        // Two steps: command 29 is sent through commtx, then the reply is read through dinfo with
        // the same code.
        String []strURLS={"GetTemperature",strHttp+"txcomm.asp",strHttp+"goform/commtx?command=:29"+strChannel+":04&serialn="+_strSerNo,
                strHttp+"getdinfo.asp",strHttp+"goform/dinfo?modelcode=:29"+strChannel+":04"};
        startDownload(strURLS);
    }

    //:26:05:04:02:08:88:02:08:32:32:02:08:32:32:02:08:32:32:02:08:77:77:02:08:77:77:02:09:77:77
    public void downLoadNewTemSchedule(CasaUnitTemperature unit, int iTag) throws NoNetworkException {
        // The day is two decimal digits, e.g. 3 gives ":03". The new code string for that day
        // needs at least 24 characters, which are split into 12 two-character fields.
        String strChannel=String.format(":%02x",unit.getChannelNum());
        String strTag=String.format(":%02d",iTag);
        String strCodes="";
        for(int ii=0;ii<12;ii++){
            strCodes+=":"+unit._strNewScheduleCodes[iTag].substring(ii*2,(ii*2)+2);
        }
        // Sent as a command only; the day is fetched again later through the load budget set in
        // checkAndRunNextJob.
        sendTxCommand("CommitTemperatureSchedule",":26"+strChannel+":04"+strTag+strCodes);
    }


    public void downLoadTemSchedule(int iChannel, int iTag) throws NoNetworkException {
        String strChannel=String.format(":%02x",iChannel);
        String strTag=String.format(":%02d",iTag);
        String strHttp=getCasaHttpAdress();
        // Same two-step pattern as downLoadTemperature, with command 28 plus the day.
        String []strURLS={"GetTempSchedule",strHttp+"txcomm.asp",strHttp+"goform/commtx?command=:28"+strChannel+":04"+strTag+"&serialn="+_strSerNo,
                strHttp+"getdinfo.asp",strHttp+"goform/dinfo?modelcode=:28"+strChannel+":04"+strTag};
        startDownload(strURLS);
    }



    public void downLoadSwitchStatus() throws NoNetworkException {
        // Reads model code 02, which prozessDownLoadResult decodes as the on/off bits of all
        // switch channels.
        downloadDInfo("GetSwitchStatus",":02");
    }

    public void downLoadSerNo() throws NoNetworkException {
        downloadDInfo("GetSerNo",":30");
    }

    public void downLoadTempChannelInfo() throws NoNetworkException {
        downloadDInfo("GetTempCannelInfo", ":21");
    }

    /**
     * Throws NoNetworkException when nothing is connected. Otherwise it picks the local or remote
     * base URL and records the choice for the status text; via isLocalWifi, the first WiFi seen
     * may be saved as local.
     */
    public String getCasaHttpAdress() throws NoNetworkException {
        String strNetInfo = getCurrNetwork();
        if(strNetInfo.equals("no Network"))throw  new NoNetworkException();
        if (isLocalWifi(strNetInfo)) {
            _bUseLocalIP=true;
            return "http://"+_strIPLocal+"/";
        }
        else {
            _bUseLocalIP=false;
            return "http://"+_strIPRemote+"/";
        }
    }

    public void sendTxCommand(String strCall,String strCommand) throws NoNetworkException {
        this.addAppLog("sendTxCommand "+strCall+"="+strCommand);
        String []strURLS=new String[3];
        String strHttp=getCasaHttpAdress();
        strURLS[0]=strCall;
        strURLS[1]=strHttp+"txcomm.asp";
        // The serial number goes with every command; no reply is read, because the array has only
        // one URL pair.
        strURLS[2]=strHttp+"goform/commtx?command=" + strCommand + "&serialn=" + _strSerNo;
        startDownload(strURLS);
    }


    public void downloadDInfo(String strCall,String strModelCode) throws NoNetworkException {
        this.addAppLog("downloadDInfo "+strCall+"="+strModelCode);
        String []strURLS=new String[3];
        String strHttp=getCasaHttpAdress();
        strURLS[0]=strCall;
        strURLS[1]=strHttp+"getdinfo.asp";
        // Read requests send only the model code, without the serial.
        strURLS[2]=strHttp+"goform/dinfo?modelcode=" + strModelCode;
        startDownload(strURLS);
    }


    private void startDownload(String[] strURLS){
        try {
            //wichtig erste element ist eine ID
            _bDownLoadInProzess =true;
            // The busy flag is set before execute, so a tick arriving before the task finishes
            // starts no second job.
            DownloadWebPageTask downloadWebPageTask = new DownloadWebPageTask();
            downloadWebPageTask.execute(strURLS);
        } catch (Exception e) {
            e.printStackTrace();
            this.addAppLog("ERROR startDownload:"+e.toString());
            // If the task cannot be started, the flag is cleared so polling continues on the next
            // tick.
            _bDownLoadInProzess =false;
        }
    }

}
