package emojitext;

import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

/**
 * Editable factory that keeps emoji spans working with the layout's change watcher.
 */
public final class EditableFactoryHolder extends Editable.Factory {
    public static final Object lock = new Object();
    public static volatile EditableFactoryHolder instance;
    public static Class watcherClass;

    @Override
    public Editable newEditable(CharSequence source) {
        // Without watcherClass, the plain Editable.Factory result is used and emoji spans get no
        // special handling.
        return watcherClass != null ? SpannableBuilder.create(watcherClass, source) : super.newEditable(source);
    }
}
