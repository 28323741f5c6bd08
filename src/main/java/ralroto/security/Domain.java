package ralroto.security;

/**
 * The properties of one authentication domain, such as domain.netbios.name and domain.dns.name.
 */
public class Domain extends Properties {
}
