/*
 * Builds the settings screen. A new root screen is filled from the general preferences XML, and
 * the about entry gets a version summary and opens AboutActivity when clicked. The root key then
 * goes to the replace-fragment navigation strategy, which handles nested screens. Once the view
 * exists, onViewCreated adjusts the list's padding, dividers and focus.
 */
package com.evvano.biblestoryforchildren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.XpPreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.utils.Utils;

import net.xpece.android.support.preference.PreferenceDividerDecoration;
import net.xpece.android.support.preference.PreferenceScreenNavigationStrategy;

public class SettingsFragment extends XpPreferenceFragment {

    public final static String TAG = "SettingsFragment";

    /**
     * Stores rootKey under ARG_PREFERENCE_ROOT, so the fragment can be rebuilt showing the same
     * screen.
     */
    public static SettingsFragment newInstance(@Nullable String rootKey) {
        Bundle args = new Bundle();
        args.putString(ARG_PREFERENCE_ROOT, rootKey);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String[] getCustomDefaultPackages() {
        // Package the library searches for preference classes that the XML names without a full
        // package prefix.
        return new String[]{"com.evvano.biblestoryforchildren"};
    }

    @Override
    public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext()));
        addPreferencesFromResource(R.xml.pref_general);

        Preference prefAbout = findPreference("subs_screen_about");
        prefAbout.setSummary(
                getString(R.string.version) + " " + Utils.getAppVersion(getActivity())
        );

        prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(i);
                return false;
            }
        });

        // Called after the screen is built and the listeners are set, passing rootKey so the
        // navigation strategy acts on the finished screen.
        PreferenceScreenNavigationStrategy.ReplaceFragment.onCreatePreferences(this, rootKey);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView listView = getListView();

        // Keep 8dp gap above first item and below last item.
        int v = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // The 8dp value is first converted to pixels for this display: density 2.0 gives 16 px top
        // and bottom.
        listView.setPadding(0, v, 0, v);
        // This decoration draws no lines between items, and setDivider(null) clears the fragment's
        // own divider so the two never both draw.
        listView.addItemDecoration(new PreferenceDividerDecoration(getContext()).drawBetweenItems(false).paddingDp(listView.getContext(), 8));
        setDivider(null);

        listView.setFocusable(false);
    }
}
