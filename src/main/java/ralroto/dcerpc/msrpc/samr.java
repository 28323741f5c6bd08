package ralroto.dcerpc.msrpc;

/**
 * JCIFS's samr types (SamrRidWithAttributeArray) under the name Netlogon imports.
 */
public class samr extends jcifs.dcerpc.msrpc.samr {
}
