/*
 * Stores a time of day as a millisecond timestamp and edits it through a dialog that holds a
 * TimePicker. The dialog view is created first and then filled from the shared calendar's hour and
 * minute. On a positive close the picker values go back into that same calendar with seconds set
 * to zero, the summary is refreshed, and the millis are persisted only if the change listener
 * accepts them. The initial value comes from the persisted long, a stored numeric string, the XML
 * default string or the current time.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.signage.lab.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference
{
    /**
     * Single holder of the chosen time. getSummary and onBindDialogView read it, while
     * onDialogClosed and onSetInitialValue write it. Its date part is whatever the initial
     * timestamp carried, because only hour, minute and second are ever changed.
     */
    public final GregorianCalendar calendar;
    /**
     * Set by onCreateDialogView. onBindDialogView and onDialogClosed dereference it, so they
     * depend on the dialog view having been created first.
     */
    public TimePicker _picker = null;

    public TimePreference(Context ctxt)
    {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs)
    {
        super(ctxt, attrs);
        setPositiveButtonText(R.string.prefs_set);
        setNegativeButtonText(R.string.prefs_cancel);
        calendar = new GregorianCalendar();
    }

    /**
     * Get the summary for this preference to be displayed on the preference screen
     * @return The text to display
     */
    @Override
    public final CharSequence getSummary() {
        if(calendar == null)
            return null;

        // Uses the default locale's time style, so only the time-of-day part of the calendar
        // appears in the summary.
        DateFormat dateFormat = DateFormat.getTimeInstance();
        String strDate = dateFormat.format(new Date(calendar.getTimeInMillis()));

        return strDate;
    }

    @Override
    public final void onBindDialogView(View v)
    {
        super.onBindDialogView(v);
        // Loads the picker from the calendar each time the dialog binds, so reopening the dialog
        // after a cancel shows the last accepted time again.
        _picker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
        _picker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
    }

    @Override
    public final View onCreateDialogView()
    {
        _picker = new TimePicker(getContext());

        return(_picker);
    }

    @Override
    public final void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            // The local name shadows the field but refers to the same object. The sets below
            // therefore change the shared calendar even when the listener later rejects the value.
            Calendar calendar = this.calendar;
            calendar.set(Calendar.HOUR_OF_DAY, _picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, _picker.getCurrentMinute());
            // Setting seconds to zero makes the stored millis match what the picker showed.
            // Milliseconds are not touched and keep whatever value the calendar already had.
            calendar.set(Calendar.SECOND, 0);

            // Update summary
            this.setSummary(this.getSummary());

            // If the listener returns false, nothing is persisted and no change is notified, yet
            // the calendar and summary already show the new time.
            if (callChangeListener(calendar.getTimeInMillis()))
            {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index)
    {
        // The XML default is returned as a string; onSetInitialValue parses it as a millisecond
        // count.
        return(a.getString(index));
    }

    @Override
    public final void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        if (restoreValue)
        {
            if (defaultValue == null)
            {
                long value;

                try
                {
                    // The current time is the fallback when nothing is stored under the key.
                    value = getPersistedLong(System.currentTimeMillis());
                }
                catch (ClassCastException e)
                {
                    // A ClassCastException means the key holds a value that is not a long. It is
                    // read back as a string and parsed: for example "3600000" gives 3600000 ms,
                    // while a non-numeric string falls back to the current time.
                    String stored = getPreferenceManager().getSharedPreferences().getString(this.getKey(), "" + System.currentTimeMillis());

                    try
                    {
                        value = Long.parseLong(stored);
                    }
                    catch (NumberFormatException e2)
                    {
                        value = System.currentTimeMillis();
                    }
                }

                this.calendar.setTimeInMillis(value);
            }
            else
            {
                // Reads the persisted value as a string, using the XML default when nothing is
                // stored, and parses the result as millis.
                this.calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
            }
        }
        else
        {
            if (defaultValue == null)
            {
                this.calendar.setTimeInMillis(System.currentTimeMillis());
            }
            else
            {
                // The default string is taken as millis, so "0" sets the calendar to the epoch
                // instant, shown in the local time zone.
                this.calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
            }
        }

        // Update summary
        this.setSummary(this.getSummary());
    }
}
