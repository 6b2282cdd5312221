/*
 * Tests the AOI message layer from both ends: messages are written with toBytes and read back by
 * ByteBufferedMessageParser, and long-connection frames are wrapped by CodingBufferedMessageParser
 * and unwrapped by DecodingBufferedMessageParser. The helper parse feeds text in two pieces, and
 * roundTrip codes, feeds, decodes and then parses. The tests cover the text answers, coded REG,
 * NOTI and ACT frames, and the status codes that bad input raises.
 */
package com.synolor.gegw.aoi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.HeaderParser;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase.ContentEncoding;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.factory.NotiFactory;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;
import com.synolor.gegw.aoi.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The exchanges that every job rests on: text steps, coded frames, and the errors that drop a link. */
public class ProtocolTest {
	/**
	 * Sixteen hex digits, which hexstrTobytes turns into 8 key bytes; roundTrip always decodes
	 * with this key, whatever key it coded with.
	 */
	private static final String PASSKEY = "0123456789abcdef";

	private static IAoiMessage parse(byte[] bytes) throws Exception {
		ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
		// The bytes go in at half their length, e.g. 41 bytes as 20 then 21, and the first part
		// alone must yield no message, so every parse also checks that partial input is buffered.
		int half = bytes.length / 2;
		parser.appendBytes(bytes, 0, half);
		assertNull(parser.getMessage());
		parser.appendBytes(bytes, half, bytes.length - half);
		return parser.getMessage();
	}

	/** Codes a message as the sender does and reads it back as the receiver does. */
	private static IAoiMessage roundTrip(IAoiMessage msg, String key) throws Exception {
		// Here coding is given the text from toBytes; the ACK answer below passes the message
		// itself with a null key.
		byte[] frame = CodingBufferedMessageParser.coding(msg.toBytes(), ByteUtil.hexstrTobytes(key), "LID=12345");
		DecodingBufferedMessageParser decoder = new DecodingBufferedMessageParser();
		// A 3-byte prefix must not count as a frame; the rest completes it.
		decoder.appendBytes(Arrays.copyOf(frame, 3));
		assertNull(decoder.getMessage());
		decoder.appendBytes(Arrays.copyOfRange(frame, 3, frame.length));
		byte[] whole = decoder.getMessage();
		// Decoding gives back the message text, which parse then reads in two pieces.
		return parse(decoder.decoding(whole, ByteUtil.hexstrTobytes(PASSKEY)));
	}

	@Test
	public void dnsAndPasskeyStepsAnswerWithAoiAndPass() throws Exception {
		REG reg = (REG) parse(RegFactory.getClientToAoiDNS("LID=12345", "aoig").toBytes());
		// the header parser also reads the CRLF lines that toBytes writes
		assertEquals(reg.getMSEQ(), HeaderParser.parseHeader(new String(reg.toBytes())).getMSEQ());
		// toResponse ties the answer to the REG, so the parsed answer reports REG as its source
		// method and keeps the REG's MSEQ.
		RSP dns = reg.toResponse();
		dns.setAoi("IP=gateway.example;PORT=18002;SSLPORT=18003");
		RSP dnsBack = (RSP) parse(dns.toBytes());
		assertEquals(AoiMethod.REG, dnsBack.getFromMethod());
		assertEquals(reg.getMSEQ(), dnsBack.getMSEQ());
		assertEquals("IP=gateway.example;PORT=18002;SSLPORT=18003", dnsBack.getAoi());

		PASS pass = (PASS) parse(new PASS("LID=12345", 7).toBytes());
		RSP key = pass.toResponse();
		key.setPass(PASSKEY);
		RSP keyBack = (RSP) parse(key.toBytes());
		assertEquals(AoiMethod.PASS, keyBack.getFromMethod());
		assertEquals(PASSKEY, keyBack.getPass());
	}

	@Test
	public void codedFramesCarryRegistrationNotificationAndHeartbeat() throws Exception {
		REG reg = RegFactory.getClientToAoiGateway("12345", null, null);
		// The app id put in ACCEPTED is checked again after the coded round trip.
		reg.setACCEPTED("123456789012");
		REG regBack = (REG) roundTrip(reg, PASSKEY);
		assertEquals("123456789012", regBack.getACCEPTED());
		assertEquals(reg.getMSEQ(), regBack.getMSEQ());

		RSP regRsp = regBack.toResponse();
		regRsp.setToken("(123456789012,tok1)");
		regRsp.setHb(300);
		regRsp.setCnf("{\"reg\":{\"interval\":\"60\",\"retry\":\"3\"}}");
		RSP rspBack = (RSP) roundTrip(regRsp, PASSKEY);
		assertEquals(StatusCode._200, rspBack.getStatusCode());
		assertEquals("(123456789012,tok1)", rspBack.getToken());
		assertEquals(300, rspBack.getHb());
		assertEquals(regRsp.getCnf(), rspBack.getCnf());

		// The content is gzipped here and the NOTI is marked gzip, so the receiver gets the
		// compressed bytes and the test unzips them itself.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(zipped);
		gz.write("hello push".getBytes());
		gz.close();
		NOTI noti = NotiFactory.getAsync(new ClientNumber(ClientNumber.ClientNumberType.LID, "12345"),
				"123456789012", new ClientNumber(ClientNumber.ClientNumberType.APPID, "100"), "100",
				ContentEncoding.gzip, zipped.toByteArray());
		NOTI notiBack = (NOTI) roundTrip(noti, PASSKEY);
		assertEquals("123456789012", notiBack.getDstAppid());
		assertEquals(ContentEncoding.gzip, notiBack.getContentEncoding());
		assertArrayEquals("hello push".getBytes(), ByteUtil.unGZip(notiBack.getContent()));
		// SubmitTime is set only after the round trip and checked on a clone's text, so clone must
		// carry the field.
		noti.setSubmitTime("20240101150000");
		assertTrue(new String(noti.clone().toBytes()).contains("SubmitTime: 20240101150000"));

		ACT act = new ACT();
		act.setMSEQ(9);
		IAoiMessage actBack = roundTrip(act, PASSKEY);
		assertEquals(AoiMethod.ACT, actBack.getType());
		assertEquals(9, actBack.getMSEQ());

		// an answer to ACK carries its result and MSEQ, as the other answers do
		RSP ackRsp = new RSP();
		ackRsp.setFromMethod(AoiMethod.ACK);
		ackRsp.setStatusCode(StatusCode._200);
		ackRsp.setMSEQ(9);
		byte[] frame = CodingBufferedMessageParser.coding(ackRsp, null, "LID=12345");
		// The coded frame is checked byte by byte: byte 4 and the fifth byte from the end are
		// pinned, and the last byte equals 9, the MSEQ set above.
		assertEquals("3 2 9", frame[4] + " " + frame[frame.length - 5] + " " + frame[frame.length - 1]);
	}

	@Test
	public void badHeaderAndWrongPasskeyAreProtocolErrors() throws Exception {
		try {
			// HELLO is not a method the header parser knows, and the test expects it to be
			// rejected with 405.
			HeaderParser.parseHeader("HELLO AOP/2.0\r\nMSEQ: 00000001\r\n\r\n");
			fail();
		} catch (AOIProtocolException e) {
			assertEquals(StatusCode._405, e.getStatusCode());
		}
		REG reg = RegFactory.getClientToAoiGateway("12345", null, null);
		reg.setACCEPTED("123456789012");
		try {
			// Coded with another key but decoded with PASSKEY, the REG fails to decode, which
			// shows as 195.
			roundTrip(reg, "fedcba9876543210");
			fail();
		} catch (AOIProtocolException e) {
			assertEquals(StatusCode._195, e.getStatusCode());
		}
		// a gateway answer without DST can't be written
		IAoiMessage nrsp = HeaderParser.parseHeader("NRSP AOP/2.0 200 OK\r\nMSEQ: 00000005\r\nSRC: LID=12345\r\n\r\n");
		try {
			nrsp.toBytes();
			fail();
		} catch (AOIProtocolException e) {
			assertEquals(StatusCode._401, e.getStatusCode());
		}
		assertNull(ByteUtil.hexstrTobytes(""));
		// Hex digits are read in either case: "0A0b" gives 10 and 11.
		assertTrue(Arrays.equals(ByteUtil.hexstrTobytes("0A0b"), new byte[] {10, 11}));
	}
}
