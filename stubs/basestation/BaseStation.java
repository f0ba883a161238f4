package basestation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the home base station, a device that is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that keeps the state which the app's commands change (goform/commtx) and answers the
 * app's reads (goform/dinfo) from that state, in the forms that Casa parses. Fields are two hex
 * digits each. Run it alone with: java stubs/basestation/BaseStation.java PORT [PAIRED,...]
 */
public class BaseStation implements HttpHandler {
    public String _strSerNo = "0123456789AB";
    /** Thermostat channels 1 to 12: paired, temperature code (half degrees), auto flag (0 auto). */
    public final boolean[] _bPaired = new boolean[13];
    public final int[] _iTempCode = new int[13];
    public final int[] _iAutoFlag = new int[13];
    /** 24 hour codes (1 to 4) per thermostat channel and day (0 = Sunday); null: none stored. */
    public final String[][] _strSchedule = new String[13][7];
    /** The thermostats' clocks run this many milliseconds ahead of the machine's time. */
    public volatile long _lClockOffset = 0;
    /** Switch channels; bit n of the status words. */
    public final boolean[] _bSwitchOn = new boolean[48];
    /** Every command received, in order. */
    public final List<String> _listCommands = new ArrayList<>();

    private final HttpServer _server;

    public BaseStation(int iPort, int... iPairedChannels) throws IOException {
        Arrays.fill(_iTempCode, 40);
        for (int iChannel : iPairedChannels) _bPaired[iChannel] = true;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
        _server.createContext("/", this);
        _server.start();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String strPath = exchange.getRequestURI().getPath();
        String strQuery = exchange.getRequestURI().getRawQuery();
        String strParam = strQuery == null ? "" : URLDecoder.decode(strQuery.split("&")[0], "UTF-8");
        String strBody = "";
        int iStatus = 200;
        if (strPath.equals("/goform/commtx")) command(strParam.substring(strParam.indexOf('=') + 1));
        else if (strPath.equals("/goform/dinfo")) strBody = info(strParam.substring(strParam.indexOf('=') + 1));
        else if (!strPath.equals("/txcomm.asp") && !strPath.equals("/getdinfo.asp")) iStatus = 404;
        byte[] bytes = ("<html><body>" + strBody + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(iStatus, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static int hex(String strField) {
        return Integer.parseInt(strField, 16);
    }

    /** Carries out a command such as ":27:01:04:01:01:28:03" (set channel 1 to code 0x28). */
    private void command(String strCommand) {
        _listCommands.add(strCommand);
        String[] f = strCommand.split(":");
        switch (f[1]) {
            case "27": // :27:ch:04:mode:01:code:range, mode 00 auto, 01 manual
                _iAutoFlag[hex(f[2])] = hex(f[4]);
                _iTempCode[hex(f[2])] = hex(f[6]);
                break;
            case "21": // :21:ch:04:11 pairs a thermostat
                _bPaired[hex(f[2])] = true;
                break;
            case "02": // :02:ch:type:11 on, 12 off
                _bSwitchOn[hex(f[2])] = f[4].equals("11");
                break;
            case "26": // :26:ch:04:day and 12 pairs of hour codes
                StringBuilder sb = new StringBuilder();
                for (int ii = 5; ii < 17; ii++) sb.append(f[ii]);
                _strSchedule[hex(f[2])][hex(f[4])] = sb.toString();
                break;
            case "04": // sets every thermostat's clock right
                _lClockOffset = 0;
                break;
            default: // :03 roller pairing, :28 and :29 read requests: kept in the command list only
        }
    }

    /** Answers a read such as ":29:01:04" (the reading of thermostat 1). */
    private String info(String strModelCode) {
        String[] f = strModelCode.split(":");
        StringBuilder sb = new StringBuilder("{" + f[1]);
        switch (f[1]) {
            case "30":
                return "30" + _strSerNo;
            case "21":
                for (int ii = 1; ii <= 12; ii++) sb.append(_bPaired[ii] ? ":11" : ":00");
                break;
            case "02":
                long lBits = 0;
                for (int ii = 0; ii < _bSwitchOn.length; ii++) if (_bSwitchOn[ii]) lBits |= 1L << ii;
                sb.append(":00:00");
                for (int ii = 5; ii >= 0; ii--) sb.append(String.format(":%02x", (lBits >> (ii * 8)) & 0xff));
                break;
            case "29": {
                int iChannel = hex(f[2]);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis() + _lClockOffset);
                sb.append(String.format(":%02x:04:%02x:%02x:%02x:00:%02x:00:%02x:00:00:00:00:00:00:00:00",
                        iChannel, c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE), _iTempCode[iChannel], _iAutoFlag[iChannel]));
                break;
            }
            case "28": {
                int iChannel = hex(f[2]);
                int iDay = hex(f[4]);
                String strCodes = _strSchedule[iChannel][iDay];
                if (strCodes == null) strCodes = "111111111111111111111111";
                sb.append(String.format(":%02x:04:%02x", iChannel, iDay));
                for (int ii = 0; ii < 24; ii += 2) sb.append(":").append(strCodes, ii, ii + 2);
                break;
            }
            default:
                return "";
        }
        return sb.append("}").toString();
    }

    public static void main(String[] args) throws IOException {
        int[] iPaired = args.length > 1 ? Arrays.stream(args[1].split(",")).mapToInt(Integer::parseInt).toArray() : new int[0];
        BaseStation station = new BaseStation(Integer.parseInt(args[0]), iPaired);
        System.out.println("Base station stand-in on 127.0.0.1:" + station.getPort());
    }
}
