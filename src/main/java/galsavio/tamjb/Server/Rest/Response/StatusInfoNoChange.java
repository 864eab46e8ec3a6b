package galsavio.tamjb.Server.Rest.Response;

public class StatusInfoNoChange
{
    // Number to send back to client to indicate it should keep the
    // status info it already has
    public final int nc = 1;
    public static final StatusInfoNoChange NoChange = new StatusInfoNoChange();
}
