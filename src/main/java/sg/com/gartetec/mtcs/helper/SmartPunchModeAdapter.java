/*
 * Supplies a four-entry spinner list for the punch mode: a prompt row, then the booking time,
 * actual time and manual time labels taken from string resources. Position 0 is a placeholder:
 * getItem returns null for it and getItemId returns Constants.SPINNER_VALUE_NO_SELECTION. Each
 * real option returns its position as id. getView reuses or inflates a key-value row and colors
 * the prompt black and each option in the application main color.
 */
package sg.com.gartetec.mtcs.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;

public class SmartPunchModeAdapter extends BaseAdapter
{
    Context context;
    List<String> punchMode;
    
    public SmartPunchModeAdapter(Context context)
    {
        this.context = context;
        // This order fixes the ids at 1 for booking time, 2 for actual time and 3 for manual time.
        // Ids 1 and 2 equal Venue.AUTO_PUNCH_MODE_BOOKING_TIME and AUTO_PUNCH_MODE_ACTUAL_TIME, so
        // reordering breaks that match.
        punchMode = new ArrayList<String>(Arrays.asList("Select Punch Mode", context.getString(R.string.label_booking_time), context.getString(R.string.label_actual_time), context.getString(R.string.label_manual_time)));
    }
    
    @Override
    public int getCount()
    {
        return punchMode.size();
    }

    @Override
    public String getItem(int position)
    {
        // A null item lets callers treat the prompt as no selection.
        return position == 0 ? null : punchMode.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Real ids are positions, e.g. manual time at position 3 gives id 3.
        return position == 0 ? Constants.SPINNER_VALUE_NO_SELECTION : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View returnView = null;
        if (convertView != null)
        {
            returnView = convertView;
        }
        else
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null parent, layout params on the XML root are not applied to the inflated
            // row.
            returnView = inflater.inflate(R.layout.spinner_item_key_value, null);
        }
        TextView tvDescription = (TextView) returnView.findViewById(R.id.tvDescription);

        String punchModeStr = punchMode.get(position);
        // Testing the id keeps the color decision tied to the same no-selection rule callers use.
        if (getItemId(position) == Constants.SPINNER_VALUE_NO_SELECTION)
        {
            tvDescription.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        else
        {
            tvDescription.setTextColor(context.getResources().getColor(R.color.application_main));
        }
        tvDescription.setText(punchModeStr);
        return returnView;
    }
}
