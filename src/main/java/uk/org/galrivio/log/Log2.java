/*
 * Routes log calls to every planted LogTree, using a copy-on-write array so readers can loop
 * without taking the lock.
 */
package uk.org.galrivio.log;

import java.util.ArrayList;

public abstract class Log2 {
    public static final ArrayList installedTrees = new ArrayList();
    public static volatile LogTree[] trees = new LogTree[0];
    public static final LogForest forest = new LogForest();

    public static void plant(LogTree tree) {
        synchronized (installedTrees) {
            installedTrees.add(tree);
            trees = (LogTree[]) installedTrees.toArray(new LogTree[0]);
        }
    }

    public static LogForest tag(String tag) {
        for (LogTree tree : trees) {
            // The tag is set in every tree's thread-local slot and is used by the next log call on
            // that thread.
            tree.tag.set(tag);
        }
        return forest;
    }
}
