/* Stand-in for the Notes/Domino Java API: a database is a folder of files. */
package lotus.domino;

import java.io.File;

public class Database implements Base {
    final File dir;

    Database(File dir) {
        this.dir = dir;
    }

    public boolean isOpen() throws NotesException {
        return dir.isDirectory();
    }

    public View getView(String name) throws NotesException {
        File sub = new File(dir, name);
        return sub.isDirectory() ? new View(this, name) : null;
    }

    public Document createDocument() throws NotesException {
        return new Document(this, null);
    }

    public NoteCollection createNoteCollection(boolean selectAllFlag) throws NotesException {
        return new NoteCollection(this, selectAllFlag);
    }

    public Document getDocumentByID(String noteId) throws NotesException {
        return new Document(this, noteId);
    }

    public void recycle() throws NotesException {
    }

    String[] list(String folder) {
        String[] names = new File(dir, folder).list((d, n) -> n.endsWith(".properties"));
        if (names == null) {
            return new String[0];
        }
        java.util.Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            names[i] = folder + "/" + names[i].substring(0, names[i].length() - ".properties".length());
        }
        return names;
    }
}
