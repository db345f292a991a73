package scheduling;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens a file chooser for the splash screen replacement; the fragment's onActivityResult takes
 * the chosen file.
 */
public final class SplashClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public SplashClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Only sources that can be opened as a stream are offered.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result comes back to the fragment under FILE_SELECT_CODE, and the chooser takes the
        // preference's title.
        this.fragment.startActivityForResult(Intent.createChooser(intent, preference.getTitle()), SettingsFragment.FILE_SELECT_CODE);
        // Returning true marks the click as handled.
        return true;
    }
}
