/*
 * Checkbox preference whose title may wrap across several lines; all other behaviour comes from
 * CheckBoxPreference.
 */
package quavonix.opera.radio.ws;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is found by the framework id; the null check covers preference layouts that
        // have no such view.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) {
            // Applied on every bind because holders are reused, so each bound row gets a
            // multi-line title.
            textView.setSingleLine(false);
        }
    }
}
