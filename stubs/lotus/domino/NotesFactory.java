/* Stand-in for the Notes/Domino Java API: the factory hands out a session. */
package lotus.domino;

public class NotesFactory {
    public static Session createSession() throws NotesException {
        return new Session();
    }
}
