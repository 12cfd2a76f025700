package sg.com.gartetec.mtcs.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Utility functions help with Json serialisation.
 */
public class JsonUtil {

    /**
     * Package a json object to include additional parameters and data. The data is wrapped inside
     * a data property.
     *
     * @param context Current context.
     * @param jsonElement Data to encapsulate within the package.
     * @return JsonObject (the package) with encapsulated data.
     */
    public static JsonObject packageJson(Context context, JsonElement jsonElement) {
        // The envelope always has the keys installation_code, version, model and data.
        JsonObject returnObject = new JsonObject();

        // Append installation code.
        String installationCode = Installation.id(context);
        returnObject.addProperty("installation_code", installationCode);

        // Append model parameter.
        String model = (Build.PRODUCT == null ? "" : Build.PRODUCT) + " / " + (Build.MODEL == null ? "" : Build.MODEL);

        // Append version parameter.
        String version = "Not Available";

        try {
            // If the package is not found, version stays "Not Available". A null versionName is
            // added as a Json null.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        returnObject.addProperty("version", version);
        // The model is "PRODUCT / MODEL" with a missing part left empty, e.g. "foo / ".
        returnObject.addProperty("model", model);
        returnObject.add("data", jsonElement);
        return returnObject;
    }

    /**
     * Get Json engine.
     *
     * @return JSON engine.
     */
    public static Gson getGson() {
        // Only fields annotated with @Expose are serialised, e.g.
        // "@Expose(serialize = true, deserialize = true)".
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();
        // Because of serializeNulls, exposed fields that are null are written as null rather than
        // omitted. A new Gson is built on every call.
        return gson;
    }

}
