/*
 * Turns coordinates into one line of address text, asking the geocoder for a single match.
 */
package sg.com.gartetec.mtcs.util;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class LocationUtil {

    /**
     * The address lines of the first match for the coordinates, joined by ", ", or null when the
     * lookup fails or finds nothing.
     */
    public static String reverseGeocode(Geocoder geocoder, Double latitude, Double longitude) {
        try {
            // A blocking call that can use the network; BaseLocationActivity runs it off the main
            // thread.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder lines = new StringBuilder();
            // getMaxAddressLineIndex is the last index, hence the <=. Lines A and B give A, B, and
            // an address with no lines (index -1) gives an empty string.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    lines.append(", ");
                }
                lines.append(address.getAddressLine(i));
            }
            return lines.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
