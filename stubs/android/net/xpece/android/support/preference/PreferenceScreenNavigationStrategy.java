/*
 * Stand-in for the xpece support-preference library (net.xpece.android:support-preference is not
 * served): the strategy that shows a nested preference screen in place of the whole screen.
 */
package net.xpece.android.support.preference;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public final class PreferenceScreenNavigationStrategy {

    private PreferenceScreenNavigationStrategy() {
    }

    public static final class ReplaceFragment {

        private ReplaceFragment() {
        }

        /**
         * With a root key, the fragment shows the nested screen of that key; without one, the
         * whole screen stays.
         */
        public static void onCreatePreferences(PreferenceFragmentCompat fragment, String rootKey) {
            if (rootKey != null) {
                Preference screen = fragment.findPreference(rootKey);
                if (screen instanceof PreferenceScreen) {
                    fragment.setPreferenceScreen((PreferenceScreen) screen);
                }
            }
        }
    }
}
