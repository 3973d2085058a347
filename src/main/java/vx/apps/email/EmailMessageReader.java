/*
 * Turns one Message into what a voice page reads: the sender's own lines, the lines quoted from an
 * earlier message, and the number of attached files. setMessage must run before the getters, which
 * return what the last call found.
 */
package vx.apps.email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Session bean that reads one message aloud: its own text, the earlier message that it quotes,
 * and how many files it carries.
 */
public class EmailMessageReader {

    private String newContent;
    private String oldContent;
    private int numIncludeFiles;

    // splits the message's text into its own lines and the lines it quotes with ">"
    public void setMessage(Message message) throws MessagingException, IOException {
        // Reset before text walks the parts, since text only ever adds to it.
        numIncludeFiles = 0;
        StringBuilder own = new StringBuilder();
        StringBuilder quoted = new StringBuilder();
        for (String line : breakup(text(message))) {
            if (line.startsWith(">")) {
                // Strips the whole leading run of markers, so "> > At noon?" becomes "At noon?". A
                // line indented before its ">" counts as the sender's own.
                quoted.append(line.replaceFirst("^(> ?)+", "")).append('\n');
            } else {
                own.append(line).append('\n');
            }
        }
        // Null rather than an empty string when nothing landed on a side, so a page can test for
        // absence.
        newContent = own.length() > 0 ? own.toString() : null;
        oldContent = quoted.length() > 0 ? quoted.toString() : null;
    }

    public String getNewContent() {
        return newContent;
    }

    public String getOldContent() {
        return oldContent;
    }

    public int numIncludeFiles() {
        return numIncludeFiles;
    }

    // the text's lines, blank ones left out; none for null
    public static String[] breakup(String text) {
        List<String> lines = new ArrayList<String>();
        if (text != null) {
            // Accepts both CRLF and LF endings. The trim only decides whether a line is blank and
            // leaves kept lines unchanged.
            for (String line : text.split("\r?\n")) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        }
        return lines.toArray(new String[0]);
    }

    // the first text/plain part that is not a file, counting the files on the way
    private String text(Part part) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart parts = (Multipart) part.getContent();
            String text = null;
            for (int i = 0; i < parts.getCount(); i++) {
                // Every part is visited even after text is found, so attachments later in the
                // message are still counted.
                String found = text(parts.getBodyPart(i));
                if (text == null) {
                    text = found;
                }
            }
            return text;
        }
        // Checked before the text/plain test, so a plain-text attachment is counted as a file and
        // not read as the body.
        if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            numIncludeFiles++;
            return null;
        }
        return part.isMimeType("text/plain") ? part.getContent().toString() : null;
    }
}
