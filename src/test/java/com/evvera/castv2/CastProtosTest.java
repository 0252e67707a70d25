/*
 * Builds one CastMessage with every field set, serializes it with toByteArray, parses the bytes
 * back and checks that each field survives the round trip and that the parsed message equals the
 * original.
 */
package com.evvera.castv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import org.junit.Test;

public class CastProtosTest {

    @Test
    public void castMessageRoundTrip() throws Exception {
        // Both payloads are set although the type is BINARY, and the UTF-8 payload holds a
        // non-ASCII character, so one message covers string encoding and raw bytes including 0xff.
        CastProtos.CastMessage msg = CastProtos.CastMessage.newBuilder()
                .setProtocolVersion(CastProtos.CastMessage.ProtocolVersion.CASTV2_1_0)
                .setSourceId("sender-0")
                .setDestinationId("receiver-0")
                .setNamespace("urn:x-cast:com.google.cast.tp.connection")
                .setPayloadType(CastProtos.CastMessage.PayloadType.BINARY)
                .setPayloadUtf8("{\"type\":\"CONNECT\",\"é\":1}")
                .setPayloadBinary(ByteString.copyFrom(new byte[]{0, 1, (byte) 0xff}))
                .build();

        CastProtos.CastMessage parsed = CastProtos.CastMessage.parseFrom(msg.toByteArray());

        assertTrue(parsed.hasProtocolVersion());
        assertEquals("sender-0", parsed.getSourceId());
        assertEquals("receiver-0", parsed.getDestinationId());
        assertEquals("urn:x-cast:com.google.cast.tp.connection", parsed.getNamespace());
        assertEquals(CastProtos.CastMessage.PayloadType.BINARY, parsed.getPayloadType());
        assertEquals("{\"type\":\"CONNECT\",\"é\":1}", parsed.getPayloadUtf8());
        assertEquals(ByteString.copyFrom(new byte[]{0, 1, (byte) 0xff}), parsed.getPayloadBinary());
        // Generated protobuf messages compare by field values, so this also catches any field the
        // single asserts above skip.
        assertEquals(msg, parsed);
    }
}
