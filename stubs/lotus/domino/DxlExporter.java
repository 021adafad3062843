/* Stand-in for the Notes/Domino Java API: DXL export writes a document's items as XML text. */
package lotus.domino;

import java.util.TreeSet;

public class DxlExporter implements Base {
    private boolean doctype = true;

    DxlExporter() {
    }

    public void setOutputDOCTYPE(boolean flag) {
        doctype = flag;
    }

    public String exportDxl(Document doc) throws NotesException {
        StringBuilder sb = new StringBuilder(doctype ? "<!DOCTYPE document>\n" : "").append("<document>");
        for (String name : new TreeSet<>(doc.items.stringPropertyNames())) {
            sb.append("<item name='").append(escape(name)).append("'><text>")
                    .append(escape(doc.items.getProperty(name))).append("</text></item>");
        }
        return sb.append("</document>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    public void recycle() throws NotesException {
    }
}
