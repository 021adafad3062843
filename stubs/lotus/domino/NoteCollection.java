/* Stand-in for the Notes/Domino Java API: a note collection selects shared-field notes. */
package lotus.domino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteCollection implements Base {
    private static final Pattern IS_MEMBER =
            Pattern.compile("\\s*@IsMember\\(\\s*\"([^\"]*)\"\\s*;\\s*(\\$?\\w+)\\s*\\)\\s*");
    private final Database db;
    private boolean sharedFields;
    private String text;
    private String item;
    private final List<String> ids = new ArrayList<>();

    NoteCollection(Database db, boolean selectAllFlag) {
        this.db = db;
        sharedFields = selectAllFlag;
    }

    public void setSelectSharedFields(boolean flag) {
        sharedFields = flag;
    }

    public void setSelectionFormula(String formula) throws NotesException {
        Matcher m = IS_MEMBER.matcher(formula);
        if (!m.matches()) {
            throw new NotesException("Unsupported selection formula: " + formula);
        }
        text = m.group(1);
        item = m.group(2);
    }

    public void buildCollection() throws NotesException {
        ids.clear();
        if (!sharedFields) {
            return;
        }
        for (String id : db.list("SharedFields")) {
            if (item == null || Arrays.asList(new Document(db, id).getItemValueString(item).split(";")).contains(text)) {
                ids.add(id);
            }
        }
    }

    public int getCount() throws NotesException {
        return ids.size();
    }

    public String getFirstNoteID() throws NotesException {
        return ids.isEmpty() ? "" : ids.get(0);
    }

    public void recycle() throws NotesException {
    }
}
