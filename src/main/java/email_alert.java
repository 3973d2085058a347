/*
 * Writes a short VoiceXML alert telling the caller how many new email messages there are, taking
 * the number from the newemail request parameter and escaping it before output. Unless the ans
 * parameter is exactly "t", the block ends by submitting to /password.jsp; with "t" the document
 * ends after the announcement.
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

public class email_alert extends HttpJspBase {

    public email_alert( ) {
    }

    /**
     * Shared across instances; it guards the one-time call to _jspx_init below.
     */
    private static boolean _jspx_inited = false;

    public final void _jspx_init() throws JspException {
    }

    // escapes markup characters so request data cannot inject VoiceXML
    private static String escapeXml(String value) {
        // Returns null for null input instead of throwing.
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the entities added later would be escaped again,
        // for example "<" becoming "&lt;" and then "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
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
            // The arguments ask for no error page, a required session and an 8192-character
            // autoflushing buffer.
            pageContext = _jspxFactory.getPageContext(this, request, response,
			"", true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
                out.write("<?xml version=\"1.0\"?>\r\n<vxml version=\"1.0\">\r\n\r\n");
                out.write("\r\n\r\n");

		String newemail = request.getParameter("newemail");
		String ansRequired = request.getParameter("ans");
                    out.write("\r\n\r\n<form id=\"email\">\r\n  <block>\r\n    <audio src=\"audio/alert_for.wav\"/>\r\n    <audio><say-as interpret-as=\"myname\"/></audio>\r\n    <audio src=\"audio/u_have.wav\"/>\r\n    ");
                     // escapeXml passes null through, and JspWriter prints a null string as
                     // "null", so a missing newemail is written as that word; a value such as 3<b>
                     // becomes 3&lt;b&gt;.
                     out.print(escapeXml(newemail));
                    out.write("\r\n    <audio src=\"audio/email.wav\"/>\r\n    <audio src=\"audio/msgs.wav\"/> \r\n    \r\n");

		// A null ans counts like any value other than "t", so the submit is written.
		if (ansRequired == null || !ansRequired.equals("t")) {

                    out.write("\r\n        <submit next=\"/password.jsp\"/>\r\n");
		}

                    out.write("\r\n\r\n  </block>\r\n</form>\r\n</vxml>\r\n");
        } catch (Throwable t) {
            // Clears unsent buffered output before passing the throwable on, so no partial
            // VoiceXML reaches the caller.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // Runs on both normal completion and failure, so the page context is returned to the
            // factory whenever one was obtained.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
