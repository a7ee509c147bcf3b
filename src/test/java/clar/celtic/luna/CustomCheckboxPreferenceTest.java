/*
 * Checks that CustomCheckboxPreference lets its title wrap onto more lines. The test inflates the
 * preference's own layout, confirms that the title starts out single-line, binds the view, and
 * then expects the single-line setting to be gone.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleIsNotSingleLine() {
        // The preference theme overlay supplies the attributes that the preference layout needs in
        // order to inflate.
        Context context = new ContextThemeWrapper(Host.app(), R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine()); // as the library's layout has it

        // createInstanceForTests wraps the inflated view in a holder without needing a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
    }
}
