package ralroto.ntlm;

import ralroto.security.Domain;

/**
 * A domain as the domain controller's trust list describes it.
 */
class NtlmDomain extends Domain {
}
