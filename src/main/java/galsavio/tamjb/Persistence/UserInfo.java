/*
 * A user's database id, name and role. Roles are stored by name in users.role, and Guest, with id
 * 0, stands for requests without a session.
 */
package galsavio.tamjb.Persistence;

public class UserInfo {
    public enum Role { NOBODY, CAT }

    /** Whoever has not logged in. */
    public static final UserInfo Guest = new UserInfo(0, "Guest", Role.NOBODY);

    private final long id;
    private final String name;
    private final Role role;

    public UserInfo(long id, String name, Role role) {
        this.id = id;
        this.name = name;
        this.role = role;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Role getRole() {
        return role;
    }

    public boolean isACat() {
        return role == Role.CAT;
    }
}
