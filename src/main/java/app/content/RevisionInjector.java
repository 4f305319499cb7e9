/*
 * Inserts a revision meta tag directly after the opening head tag of an HTML page.
 */
package app.content;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RevisionInjector {
    /**
     * Matches "<head>", or "<head" followed by whitespace and attributes, in any case, but not
     * tags such as "<header>".
     */
    public static final Pattern HEAD_PATTERN = Pattern.compile("<head(?:\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    public static byte[] injectRevision(byte[] html, long documentRevision) {
        // Zero or negative revisions, and pages with no head tag, return the same array unchanged.
        if (documentRevision <= 0) return html;
        Charset utf8 = StandardCharsets.UTF_8;
        String source = new String(html, utf8);
        Matcher head = HEAD_PATTERN.matcher(source);
        if (!head.find()) return html;
        String meta = "<meta name=\"ninjasnap-document-revision\" content=\"" + documentRevision + "\">";
        return (source.substring(0, head.end()) + meta + source.substring(head.end())).getBytes(utf8);
    }
}
