/* Stand-in for the Notes/Domino Java API: the common base of all objects. */
package lotus.domino;

public interface Base {
    void recycle() throws NotesException;
}
