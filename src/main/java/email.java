/*
 * Builds the VoiceXML entry page of the email dialog, using the EmailManager obtained from the
 * request. A vxstate parameter of "end" ends the manager's session and returns an empty document.
 * Otherwise the page starts a session and downloads mail. It then reports a failure, says there
 * are no messages, or announces the count and submits index 0 to email_msg.jsp. Mail state lives
 * in EmailManager; this class holds only the one-time init flag.
 */
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspException;

import vx.apps.email.EmailManager;

public class email extends HttpJspBase {

    public email( ) {
    }

    /**
     * Static, so every instance of the class shares it; it is set once _jspx_init has run.
     */
    private static boolean _jspx_inited = false;

    public final void _jspx_init() throws JspException {
    }

    public void _jspService(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;

        try {
            // The second check inside the lock stops two threads that both saw false from running
            // _jspx_init twice.
            if (!_jspx_inited) {
                synchronized (this) {
                    if (!_jspx_inited) {
                        _jspx_init();
                        _jspx_inited = true;
                    }
                }
            }
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;ISO-8859-1");
            // The arguments ask for no error page URL, a required session, and an 8192-character
            // buffer that flushes itself when full.
            pageContext = _jspxFactory.getPageContext(this, request, response,
			"", true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
                out.write("<?xml version=\"1.0\"?>\r\n<vxml version=\"1.0\">\r\n\r\n");
                out.write("\r\n\r\n");

		// initialize or get the instance
                EmailManager mgr = EmailManager.getInstance(request);
		String emessage = null;

		if ("end".equals(request.getParameter("vxstate"))) {
			if (mgr != null) {
				mgr.endSession();
			}
			// ending the session closes the document with nothing in it
			out.write("</vxml>\r\n");
			// The finally block still releases the page context after this return.
			return;
		} else {

			if (mgr == null) {
				emessage = "Invalid Session or email failed to start";
			} else {
				boolean downloaded = false;
				// If startSession returns false, download is never called, downloaded stays false
				// and the failure reason is reported.
				if (mgr.startSession()) {
					downloaded = mgr.download(false);
				}
				if (!downloaded) {
					emessage = mgr.getFailedReason();
				}
			}
		}

                    out.write("\r\n\r\n<form id=\"email\">\r\n  <var name=\"fromapp\" expr=\"'email'\"/>\r\n  <block>\r\n");

			if (emessage != null) {

                String msg = "The cause of the problem is " + emessage;

                            out.write("\r\n      <audio src=\"audio/no_serv_try_later.wav\"/>\r\n      ");
                            out. print(msg);
                            out.write("\r\n      <submit next=\"/sindex.jsp\" namelist=\"fromapp\"/>\r\n");
			} else {
                            // For example, a count of 3 is spoken as u_have.wav, then the text 3,
                            // then msgs.wav, and the dialog continues at message index 0.
                            int count = mgr.totalMessages();
                            if (count == 0) {

                            out.write("\r\n        <audio src=\"audio/u_have_no_msg.wav\"/>\r\n        <submit next=\"/sindex.jsp\" namelist=\"fromapp\"/>\r\n");
                            } else {

                            out.write("\r\n        <audio src=\"audio/u_have.wav\"/>\r\n        ");
                             out.print(Integer.toString(count));
                            out.write("\r\n        <audio src=\"audio/msgs.wav\"/>\r\n        <audio src=\"audio/first_msg.wav\"/>\r\n        <var name=\"index\" expr=\"0\"/>\r\n        <submit next=\"email_msg.jsp\" namelist=\"index\"/>\r\n");
                            }

			}

                    out.write("\r\n  </block>\r\n\r\n</form>\r\n</vxml>\r\n");
        } catch (Throwable t) {
            // Drops any output still held in the buffer so the caller does not receive half a
            // document, then hands the throwable to the page context's exception handling.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
