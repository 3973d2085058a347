/*
 * Writes a fixed VoiceXML form that collects a password as DTMF digits; it reads no request data.
 * Digits matched by the dtmf grammar are assigned to passwd, and the filled element submits them
 * to /authenticate.jsp, while the block submits to /password.jsp.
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

public class email_alert_passwd extends HttpJspBase {

    public email_alert_passwd( ) {
    }

    /**
     * Static flag shared by every instance; it is set once _jspx_init has run.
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
            // Checked again under the lock so that concurrent first requests initialise only once.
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
            // Requests a session and an 8192-character buffer that flushes when full, with no
            // error page.
            pageContext = _jspxFactory.getPageContext(this, request, response,
			"", true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
                out.write("<?xml version=\"1.0\"?>\r\n<vxml version=\"1.0\">\r\n\r\n<form>\r\n");
                out.write("  <dtmf>\r\n    passwd = $digits\r\n  </dtmf>\r\n            \r\n  <initial name=\"sysprompt\">     \r\n");
                // With a 0s timeout and no prompt text, the noinput handler runs when nothing is
                // entered and gives sysprompt a value.
                out.write("    <prompt timeout=\"0s\">\r\n    </prompt>\r\n    <noinput>\r\n      <assign name=\"sysprompt\" expr=\"'toproc'\"/>\r\n    </noinput>\r\n");
                out.write("  </initial> \r\n");
                out.write("\r\n");
                out.write("  <block>\r\n    <submit next=\"/password.jsp\"/>\r\n  </block>\r\n");
                // Submits only the passwd variable to the authentication page.
                out.write("        \r\n  <filled namelist=\"passwd\">\r\n    <submit next=\"/authenticate.jsp\" namelist=\"passwd\"/>\r\n  </filled>\r\n");
                out.write("        \r\n</form>\r\n</vxml>\r\n");
        } catch (Throwable t) {
            // On any failure the buffered markup is discarded before the page context handles the
            // throwable.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
