/*
 * Supplies a three-entry spinner list: a prompt row, then the actual time and manual time labels
 * taken from string resources. Position 0 is a placeholder: getItem returns null for it and
 * getItemId returns Constants.SPINNER_VALUE_NO_SELECTION. The other rows return their position as
 * id. getView reuses or inflates a key-value row and colors the prompt black and each real option
 * in the application main color.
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

public class OneTimeModeOptionsAdapter extends BaseAdapter
{
    Context context;
    List<String> options;
    
    public OneTimeModeOptionsAdapter(Context context)
    {
        this.context = context;
        // The prompt text is fixed while the options come from resources. This order fixes the ids
        // at 1 for actual time and 2 for manual time, so reordering changes what callers receive.
        options = new ArrayList<String>(Arrays.asList("Select Options", context.getString(R.string.label_actual_time), context.getString(R.string.label_manual_time)));
    }
    
    @Override
    public int getCount()
    {
        return options.size();
    }

    @Override
    public String getItem(int position)
    {
        // A null item lets callers treat the prompt as no selection.
        return position == 0 ? null : options.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Real ids are just positions, e.g. manual time at position 2 gives id 2.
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

        String optionsStr = options.get(position);
        // Testing the id rather than the position keeps the prompt's color decision tied to the
        // same rule callers use to detect no selection.
        if (getItemId(position) == Constants.SPINNER_VALUE_NO_SELECTION)
        {
            tvDescription.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        else
        {
            tvDescription.setTextColor(context.getResources().getColor(R.color.application_main));
        }
        tvDescription.setText(optionsStr);
        return returnView;
    }
}
