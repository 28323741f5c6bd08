package ralroto.dcerpc.msrpc;

public class NetrAuthenticatorX {

    public byte[] cred;
    public int timestamp;

    public NetrAuthenticatorX( byte[] cred, int timestamp ) {
        this.cred = cred;
        this.timestamp = timestamp;
    }
}
