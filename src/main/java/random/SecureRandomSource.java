package random;

import java.security.SecureRandom;

/**
 * A per-thread source of secure random values (kind 2 of ThreadLocalSource).
 */
public final class SecureRandomSource extends SecureRandom {
}
