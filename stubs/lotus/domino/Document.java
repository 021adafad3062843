/* Stand-in for the Notes/Domino Java API: a document is a UTF-8 .properties file. */
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

public class Document implements Base {
    private final Database db;
    String noteId;
    final Properties items = new Properties();

    Document(Database db, String noteId) throws NotesException {
        this.db = db;
        this.noteId = noteId;
        if (noteId != null) {
            try (Reader in = new InputStreamReader(new FileInputStream(file()), StandardCharsets.UTF_8)) {
                items.load(in);
            } catch (IOException | IllegalArgumentException e) {
                throw new NotesException("Cannot read document " + noteId + ": " + e.getMessage());
            }
        }
    }

    private File file() {
        return new File(db.dir, noteId + ".properties");
    }

    public String getItemValueString(String name) throws NotesException {
        return items.getProperty(name, "");
    }

    public void replaceItemValue(String name, Object value) throws NotesException {
        items.setProperty(name, String.valueOf(value));
    }

    public boolean save() throws NotesException {
        if (noteId == null) {
            noteId = UUID.randomUUID().toString();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file()), StandardCharsets.UTF_8)) {
            items.store(out, null);
        } catch (IOException e) {
            throw new NotesException("Cannot save document " + noteId + ": " + e.getMessage());
        }
        return true;
    }

    public void recycle() throws NotesException {
    }
}
