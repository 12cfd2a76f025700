/*
 * Supplies a three-entry spinner list for the capture method: a prompt row, then the barcode and
 * NFC labels taken from string resources. Position 0 is a placeholder: getItem returns null for it
 * and getItemId returns Constants.SPINNER_VALUE_NO_SELECTION. Each real option returns its
 * position as id. getView reuses or inflates a key-value row and colors the prompt black and each
 * option in the application main color.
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

public class SmartCaptureIDMethodAdapter extends BaseAdapter
{
    Context context;
    List<String> captureMode;
    
    public SmartCaptureIDMethodAdapter(Context context)
    {
        this.context = context;
        // This order fixes the ids at 1 for barcode and 2 for NFC, so reordering changes what
        // callers receive.
        captureMode = new ArrayList<String>(Arrays.asList("Select Capture Mode", context.getString(R.string.label_barcode), context.getString(R.string.label_nfc)));
    }
    
    @Override
    public int getCount()
    {
        return captureMode.size();
    }

    @Override
    public String getItem(int position)
    {
        // A null item lets callers treat the prompt as no selection.
        return position == 0 ? null : captureMode.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Real ids are positions, e.g. NFC at position 2 gives id 2.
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

        String captureModeStr = captureMode.get(position);
        // Testing the id keeps the color decision tied to the same no-selection rule callers use.
        if (getItemId(position) == Constants.SPINNER_VALUE_NO_SELECTION)
        {
            tvDescription.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        else
        {
            tvDescription.setTextColor(context.getResources().getColor(R.color.application_main));
        }
        tvDescription.setText(captureModeStr);
        return returnView;
    }
}
