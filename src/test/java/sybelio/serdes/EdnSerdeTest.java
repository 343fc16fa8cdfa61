/*
 * Tests EdnSerde, which writes values as EDN text. A value read from EDN must serialize to that
 * same text in UTF-8 and deserialize back to an equal value. Null maps to null in both directions.
 * Incomplete text makes deserialization throw, and configure followed by close must return without
 * error.
 */
package sybelio.serdes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import clojure.java.api.Clojure;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EdnSerdeTest {
    private final EdnSerde serde = new EdnSerde();

    @Test
    void roundTripsNestedValueAsEdnText() {
        // The byte check below passes only if this text matches the serializer's printed form
        // exactly, including commas, spacing and key order; the non-ASCII name tests UTF-8
        // encoding.
        String text = "{:sybelio/id 7, :path [1 \"a\"], :tags #{:x}, :name \"Grüße\"}";
        Object value = Clojure.read(text);
        byte[] bytes = serde.serializer().serialize("topic", value);
        assertEquals(text, new String(bytes, StandardCharsets.UTF_8));
        assertEquals(value, serde.deserializer().deserialize("topic", bytes));
    }

    @Test
    void nullPassesThroughBothWays() {
        assertNull(serde.serializer().serialize("topic", null));
        assertNull(serde.deserializer().deserialize("topic", null));
    }

    @Test
    void bytesThatAreNotEdnThrow() {
        // An unclosed map, so the reader hits end of input before the value is complete.
        byte[] bytes = "{:a".getBytes(StandardCharsets.UTF_8);
        assertThrows(RuntimeException.class, () -> serde.deserializer().deserialize("topic", bytes));
    }

    /**
     * Passes as long as neither call throws, here with an empty config and isKey false.
     */
    @Test
    void configureThenCloseReturn() {
        serde.configure(Map.of(), false);
        serde.close();
    }
}
