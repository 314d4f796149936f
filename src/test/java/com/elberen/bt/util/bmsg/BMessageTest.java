/*
 * Round-trip and rejection tests for BMessage. The first test builds a message with an originator
 * vCard and an outer envelope whose child envelope holds the body. It writes the message to a file
 * in the app's files directory, checks the exact text, then parses the file twice: once in full
 * and once header only. The other tests give parse input that is not a complete bMessage, and give
 * the PDU methods invalid strings.
 */
package com.elberen.bt.util.bmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BMessageTest {

    @Test
    public void writtenMessageParsesBackWholeOrHeaderOnly() throws Exception {
        BMessage m = new BMessage();
        m.setReadStatus(true);
        // Type 2 is written as TYPE:SMS_GSM and parses back as 2.
        m.setMessageType((byte) 2);
        m.setFolder("telecom/msg/inbox");
        BMessageVCard from = m.addOriginator();
        from.addProperty((byte) 0, "Ann", null);
        // Property 0 is written as N and property 2 as TEL. The third argument becomes the
        // parameter after the semicolon: TEL;TYPE=CELL.
        from.addProperty((byte) 2, "+15551230000", "TYPE=CELL");
        BMessageEnvelope outer = m.addEnvelope();
        outer.addRecipient().addProperty((byte) 3, "bob@example.com", null);
        BMessageEnvelope inner = outer.addChildEnvelope();
        inner.addRecipient().addProperty((byte) 2, "5559870000", null);
        BMessageBody body = inner.addBody();
        body.setCharSet((byte) 0);
        // Charset 0 is written as CHARSET:NATIVE and encoding 1 as ENCODING:G-7BIT, as the
        // assertion below expects.
        body.setEncoding((byte) 1);
        BMessageBodyContent content = body.addContent();
        content.addMessageContent("first line\r\nsecond line");
        content.addMessageContent("Grüße");

        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rt.bmsg");
        m.write(f);
        m.finish();
        assertTrue("finish() keeps the file", f.exists());

        // The file is decoded as UTF-8 so that the non-ASCII content compares correctly.
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:READ\r\nTYPE:SMS_GSM\r\n"
                + "FOLDER:telecom/msg/inbox\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Ann\r\n"
                + "TEL;TYPE=CELL:+15551230000\r\nEND:VCARD\r\nBEGIN:BENV\r\n"));
        // LENGTH: each "BEGIN:MSG<CRLF>" + content + "<CRLF>END:MSG<CRLF>", in bytes
        int length = 22 + "first line\r\nsecond line".length() + 22 + "Grüße".getBytes("UTF-8").length;
        assertTrue(text.contains("BEGIN:BBODY\r\nENCODING:G-7BIT\r\nCHARSET:NATIVE\r\nLENGTH:" + length
                + "\r\nBEGIN:MSG\r\nfirst line\r\nsecond line\r\nEND:MSG\r\n"));
        assertTrue(text.endsWith("END:BBODY\r\nEND:BENV\r\nEND:BENV\r\nEND:BMSG\r\n"));

        BMessage p = new BMessage();
        // true asks for a full parse, envelopes and body included.
        assertTrue(p.parse(new FileInputStream(f), true));
        assertTrue(p.isRead());
        assertEquals(2, p.getMessageType());
        BMessageEnvelope e = p.getEnvelope();
        assertEquals("bob@example.com", e.getRecipients().get(0).getProperty((byte) 3).getValue());
        // The outer envelope carries no body; the body was added to the child envelope and is
        // found there.
        assertNull(e.getBody());
        e = e.getChildEnvelope();
        assertEquals("5559870000", e.getRecipients().get(0).getProperty((byte) 2).getValue());
        BMessageBodyContent c = e.getBody().getContent();
        assertEquals("first line\r\nsecond line", c.getFirstMessageContent());
        assertEquals("Grüße", c.getNextMessageContent());
        // After the two contents, a further getNextMessageContent call gives null.
        assertNull(c.getNextMessageContent());

        BMessage h = new BMessage();
        // false parses only the header: the type is read, but no envelope is built.
        assertTrue(h.parse(new FileInputStream(f), false));
        assertEquals(2, h.getMessageType());
        assertNull(h.getEnvelope());
    }

    @Test
    public void truncatedOrForeignInputIsRejected() throws Exception {
        // Input that does not open with BEGIN:BMSG is rejected.
        assertFalse(new BMessage().parse(stream("BEGIN:VCARD\r\nEND:VCARD\r\n"), true));
        // This stream ends inside a MSG, with no END:MSG and fewer bytes than LENGTH declares, and
        // parse must return false.
        assertFalse(new BMessage().parse(stream("BEGIN:BMSG\r\nTYPE:MMS\r\nBEGIN:BENV\r\n"
                + "BEGIN:BBODY\r\nLENGTH:30\r\nBEGIN:MSG\r\nno end\r\n"), true));
    }

    @Test
    public void nativePduCodecRejectsGarbage() {
        // Invalid input makes both PDU methods return null rather than throw.
        assertNull(new BMessage().decodeSMSSubmitPDU("not a pdu"));
        assertNull(new BMessage().encodeSMSDeliverPDU("hi", null, "+15551230000", "bad date"));
    }

    private static ByteArrayInputStream stream(String s) {
        // UTF-8 is used to match the encoding the written file was read with above.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
