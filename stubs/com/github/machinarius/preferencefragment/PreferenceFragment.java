// Stand-in for machinarius' PreferenceFragment (com.github.machinarius.preferencefragment), which is
// built on the old support library: an androidx Fragment that lists android.preference items
// inflated from an XML resource.
package com.github.machinarius.preferencefragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView list;

    /** Adds the preferences of the XML resource to the screen; call it from onCreate or later. */
    public void addPreferencesFromResource(int preferencesResId) {
        if (preferenceManager == null) {
            preferenceManager = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE);
        }
        preferenceScreen = preferenceManager.inflateFromResource(requireActivity(), preferencesResId, preferenceScreen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    /** Called on a tap of a preference; true when handled, which skips the preference's own click. */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        bindPreferences();
        return list;
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        if (list == null || preferenceScreen == null) {
            return;
        }
        preferenceScreen.bind(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (!(item instanceof Preference) || !onPreferenceTreeClick(preferenceScreen, (Preference) item)) {
                    preferenceScreen.onItemClick(parent, view, position, id);
                }
            }
        });
    }
}
