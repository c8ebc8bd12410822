package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import stubs.GpsDevice;

/** The NMEA rules GPS Me rests on. */
public class NmeaParserTest {

    static byte[] bytes(String s) {
        return s.getBytes();
    }

    static String rmc(String lat) {
        return GpsDevice.withChecksum("GPRMC,101500.00,A," + lat + ",N,07735.6760,E,12.5,33.7,171226,,,A");
    }

    @Test
    public void checksumMismatchIsRejected() {
        NmeaParser p = new NmeaParser();
        String good = rmc("1258.2960");
        String bad = good.replace("1258.2960", "1258.2961");
        assertEquals(0, p.feed(bytes(bad + bad), (bad + bad).length()));
        assertNull(p.getFix());
    }

    @Test
    public void newestSentenceWinsAndReadingsDecode() {
        NmeaParser p = new NmeaParser();
        String s = rmc("1258.2960") + rmc("1259.0000")
                + GpsDevice.withChecksum("GPGGA,101500.00,1259.0000,N,07735.6760,E,1,07,1.2,921.0,M,0.0,M,,");
        assertEquals(3, p.feed(bytes(s), s.length()));
        RecordData fix = p.getFix();
        assertEquals("1259.0000", fix.latitude);
        assertEquals('N', fix.northSouth);
        assertEquals("07735.6760", fix.longitude);
        assertEquals("07", fix.satellites);
        assertEquals("171226", fix.date);
    }

    @Test
    public void aPartialSentenceIsKeptForTheNextChunk() {
        NmeaParser p = new NmeaParser();
        String first = rmc("1258.2960");
        String second = rmc("1259.5000");
        String stream = first + second;
        int cut = first.length() + 20;
        p.feed(bytes(stream.substring(0, cut)), cut);
        assertEquals("1258.2960", p.getFix().latitude);
        p.feed(bytes(stream.substring(cut)), stream.length() - cut);
        assertEquals("1259.5000", p.getFix().latitude);
    }
}
