/* Stand-in for the Notes/Domino Java API: the checked exception of every call. */
package lotus.domino;

public class NotesException extends Exception {
    public NotesException(String message) {
        super(message);
    }
}
