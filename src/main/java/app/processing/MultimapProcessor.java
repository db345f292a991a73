/*
 * An annotation processor that claims no annotations: process returns false on every round, which
 * leaves all annotations to other processors. Its constructor only builds a synchronized list and
 * a HashMultimap.
 */
package app.processing;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.TypeElement;

public final class MultimapProcessor extends AbstractProcessor {

    public MultimapProcessor()
    {
        // The collections are created but not kept.
        Collections.synchronizedList(new ArrayList<>());
        HashMultimap.create();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv)
    {
        return false;
    }
}
