/* Stand-in for the Notes/Domino Java API: a view is a subfolder of documents. */
package lotus.domino;

public class View implements Base {
    private final Database db;
    private final String name;
    private String[] ids;

    View(Database db, String name) {
        this.db = db;
        this.name = name;
        ids = db.list(name);
    }

    public void refresh() throws NotesException {
        ids = db.list(name);
    }

    public Document getFirstDocument() throws NotesException {
        return ids.length == 0 ? null : new Document(db, ids[0]);
    }

    public Document getNextDocument(Document doc) throws NotesException {
        for (int i = 0; i < ids.length - 1; i++) {
            if (ids[i].equals(doc.noteId)) {
                return new Document(db, ids[i + 1]);
            }
        }
        return null;
    }

    public void recycle() throws NotesException {
    }
}
