/*
 * Runs a two-step update exchange for the logged-in employee under a wake lock. It first posts the
 * employee's update-table records to the check script; the server answers with a JSON array, and
 * an empty array ends the work. Otherwise the controller turns that array into an update-date
 * list, which is posted with the employee id to the update script, and the array that comes back
 * is handed to the controller to apply. Any failed request ends the work without a retry, and when
 * no employee is logged in nothing is sent.
 */
package sg.com.gartetec.mtcs.service;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.controller.ControllerHelper;
import sg.com.gartetec.mtcs.controller.FetchDataController;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.UpdateTable;
import sg.com.gartetec.mtcs.network.NetworkClient;
import sg.com.gartetec.mtcs.network.Response;
import sg.com.gartetec.mtcs.util.JsonUtil;

public class CheckUpdateIntentService extends WakefulIntentService {
	public CheckUpdateIntentService() {
		super(CheckUpdateIntentService.class.getName());
	}
	
	@Override
	protected void doWakefulWork(Intent intentArg) {
		Employee employee = Session.getInstance().getLoggedInEmployee(this);
        if (employee != null) {
        	ControllerHelper controllerHelper = Session.getInstance().getControllerHelper(this);
			FetchDataController fetchDataController = controllerHelper.getFetchDataController();
			List<UpdateTable> updateTables = fetchDataController.getUpdateTables(employee.getEmployeeId());
			
			Log.d(Constants.APPLICATION_TAG, "Checking for updates");
			
			Gson gson = JsonUtil.getGson();
			JsonElement json = gson.toJsonTree(updateTables);
            // packageJson wraps each outgoing body, both here and for the second request.
            json = JsonUtil.packageJson(this, json);
            
            String jsonString = json.toString();
            
            NetworkClient networkClient = new NetworkClient(this);
        	
        	Response response = networkClient.post(Constants.getScriptUrl(Constants.SCRIPT_CHECK_SHOULD_UPDATE), null, jsonString.getBytes());
        	if(response != null && networkClient.errorMessage() == null && response.status == 200) {
        		String serverResponse = new String(response.body);
        		Log.d(Constants.APPLICATION_TAG, serverResponse);
        		
        		JsonParser parser = new JsonParser();
        		// A body that is not a JSON array makes getAsJsonArray throw, so the server has to
        		// answer with an array, even an empty one.
        		JsonArray responseJsonArray = parser.parse(serverResponse).getAsJsonArray();
        		
        		int responseSize = responseJsonArray.size();
        		
        		if(responseSize != 0) {
        			FetchDataController fdController = controllerHelper.getFetchDataController();
        			JsonArray jsonUpdateDatetimeList = fdController.getTablesToUpdateInfo(employee, responseJsonArray);
        			// Before packaging, the second request has the shape {"employeeId": ...,
        			// "updateDatetimeList": [...]}.
        			JsonObject requestJSONObject = new JsonObject();
        			requestJSONObject.addProperty("employeeId", employee.getEmployeeId());
        			requestJSONObject.add("updateDatetimeList", jsonUpdateDatetimeList);
        		
        			Log.d(Constants.APPLICATION_TAG, Constants.SCRIPT_DO_UPDATE);

        			response = networkClient.post(Constants.getScriptUrl(Constants.SCRIPT_DO_UPDATE), null, JsonUtil.packageJson(this, requestJSONObject).toString().getBytes());
        			if(response != null && networkClient.errorMessage() == null && response.status == 200) {
        				serverResponse = new String(response.body);
        				Log.d(Constants.APPLICATION_TAG, serverResponse);
        				responseJsonArray = parser.parse(serverResponse).getAsJsonArray();
	         			// handleUpdates runs only after both requests returned HTTP 200 with no
	         			// client error.
	         			controllerHelper.getFetchDataController().handleUpdates(responseJsonArray);
        			}
        		}
        	}
        }
	}
}
