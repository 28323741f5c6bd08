package ralroto.ntlm;

import ralroto.security.Properties;

/**
 * The account that a successful logon names, filled by Netlogon.validate.
 */
public class NtlmAccount extends Properties {
}
