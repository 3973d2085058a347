/*
 * Drives the email pages over HTTP as one caller and checks the VoiceXML they return, against SMTP
 * and POP3 servers from a GreenMail rule. Each test sets up the mailbox, delivers raw messages
 * straight into it and asserts on the page bodies. Together they cover counting, failure reasons,
 * ending the session, alerts and reading content.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The pages as the running web app serves them (mvn verify starts it), against a POP3 server
 * holding the mailbox that WEB-INF/web.xml names.
 */
public class EmailPagesIT {

    /**
     * As a JUnit rule, the servers start fresh before each test and stop after it, so no mail
     * carries over between tests.
     */
    @Rule
    public final GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP_POP3);

    private GreenMailUser user;
    // one client is one caller: its cookie keeps the HTTP session
    private final HttpClient caller = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Before
    public void mailbox() {
        // Login user with password secret; tests change the password or stop the server to make
        // the mailbox fail.
        user = mail.setUser("user@localhost", "user", "secret");
    }

    private void deliver(String headers, String body) {
        // headers must end in CRLF; the CRLF added here is the blank line that separates the
        // headers from the body.
        user.deliver(GreenMailUtil.newMimeMessage("From: bob@localhost\r\nTo: user@localhost\r\n" + headers + "\r\n" + body));
    }

    private HttpResponse<String> request(String page) throws Exception {
        // Asserts nothing about the status, for the cases where an error response is expected.
        return caller.send(HttpRequest.newBuilder(URI.create("http://localhost:8080/" + page)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    // the page's VoiceXML with its whitespace runs made single spaces
    private String get(String page) throws Exception {
        HttpResponse<String> response = request(page);
        assertEquals(page, 200, response.statusCode());
        return response.body().replaceAll("\\s+", " ");
    }

    @Test
    public void emailCountsTheMailboxAnewOnEachCall() throws Exception {
        assertTrue(get("email.jsp").contains("<audio src=\"audio/u_have_no_msg.wav\"/> <submit next=\"/sindex.jsp\""));
        deliver("Subject: One\r\n", "first");
        deliver("Subject: Two\r\n", "second");
        // The page reports 2 after the earlier call saw none, so each visit reloads the mailbox
        // instead of reusing the session's list.
        assertTrue(get("email.jsp").contains("<audio src=\"audio/u_have.wav\"/> 2 <audio src=\"audio/msgs.wav\"/> "
                + "<audio src=\"audio/first_msg.wav\"/> <var name=\"index\" expr=\"0\"/> <submit next=\"email_msg.jsp\" namelist=\"index\"/>"));
    }

    @Test
    public void emailSaysWhyTheMailboxFailed() throws Exception {
        user.setPassword("changed");
        // The POP3 login now fails, and the page reads out the innermost cause's message.
        assertTrue(get("email.jsp").contains("<audio src=\"audio/no_serv_try_later.wav\"/> The cause of the problem is Authentication failed"));
        mail.stop();
        // With the server stopped, the innermost cause is the socket error.
        assertTrue(get("email.jsp").contains("The cause of the problem is Connection refused <submit next=\"/sindex.jsp\""));
    }

    @Test
    public void endDropsTheSessionsMessages() throws Exception {
        deliver("Subject: One\r\n", "first");
        get("email.jsp");
        assertTrue(get("email_cnt.jsp?index=0").contains("<block> first </block>"));
        assertEquals("<?xml version=\"1.0\"?> <vxml version=\"1.0\"> </vxml> ", get("email.jsp?vxstate=end"));
        // After ending, the session's messages are gone, so reading index 0 gives a 500.
        assertEquals(500, request("email_cnt.jsp?index=0").statusCode());
        deliver("Subject: Two\r\n", "second");
        // Counting 2 shows the first message stayed on the server after being read.
        assertTrue(get("email.jsp").contains("<audio src=\"audio/u_have.wav\"/> 2 "));
    }

    @Test
    public void alertAnnouncesTheCountAndAsksForThePassword() throws Exception {
        String alert = get("email_alert.jsp?newemail=3");
        assertTrue(alert.contains("<audio src=\"audio/u_have.wav\"/> 3 <audio src=\"audio/email.wav\"/>"));
        assertTrue(alert.contains("<submit next=\"/password.jsp\"/>"));
        // With ans=t the page asks nothing further and offers no submit.
        assertFalse(get("email_alert.jsp?newemail=3&ans=t").contains("<submit"));
        // A missing count is printed as the text null.
        assertTrue(get("email_alert.jsp").contains("<audio src=\"audio/u_have.wav\"/> null "));
        // The count is escaped as markup before it reaches the VoiceXML.
        assertTrue(get("email_alert.jsp?newemail=%3Cb%3E").contains(" &lt;b&gt; "));
        assertTrue(get("email_alert_passwd.jsp").contains("<filled namelist=\"passwd\"> <submit next=\"/authenticate.jsp\" namelist=\"passwd\"/>"));
    }

    @Test
    public void contentIsReadLineByLine() throws Exception {
        deliver("Subject: Plain\r\n", "Hello there.\r\n\r\nSee you at noon.\r\n");
        // The unquoted lead-in line stays with the reply's own text. The last line's doubled
        // marker is stripped along with the single one.
        deliver("Subject: Re: Plan\r\n", "Yes.\r\nOn Monday you wrote:\r\n> Shall we meet?\r\n> > At noon?\r\n");
        // Nested multipart: the HTML alternative yields no text, the plain alternative becomes the
        // body, and the attachment only adds to the file count.
        deliver("Subject: File\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n",
                "--b\r\nContent-Type: multipart/alternative; boundary=a\r\n\r\n"
                + "--a\r\nContent-Type: text/html\r\n\r\n<p>Notes</p>\r\n--a\r\nContent-Type: text/plain\r\n\r\nNotes attached.\r\n--a--\r\n"
                + "--b\r\nContent-Type: text/plain\r\nContent-Disposition: attachment\r\n\r\nsome notes\r\n--b--\r\n");
        // An empty body leaves no lines, so the page plays the no-content audio.
        deliver("Subject: Empty\r\n", "");
        get("email.jsp");

        String plain = get("email_cnt.jsp?index=0");
        assertTrue(plain.contains("<prompt timeout=\"1s\"> <block> Hello there. </block> <block> See you at noon. </block> </prompt>"));
        assertFalse(plain.contains("wantOldContent"));
        assertTrue(plain.contains("<submit next=\"email_cnt_end.jsp\" namelist=\"index\"/>"));

        String reply = get("email_cnt.jsp?index=1");
        assertTrue(reply.contains("<block> Yes. </block> <block> On Monday you wrote: </block> </prompt>"));
        assertTrue(reply.contains("<field name=\"wantOldContent\" type=\"boolean\">"));
        assertTrue(reply.contains("<field name=\"readOldContent\"> <prompt timeout=\"1s\"> <block> Shall we meet? </block> <block> At noon? </block> </prompt>"));

        String file = get("email_cnt.jsp?index=2");
        assertTrue(file.contains("<block> Notes attached. </block> </prompt>"));
        assertTrue(file.contains("<audio src=\"audio/email_has.wav\"/> 1 <audio src=\"audio/attached_files.wav\"/> <submit next=\"email_inc.jsp\" namelist=\"index\"/>"));

        assertTrue(get("email_cnt.jsp?index=3").contains("<block> <audio src=\"audio/email_no_content.wav\"/> </block>"));
        // Without an index the page cannot pick a message and answers 500.
        assertEquals(500, request("email_cnt.jsp").statusCode());
    }
}
