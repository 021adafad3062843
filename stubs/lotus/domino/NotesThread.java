/* Stand-in for the Notes/Domino Java API: a folder needs no thread setup. */
package lotus.domino;

public class NotesThread {
    public static void sinitThread() {
    }

    public static void stermThread() {
    }
}
