package defaults;

import loading.ResponseParser;

/**
 * Creates the default playlist parser.
 */
public interface DefaultFactory {
    ResponseParser createDefault();
}
