/* Stand-in for the Notes/Domino Java API: a session opens database folders. */
package lotus.domino;

import java.io.File;

public class Session implements Base {
    Session() {
    }

    public Database getDatabase(String server, String path) throws NotesException {
        return new Database(new File(path));
    }

    public DxlExporter createDxlExporter() throws NotesException {
        return new DxlExporter();
    }

    public void recycle() throws NotesException {
    }
}
