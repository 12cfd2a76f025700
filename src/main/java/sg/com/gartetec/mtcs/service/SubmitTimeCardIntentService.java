/*
 * Submits every locally unsubmitted time card to the server under a wake lock and keeps retrying
 * until none remain. Before sending, cards that have clock-in or clock-out coordinates but no
 * address get one by reverse geocoding, and each change is saved. The whole list is then
 * serialized, packaged and posted in one request, and a successful reply is passed to the
 * controller to process. Finally the unsubmitted list is queried again: leftovers schedule the
 * receiver to run this service again in 60 seconds, while an empty list sends
 * ACTION_TIME_CARD_SUBMITTED.
 */
package sg.com.gartetec.mtcs.service;

import android.content.Intent;
import android.location.Geocoder;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.controller.ControllerHelper;
import sg.com.gartetec.mtcs.controller.TimeCardController;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.network.NetworkClient;
import sg.com.gartetec.mtcs.network.Response;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.util.JsonUtil;
import sg.com.gartetec.mtcs.util.LocationUtil;

public class SubmitTimeCardIntentService extends WakefulIntentService {
	public SubmitTimeCardIntentService() {
		super(SubmitTimeCardIntentService.class.getName());
	}
	
	@Override
	protected void doWakefulWork(Intent intentArg) {
		ControllerHelper controllerHelper = Session.getInstance().getControllerHelper(this);
		
		TimeCardController timeCardController = controllerHelper.getTimeCardController();
		List<TimeCard> unsubmittedTimeCardList = timeCardController.getUnsubmittedTimeCardList();
		int unsubmittedTimeCardListSize = unsubmittedTimeCardList.size();
		// With no unsubmitted cards the service does nothing, neither scheduling a retry nor
		// broadcasting.
		if(unsubmittedTimeCardListSize != 0){
			Log.d(Constants.APPLICATION_TAG, "Submitting time card(s)");
		
			Geocoder geocoder = new Geocoder(this);
			
			for(TimeCard unsubmittedTimeCard : unsubmittedTimeCardList){
				// Addresses are filled only where coordinates exist and no address is stored, so a
				// card already geocoded is not looked up again; a card missing both the in and the
				// out address is saved twice.
				if(unsubmittedTimeCard.getInLatitude() != null 
						&& unsubmittedTimeCard.getInLongitude() != null
						&& unsubmittedTimeCard.getInAddress() == null){
					String address = 
						LocationUtil.reverseGeocode(
							geocoder, 
							unsubmittedTimeCard.getInLatitude(), 
							unsubmittedTimeCard.getInLongitude());
					unsubmittedTimeCard.setInAddress(address);
					
					timeCardController.saveTimeCard(unsubmittedTimeCard);
				}
				
				if(unsubmittedTimeCard.getOutLatitude() != null 
						&& unsubmittedTimeCard.getOutLongitude() != null
						&& unsubmittedTimeCard.getOutAddress() == null){
					String address = 
						LocationUtil.reverseGeocode(
							geocoder, 
							unsubmittedTimeCard.getOutLatitude(), 
							unsubmittedTimeCard.getOutLongitude());
					unsubmittedTimeCard.setOutAddress(address);
					
					timeCardController.saveTimeCard(unsubmittedTimeCard);
				}
			}
			
			NetworkClient networkClient = new NetworkClient(this);
			
			Gson gson = JsonUtil.getGson();
			// Serialization comes after the geocoding loop so that the new addresses travel in the
			// request.
			JsonElement unsubmittedTimeCardJson = gson.toJsonTree(unsubmittedTimeCardList);
			JsonElement unsubmittedTimeCardJsonPackaged = 
				JsonUtil.packageJson(this, unsubmittedTimeCardJson);
			String unsubmittedTimeCardJsonString = gson.toJson(unsubmittedTimeCardJsonPackaged);
			byte[] byteUnsubmittedTimeCardJson = unsubmittedTimeCardJsonString.getBytes();
			
			Log.d(Constants.APPLICATION_TAG, Constants.getScriptUrl(Constants.SCRIPT_TIME_CARD_SUBMIT));
			Log.d(Constants.APPLICATION_TAG, unsubmittedTimeCardJsonString);
			
			Response response = 
				networkClient.post(
					Constants.getScriptUrl(Constants.SCRIPT_TIME_CARD_SUBMIT), 
					null, 
					byteUnsubmittedTimeCardJson);
			
			if(response != null && networkClient.errorMessage() == null && response.status == 200){
				String timeCardResponseJsonString = new String(response.body);
				
				Log.d(Constants.APPLICATION_TAG, timeCardResponseJsonString);
				
				timeCardController.handleServerResponseJsonString(timeCardResponseJsonString);
			}
			
			// Re-querying instead of reading the reply means that a failed post, or any card still
			// unsubmitted after the reply is handled, leads to another attempt a minute later.
			int unsubmittedTimeCardSize = 
				timeCardController.getUnsubmittedTimeCardList().size();
			if(unsubmittedTimeCardSize > 0){
				SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 60);
			}else{
				Intent intent = new Intent(Constants.ACTION_TIME_CARD_SUBMITTED);
				sendBroadcast(intent);
			}
		}
	}
}
