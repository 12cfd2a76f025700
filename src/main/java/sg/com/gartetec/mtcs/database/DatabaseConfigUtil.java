/*
 * Writes the ORMLite table configuration file ormlite_config.txt when run as a standalone program.
 */
package sg.com.gartetec.mtcs.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}
}
