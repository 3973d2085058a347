/*
 * Speaks the body of one email as VoiceXML. The message number comes from the index parameter,
 * EmailManager reads that message, and a session-scoped EmailMessageReader splits its new and old
 * content into lines. Each line becomes a block inside a prompt whose field accepts # as DTMF
 * input, and old content is offered behind a yes/no question. The form then submits index to
 * email_inc.jsp when the message has attachments, or to email_cnt_end.jsp when it has none.
 */
import java.beans.Beans;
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
import vx.apps.email.EmailMessageReader;

public class email_cnt extends HttpJspBase {

    public email_cnt( ) {
    }

    /**
     * Shared by all instances; it marks that _jspx_init has already run.
     */
    private static boolean _jspx_inited = false;

    public final void _jspx_init() throws JspException {
    }

    /**
     * Replaces & before the other characters so the entities added afterwards keep their own
     * ampersands; for example, a<b & c becomes a&lt;b &amp; c.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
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
            pageContext = _jspxFactory.getPageContext(this, request, response,
			"", true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
			out.write("<?xml version=\"1.0\"?>\r\n<vxml version=\"1.0\">\r\n\r\n");
                    out.write("\r\n\r\n");

                             // the message reader bean lives in the session
                             EmailMessageReader bean = null;
                             // Locking the session keeps two concurrent requests of one session
                             // from each creating a reader and storing different ones.
                             synchronized (session) {
                           bean = (EmailMessageReader) pageContext.getAttribute("emailReader", PageContext.SESSION_SCOPE);
                           
                           if (bean  == null){
                              try {
                   bean = (EmailMessageReader) Beans.instantiate(this.getClass().getClassLoader(), "vx.apps.email.EmailMessageReader");
                              }
                              catch (ClassNotFoundException exc) {
                    throw new InstantiationException(exc.getMessage());
                             }
                              catch (Exception exc) {
                    throw new ServletException(" Cannot create bean of class vx.apps.email.EmailMessageReader", exc);
                            }
                            // Stored only when newly created, so later requests in the same
                            // session reuse this reader and its state.
                            pageContext.setAttribute("emailReader", bean, PageContext.SESSION_SCOPE);
                         }}

                    out.write("\r\n\r\n");

			EmailManager mgr = EmailManager.getInstance(request);
			// Without a manager the page writes only the XML header and a closing vxml tag; the
			// finally block still releases the page context.
			if (mgr == null) {
                    out.write("\r\n        </vxml>\r\n");
				return;
			}

				String idx = request.getParameter("index");
				// A missing or non-numeric index makes parseInt throw NumberFormatException, which
				// the Throwable handler below takes; index=2 reads message 2.
				bean.setMessage(mgr.read(Integer.parseInt(idx)));
				String newcont = bean.getNewContent();
				String[] newlns = EmailMessageReader.breakup(newcont);
				String oldcont = bean.getOldContent();
				String[] oldlns = EmailMessageReader.breakup(oldcont);
				int numIncludeFiles =  bean.numIncludeFiles();

                    out.write("\r\n\r\n<form id=\"content\">\r\n  <var name=\"index\" expr=\"");
                     // Echoes the index into a VoiceXML variable so the submits at the end pass
                     // the same message number on.
                     out.print(escapeXml(idx));
                    out.write("\"/>\r\n\r\n  <field name=\"readContent\">\r\n    <prompt timeout=\"1s\">\r\n");

				// The null check uses newcont rather than the line array; a null body plays the
				// no-content audio instead.
				if (newcont != null) {
					for (int i = 0; i < newlns.length; i++) {
                    out.write("\r\n      <block>\r\n        ");
                     out.print(escapeXml(newlns[i]));
                    out.write("\r\n      </block>\r\n");
					}
				} else {
                    out.write("\r\n    <block>\r\n      <audio src=\"audio/email_no_content.wav\"/>\r\n    </block>\r\n");
				}

                    out.write("\r\n    </prompt>\r\n    <dtmf>\r\n        #\r\n    </dtmf>\r\n    <noinput>\r\n      <assign name=\"readContent\" expr=\"'done'\"/>\r\n    </noinput>\r\n  </field>\r\n  \r\n");

				if (oldcont != null) {
                    // A false answer assigns 'skip' to readOldContent, giving that field a value
                    // so its prompt of old lines is not played.
                    out.write("\r\n  <field name=\"wantOldContent\" type=\"boolean\">\r\n    <prompt>\r\n      <audio src=\"audio/email_prev_msg.wav\"/>\r\n    </prompt>\r\n    <filled>\r\n      <if cond=\"!wantOldContent\">\r\n        <assign name=\"readOldContent\" expr=\"'skip'\"/>\r\n      </if>\r\n    </filled>\r\n  </field>\r\n  \r\n  <field name=\"readOldContent\">\r\n    <prompt timeout=\"1s\">\r\n");
					for (int i = 0; i < oldlns.length; i++) {
                    out.write("\r\n      <block>\r\n        ");
                     out.print(escapeXml(oldlns[i]));
                    out.write("\r\n      </block>\r\n");
					}
                    out.write("\r\n    </prompt>\r\n    <dtmf>\r\n        #\r\n    </dtmf>\r\n    <noinput>\r\n      <assign name=\"readOldContent\" expr=\"'done'\"/>\r\n    </noinput>\r\n  </field>\r\n");
				}

				// For example, 2 attachments are announced as email_has.wav, then 2, then
				// attached_files.wav, before moving on to email_inc.jsp.
				if (numIncludeFiles > 0) {
                    out.write("\r\n    <block>\r\n      <audio src=\"audio/email_has.wav\"/>\r\n      ");
                     out.print(Integer.toString(numIncludeFiles));
                    out.write("\r\n      <audio src=\"audio/attached_files.wav\"/>\r\n      <submit next=\"email_inc.jsp\" namelist=\"index\"/>\r\n    </block>\r\n");
				} else {
                    out.write("\r\n      <block>\r\n        <submit next=\"email_cnt_end.jsp\" namelist=\"index\"/>\r\n      </block>\r\n");
				}

                    out.write("\r\n  \r\n</form>\r\n\r\n</vxml>\r\n");
        } catch (Throwable t) {
            // Unsent output is dropped so a failed read does not leave half a form, and then the
            // page context handles the throwable.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
