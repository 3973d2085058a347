/*
 * Keeps one POP3 connection and one in-memory copy of the inbox for each HTTP session, stored as a
 * session attribute. A caller gets the manager with getInstance, connects with startSession,
 * copies the inbox with download, then reads messages by index. endSession closes the store and
 * drops the manager, so the next getInstance builds a fresh one with an empty list. A failing step
 * keeps its innermost cause's message for getFailedReason.
 */
package vx.apps.email;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The caller's mailbox, reached by POP3 through JavaMail. One manager lives in each HTTP session;
 * the mail settings are the web app's context parameters (see WEB-INF/web.xml).
 */
public class EmailManager {

    /**
     * The manager is stored and removed under the class's own name as the session attribute key.
     */
    private static final String KEY = EmailManager.class.getName();

    private final HttpSession session;
    private final String host;
    private final int port;
    private final String login;
    private final String password;

    private Store store;
    /**
     * Starts empty, so totalMessages gives 0 before any download. It is replaced whole only when a
     * download succeeds, so a failed download keeps the previous list.
     */
    private Message[] messages = new Message[0];
    private String failedReason;

    private EmailManager(HttpSession session, String host, int port, String login, String password) {
        this.session = session;
        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
    }

    // the manager of the request's session, made there on the first call; null without mail settings
    public static EmailManager getInstance(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // Locking on the session makes the lookup and the setAttribute one step, so two concurrent
        // requests from one caller cannot each create a manager.
        synchronized (session) {
            EmailManager mgr = (EmailManager) session.getAttribute(KEY);
            if (mgr == null) {
                ServletContext context = session.getServletContext();
                String host = context.getInitParameter("email.host");
                String port = context.getInitParameter("email.port");
                String login = context.getInitParameter("email.login");
                String password = context.getInitParameter("email.password");
                // With any setting missing, nothing is stored, so each later call checks the
                // context again. A port that is not a number makes parseInt throw
                // NumberFormatException.
                if (host == null || port == null || login == null || password == null) {
                    return null;
                }
                mgr = new EmailManager(session, host, Integer.parseInt(port), login, password);
                session.setAttribute(KEY, mgr);
            }
            return mgr;
        }
    }

    // connects to the mailbox anew; false and a reason on failure
    public boolean startSession() {
        // Closing first releases any store from an earlier call, so repeated starts do not pile up
        // connections.
        close();
        try {
            store = Session.getInstance(new Properties()).getStore("pop3");
            store.connect(host, port, login, password);
            return true;
        } catch (MessagingException e) {
            failedReason = reason(e);
            return false;
        }
    }

    // copies the inbox into memory; with remove, the messages are deleted from the server
    public boolean download(boolean remove) {
        try {
            // store is null unless startSession succeeded, so this needs a successful startSession
            // first.
            Folder inbox = store.getFolder("INBOX");
            inbox.open(remove ? Folder.READ_WRITE : Folder.READ_ONLY);
            Message[] found = inbox.getMessages();
            Message[] copies = new Message[found.length];
            for (int i = 0; i < found.length; i++) {
                // The copy constructor loads the content into memory, so the copies stay readable
                // after the folder is closed below.
                copies[i] = new MimeMessage((MimeMessage) found[i]);
                if (remove) {
                    found[i].setFlag(Flags.Flag.DELETED, true);
                }
            }
            // Passing remove as the expunge flag is what applies the DELETED flags on the server;
            // with false the messages stay.
            inbox.close(remove);
            messages = copies;
            return true;
        } catch (MessagingException e) {
            failedReason = reason(e);
            return false;
        }
    }

    public String getFailedReason() {
        return failedReason;
    }

    public int totalMessages() {
        return messages.length;
    }

    // the downloaded message at index, 0 the first
    public Message read(int index) {
        return messages[index];
    }

    // closes the mailbox and leaves the session, so the next call starts anew
    public void endSession() {
        close();
        session.removeAttribute(KEY);
    }

    private void close() {
        if (store != null) {
            try {
                store.close();
            } catch (MessagingException e) {
                // the connection is gone either way
            }
            // Cleared even when close throws, so a second close does nothing.
            store = null;
        }
    }

    // the innermost cause's message, which names what went wrong
    private static String reason(Throwable e) {
        // Follows getCause down to the innermost exception; for a refused connection that is the
        // socket error, whose message reads Connection refused.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
