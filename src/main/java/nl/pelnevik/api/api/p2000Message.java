/*
 * Decodes the fixed header of one message from a byte array into numeric codes, a sortable long
 * key and a Dutch date text. Text, city, units, coordinates and capcodes are set afterwards
 * through setters. The code getters check each value against a lookup table in appSettings and
 * return 0, with a report, when it falls outside the table.
 */
package nl.pelnevik.api.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import nl.pelnevik.simpel.appSettings;

public class p2000Message {

    private static final String[] DAGEN = {
            "Zondag","Maandag","Dinsdag","Woensdag","Donderdag","Vrijdag","Zaterdag",
    };

    private static final String[] MAANDEN = {
            "Januari","Februari","Maart","April","Mei","Juni","Juli","Augustus",
            "September","Oktober","November","December",
    };

    /**
     * Formats only the time of day. Day and month names come from the arrays above, so they stay
     * Dutch whatever the default locale is.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    // coordinates
    private double LAT;
    private double LON;

    private int DII; // DisCi
    private int REI; // Regio
    private int PLI; // Prio
    private int GLI; // Dan
    private int CLI; // Capra      name
    private int OLI; // Org
    private int GBI; // Centura

    private String STR; // text
    private String UNT; // eenh
    private String HNT; // black title

    private String CTY; // city

    private Long SPI; // key

    private String FDT; // time

    private ArrayList<capcode> capcodes = new ArrayList<capcode>();

    public void setCapcode(capcode _capcode)
    {
        capcodes.add(_capcode);
    }

    public ArrayList<capcode> getCapcode() {
        return capcodes;
    }

    /**
     * Reads the first 13 bytes, each stored as its value minus 32, so byte 33 gives 1. A shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public p2000Message(byte[] nrByteArray)
    {
        // Store date.
        int yy = nrByteArray[0]-32;
        int mm = nrByteArray[1]-32;
        int dd = nrByteArray[2]-32;
        int hh = nrByteArray[3]-32;
        int mi = nrByteArray[4]-32;
        int ss = nrByteArray[5]-32;

        DII = nrByteArray[6]-32;
        REI = nrByteArray[7]-32;
        PLI = nrByteArray[8]-32;
        GLI = nrByteArray[9]-32;
        CLI = nrByteArray[10]-32;
        OLI = nrByteArray[11]-32;
        GBI = nrByteArray[12]-32;

        // Packs the fields into decimal digit pairs, from the right: REI, DII, seconds, minutes,
        // hours, day, month, year. Example: REI 5, DII 3 and 7 seconds end in ...070305. Keys
        // therefore order by time first.
        SPI = (long) REI;
        SPI += DII*100L;
        SPI += ss*10000L;
        SPI += mi*1000000L;
        SPI += hh*100000000L;
        SPI += dd*10000000000L;
        SPI += mm*1000000000000L;
        SPI += yy*100000000000000L;

        // yy counts years from 2000, and mm is made zero-based to match Calendar.
        Calendar c = new GregorianCalendar(yy+2000,mm-1,dd,hh,mi,ss);
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 puts Zondag at index 0.
        String dag = DAGEN[c.get(Calendar.DAY_OF_WEEK)-1];
        String maand = MAANDEN[c.get(Calendar.MONTH)];
        FDT = dag + " " + c.get(Calendar.DAY_OF_MONTH) +
                " " + maand + " om " + sdf.format(c.getTime());

        // The discipline is changed after the key is built, so SPI keeps the received code while
        // getDII and the report parameters see the new one.
        if (REI==27)
        {
            // reporteer als AMBU
            DII = 4;
        }

        if (REI==28)
        {
            // reporteer als PROV
            DII = 5;
        }
    }

    /**
     * Every code getter uses this pattern. An index inside its table is returned as is; otherwise
     * 0 is returned and the message is reported, on every such call.
     */
    public int getREI()
    {
        int retval;
        if(appSettings.lists.regios.length > (REI))
        {
            retval = REI;
        }
        else
        {
            retval = 0;
            Reporter.reportP2000(this);
        }
        return retval;
    }

    public int getDII()
    {
        int retval;
        if(appSettings.lists.discis.length > (DII))
        {
            retval = DII;
        }
        else
        {
            retval = 0;
            Reporter.reportP2000(this);
        }
        return retval;
    }

    /**
     * Concatenation turns an unset city into the text "null" instead of returning null.
     */
    public String getCTY()
    {
        return CTY+"";
    }

    public void setCTY(String _CTY)
    {
        CTY = _CTY;
    }

    public int getGBI()
    {
        int retval;
        if(appSettings.classifications.GBI.length > (GBI))
        {
            retval = GBI;
        }
        else
        {
            retval = 0;
            Reporter.reportP2000(this);
        }
        return retval;
    }

    public int getPLI()
    {
        int retval;
        if(appSettings.classifications.PLI.length > PLI)
        {
            retval = PLI;
        }
        else
        {
            retval = 0;
            Reporter.reportP2000(this);
        }
        return retval;
    }

    public int getGLI()
    {
        int retval;
        if(appSettings.classifications.GLI.length > GLI) {
            retval = GLI;
        }
        else
        {
            retval = 0;
            Reporter.reportP2000(this);
        }
        return retval;
    }

    public int getCLI()
    {
        int retval;
        if(appSettings.classifications.CLI.length > CLI) {
            retval = CLI;
        }
        else
        {
            retval = 0;
            Reporter.reportP2000(this);
        }
        return retval;
    }

    public int getOLI()
    {
        int retval;
        if(appSettings.classifications.OLI.length > OLI)
        {
            retval = OLI;
        }
        else
        {
            retval = 0;
            Reporter.reportP2000(this);
        }
        return retval;
    }
    public void setHNT(String _HNT)
    {
        HNT = _HNT;
    }

    public String getHNT()
    {
        return HNT;
    }

    public void setSTR(String _STR)
    {
        STR = _STR;
    }

    public String getSTR()
    {
        return STR;
    }

    public void setUNT(String _UNT)
    {
        UNT = _UNT;
    }

    public String getUNT()
    {
        return UNT;
    }

    public String getFDT()
    {
        return FDT;
    }

    public void setLAT(double _LAT)
    {
        LAT = _LAT;
    }

    public double getLAT()
    {
        return LAT;
    }

    public void setLON(double _LON)
    {
        LON = _LON;
    }

    public double getLON()
    {
        return LON;
    }

    public long getSPI()
    {
        return SPI;
    }

    /**
     * Builds a query string that starts with '?' and holds the key and all seven codes as stored.
     * They are not checked against the tables, and DII includes the remap made in the constructor.
     */
    protected String getReportParams()
    {
        String params = "";
        params += "?spi=";
        params += SPI;
        params += "&dii=";
        params += DII;
        params += "&rei=";
        params += REI;
        params += "&pli=";
        params += PLI;
        params += "&gli=";
        params += GLI;
        params += "&cli=";
        params += CLI;
        params += "&oli=";
        params += OLI;
        params += "&gbi=";
        params += GBI;

        return params;
    }
}
