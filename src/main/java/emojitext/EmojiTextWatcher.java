/*
 * Runs EmojiCompat over each inserted stretch of text as it is typed, adding emoji spans in place.
 */
package emojitext;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Adds emoji spans to the text typed into an EditText.
 */
public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Skips edit-mode previews, an unconfigured EmojiCompat, deletions (before greater than
        // count) and text that is not Spannable, since spans can only be set on a Spannable.
        if (this.editText.isInEditMode() || !EmojiCompat.isConfigured() || before > count || !(s instanceof Spannable)) {
            return;
        }
        if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            // Only the inserted range, start to start+count, is processed, and only after loading
            // has succeeded; text typed earlier stays plain.
            EmojiCompat.get().process(s, start, start + count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
