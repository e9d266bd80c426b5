/*
 * Checks the two Protocol parsers on lines shaped CODE?k=v&k=v: looking up one key, and splitting
 * numbered keys into one entry per seat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class ProtocolTest {
    @Test
    public void getParamFindsAKeyAndGivesNullForAnAbsentOne() {
        assertEquals("0", Protocol.getParam("2010?s=0&w1=2", "s"));
        assertEquals("2", Protocol.getParam("2010?s=0&w1=2", "w1"));
        // "w" is a prefix of "w1" but still gives null, so the lookup matches whole keys only.
        assertNull(Protocol.getParam("2010?s=0&w1=2", "w"));
        assertNull(Protocol.getParam("1004?", "s"));
    }

    @Test
    public void parseListGivesOneEntryPerSeatAndNullForAnEmptySeat() {
        // Seats 1 and 3 make three entries, and the missing seat 2 becomes null at index 1; each
        // entry holds its values in the key order w, s.
        Vector seats = Protocol.parseList("2006?w1=1&s1=10&w3=2&s3=-10&", new String[]{"w", "s"});
        assertEquals(3, seats.size());
        assertEquals("10", ((String[]) seats.elementAt(0))[1]);
        assertNull(seats.elementAt(1));
        assertEquals("2", ((String[]) seats.elementAt(2))[0]);
        assertEquals("-10", ((String[]) seats.elementAt(2))[1]);
    }
}
