/*
 * Holds a mood's database id and name; only the id has a getter.
 */
package galsavio.tamjb.Persistence;

public class Mood {
    private final long id;
    private final String name;

    public Mood(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }
}
