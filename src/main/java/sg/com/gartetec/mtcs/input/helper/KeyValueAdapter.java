/*
 * Presents an ordered map of long keys to text labels as spinner or list rows. The constructor
 * copies the map's keys into a list in the map's insertion order, so a row position maps to a key,
 * and that key both fetches the label and serves as the row id. getView binds the label to a
 * reused or newly inflated row and colors the text by whether the key is the no-selection value.
 */
package sg.com.gartetec.mtcs.input.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;

public class KeyValueAdapter extends BaseAdapter implements SpinnerAdapter {
	private final Context context;
	private final LinkedHashMap<Long, String> objects;
	/**
	 * Position-to-key index, built once in the constructor; keys put into the map later get no
	 * position here.
	 */
	private List<Long> keysPosition;
	
	public KeyValueAdapter(Context context, LinkedHashMap<Long, String> objects) {
		this.context = context;
		this.objects = objects;
		this.keysPosition = new ArrayList<Long>();
		Set<Long> keys = objects.keySet();
		for (Long key : keys) {
			this.keysPosition.add(key);
		}
	}
	
	public LinkedHashMap<Long, String> getDataMap() {
		return objects;
	}
    
    @Override
    public int getCount() {
        return objects.size();
    }
    
    @Override
    public Object getItem(int position) {
        return objects.get(keysPosition.get(position));
    }
    
    @Override
    public long getItemId(int position) {
        // The row id is the map key itself; for example, a map {5: "A", 9: "B"} gives id 9 at
        // position 1.
        return keysPosition.get(position).longValue();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View returnView = null;
        if (convertView != null) {
            returnView = convertView;
        } else {
            returnView = LayoutInflater.from(context).inflate(R.layout.spinner_item_key_value, null);
        }
        
        String description = objects.get(keysPosition.get(position));
        TextView tvDescription = (TextView) returnView.findViewById(R.id.tvDescription);
        if (keysPosition.get(position) == Constants.SPINNER_VALUE_NO_SELECTION) {
        	tvDescription.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
        	tvDescription.setTextColor(context.getResources().getColor(R.color.application_main));
        }
        tvDescription.setText(description);
        
        return returnView;
    }
}
