/*
 * Shows the forum settings screen for one module from the forum_settings preference resource.
 * onCreate takes the module id from the arguments, finishing the host activity when the id is
 * missing, then moves the signature preference to a key that carries the module id and loads that
 * key's stored text. The theme is applied again on each resume and configuration change.
 */
package app.forum.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.core.theme.ThemeHelper;
import app.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.github.machinarius.preferencefragment.PreferenceFragment;

public class ForumSettingsFragment extends PreferenceFragment {

    public ApplicationContext appContext;
    public long moduleId;

    public EditTextPreference signaturePref;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();

        try {

            // The arguments are read before super.onCreate; a null bundle leaves moduleId at 0
            // instead of finishing the activity.
            final Bundle bundle = this.getArguments();
            if (bundle != null) {
                if (bundle.containsKey("ARG_MODULE_ID")) {
                    moduleId = bundle.getLong("ARG_MODULE_ID");
                }
                else {
                    this.getActivity().finish();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(ke.news.kenya.R.xml.forum_settings);

        // The signature is stored per module
        signaturePref = (EditTextPreference) this.findPreference("FORUM_SETTINGS_SIGNATURE");
        // The key gets the module id as a suffix, so module 42 uses FORUM_SETTINGS_SIGNATURE_42,
        // and each module saves its own signature.
        signaturePref.setKey("FORUM_SETTINGS_SIGNATURE_" + moduleId);
        // The text was loaded under the resource's key: show the module's own.
        signaturePref.setText(signaturePref.getSharedPreferences().getString(signaturePref.getKey(), null));

    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume.
        ThemeHelper.applyTheme(this.getActivity());
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeHelper.applyTheme(this.getActivity());
    }
}
