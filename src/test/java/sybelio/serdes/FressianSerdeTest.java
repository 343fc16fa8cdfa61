/*
 * Tests FressianSerde, which writes values in Fressian's binary form. Because the bytes are not
 * readable text, the round trip checks only that deserializing gives back a value equal to the one
 * serialized. Null maps to null in both directions. Serialized bytes cut to half their length make
 * deserialization throw EOFException, and configure followed by close must return without error.
 */
package sybelio.serdes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import clojure.java.api.Clojure;

import java.io.EOFException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FressianSerdeTest {
    private final FressianSerde serde = new FressianSerde();

    @Test
    void roundTripsNestedValue() {
        // The value mixes a tagged uuid, a namespaced symbol, a set and a non-ASCII string, so the
        // round trip covers types beyond plain maps and vectors.
        Object value = Clojure.read("{:sybelio/id #uuid \"1b4e28ba-2fa1-11d2-883f-0016d3cca427\","
                + " :path [sybelio/node 1], :tags #{:x :y}, :name \"Grüße\"}");
        byte[] bytes = serde.serializer().serialize("topic", value);
        assertEquals(value, serde.deserializer().deserialize("topic", bytes));
    }

    @Test
    void nullPassesThroughBothWays() {
        assertNull(serde.serializer().serialize("topic", null));
        assertNull(serde.deserializer().deserialize("topic", null));
    }

    @Test
    void bytesCutShortThrow() {
        // A small value: were the writer's whole buffer returned, its first half would still hold it.
        byte[] bytes = serde.serializer().serialize("topic", Clojure.read("[:x 1]"));
        // Integer division keeps the first floor(length/2) bytes, so a 7-byte result keeps 3.
        byte[] half = Arrays.copyOf(bytes, bytes.length / 2);
        // Reading runs past the end of the cut bytes before the vector is complete.
        assertThrows(EOFException.class, () -> serde.deserializer().deserialize("topic", half));
    }

    @Test
    void configureThenCloseReturn() {
        serde.configure(Map.of(), false);
        serde.close();
    }
}
