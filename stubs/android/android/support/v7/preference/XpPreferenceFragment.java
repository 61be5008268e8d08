/*
 * Stand-in for the xpece support-preference library (net.xpece.android:support-preference is not
 * served), on preference-v7: a PreferenceFragmentCompat that hands onCreatePreferences on to
 * onCreatePreferences2.
 */
package android.support.v7.preference;

import android.os.Bundle;

public abstract class XpPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);

    /**
     * Packages searched for preference classes named without one; none beyond preference-v7's.
     */
    public String[] getCustomDefaultPackages() {
        return null;
    }
}
