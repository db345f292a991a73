package callbacks;

import java.util.List;

/**
 * Receives a track selection and hands back its result.
 */
public interface ResultCallback {
    Object getResult();

    /**
     * The lists are raw, so implementations cast their elements.
     */
    void updateSelection(int index, List tracks, List extra);
}
