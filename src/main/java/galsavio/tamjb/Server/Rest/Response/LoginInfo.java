/*
 * Immutable login result for the client, holding the user id, name, role and session token. It is
 * built either from separate values or by copying a UserInfo and adding a token.
 */
package galsavio.tamjb.Server.Rest.Response;

import galsavio.tamjb.Persistence.UserInfo;

public class LoginInfo
{
    public final long id;
    public final String name;
    public final UserInfo.Role role;
    public final String token;

    public LoginInfo( long id, String name, UserInfo.Role role, String token )
    {
        this.id = id;
        this.name = name;
        this.role = role;
        this.token = token;
    }

    public LoginInfo( UserInfo userInfo, String token )
    {
        this.id = userInfo.getId();
        this.name = userInfo.getName();
        this.role = userInfo.getRole();
        this.token = token;
    }
}
