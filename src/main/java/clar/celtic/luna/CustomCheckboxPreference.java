/*
 * A checkbox preference whose title can wrap onto several lines: after the normal binding, the
 * TextView with the id android.R.id.title is taken out of single-line mode. The four constructors
 * only pass their arguments on to the superclass.
 */
package clar.celtic.luna;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // The row layout may have no view with this id, and in that case nothing is changed.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
