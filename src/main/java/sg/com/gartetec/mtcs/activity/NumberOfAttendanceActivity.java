/*
 * Shows the logged-in user and lets them pick a venue and then one of that venue's current
 * attendances, and fetches the attendance counts from a SOAP web service. The venue spinner gets a
 * placeholder entry first, and the session's selected venue is preselected if it is present. One
 * selection listener serves both spinners: choosing a venue replaces the shared attendances list
 * that AttendanceAdapter reads, and choosing an attendance clears the old counts and enables
 * Check. Check starts WebServiceTask, which posts the selected attendance number off the UI
 * thread. The task pulls a JSON string out of the XML reply, and onPostExecute shows its three
 * counts and closes the progress dialog.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Attendance;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.input.helper.KeyValueAdapter;
import sg.com.gartetec.mtcs.util.NetworkUtil;

public class NumberOfAttendanceActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	private TextView tvLoggedInAs;
	private TextView tvName;
	private TextView tvTotal;
	private TextView tvPunchIn;
	private TextView tvWalkIn;
	private Button btnCheck;
	private ImageButton btnRefresh;

	private Spinner spAttendanceNumber;
	private Spinner spVenue;

	/**
	 * Replaced as a whole rather than modified in place. The adapter reads this field on every
	 * call, so a new assignment followed by notifyDataSetChanged is enough to refresh the spinner.
	 */
	private List<Attendance> attendances;
	private BaseAdapter attendanceAdapter;
	/**
	 * Created on the first Check and reused; dismissed by the task in onPostExecute.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_number_of_attendance);

		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.GONE);

		tvLoggedInAs = (TextView) findViewById(R.id.tvLoggedInAs);
		tvName = (TextView) findViewById(R.id.tvName);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		tvPunchIn = (TextView) findViewById(R.id.tvPunchIn);
		tvWalkIn = (TextView) findViewById(R.id.tvWalkIn);
		btnCheck = (Button) findViewById(R.id.btnCheck);

		spAttendanceNumber = (Spinner) findViewById(R.id.spAttendanceNumber);
		spVenue = (Spinner) findViewById(R.id.spVenue);

		Employee loggedInEmployee = Session.getInstance().getLoggedInEmployee(this);
		String userId = loggedInEmployee.getUserId();
		// A null user id is shown with the platform's unknown-name string.
		if (userId == null) {
			userId = getString(android.R.string.unknownName);
		}
		String loggedInDescription = String.format(getString(R.string.label_logged_in_as), userId);
		tvLoggedInAs.setText(loggedInDescription);
		tvName.setText(loggedInEmployee.getName());

		attendances = new ArrayList<Attendance>();
		attendanceAdapter = new AttendanceAdapter();

		spAttendanceNumber.setAdapter(attendanceAdapter);
		spAttendanceNumber.setOnItemSelectedListener(this);
		spVenue.setOnItemSelectedListener(this);

		List<Venue> venues = getControllerHelper().getMainController().getVenues();
		// Insertion order is kept, so the placeholder is at position 0 and the venues follow in
		// list order; this is why the preselection adds one. For example, a selected venue third
		// in the list (index 2) becomes spinner position 3.
		LinkedHashMap<Long, String> venuesMap = new LinkedHashMap<Long, String>();
		venuesMap.put(Constants.SPINNER_VALUE_NO_SELECTION, getString(R.string.label_select_venue));
		int selectedVenueIndex = -1;
		Venue selectedVenue = Session.getInstance().getSelectedVenue(this);
		int index = 0;
		for (Venue venue : venues) {
			// Compares the long values, because == on two Long objects compares references.
			if (selectedVenue != null && selectedVenue.getVenueId().longValue() == venue.getVenueId().longValue()) {
				selectedVenueIndex = index;
			}
			venuesMap.put(venue.getVenueId(), venue.getName());
			index++;
		}
		KeyValueAdapter adapter = new KeyValueAdapter(this, venuesMap);
		spVenue.setAdapter(adapter);

		if (selectedVenueIndex != -1) {
			spVenue.setSelection(selectedVenueIndex + 1);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Both spinners share this listener and are told apart by view id.
		if (parent.getId() == spVenue.getId()) {
			long venueId = spVenue.getSelectedItemId();
			if (venueId != Constants.SPINNER_VALUE_NO_SELECTION) {
				try {
					Venue venue = getDatabaseHelper().getVenueDao().queryForId(venueId);
					attendances = getControllerHelper().getVenueController().getCurrentAttendanceNumbersByVenue(venue);
					attendanceAdapter.notifyDataSetChanged();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				// Choosing the placeholder empties the attendance spinner.
				attendances = new ArrayList<Attendance>();
				attendanceAdapter.notifyDataSetChanged();
			}
		} else if (parent.getId() == spAttendanceNumber.getId()) {
			// Counts from an earlier check are cleared so they are never shown next to a different
			// attendance.
			tvWalkIn.setText("");
			tvTotal.setText("");
			tvPunchIn.setText("");
			Attendance attendance = (Attendance) spAttendanceNumber.getSelectedItem();
			// Check is enabled only while an attendance is selected.
			if (attendance == null) {
				btnCheck.setEnabled(false);
			} else {
				btnCheck.setEnabled(true);
			}

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Spinner adapter over the attendances field; each item id is the attendance id, and each row
	 * shows its number as the header and its details below.
	 */
	private class AttendanceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return attendances.size();
		}

		@Override
		public Object getItem(int position) {
			return attendances.get(position);
		}

		@Override
		public long getItemId(int position) {
			return attendances.get(position).getAttendanceId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given, and inflates a new one only when
			// needed.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_attendance_detail, null);
			}
			TextView header = (TextView) convertView.findViewById(R.id.tvHeader);
			TextView details = (TextView) convertView.findViewById(R.id.tvDetails);

			Attendance attendance = attendances.get(position);

			header.setText(attendance.getAttendanceNumber());
			details.setText(attendance.getDetails());

			return convertView;
		}
	}

	public void btnCheck_onClick(View view) {
		// The network check happens before the progress dialog is shown, so no dialog appears when
		// there is no connection.
		if (!NetworkUtil.haveInternet(this)) {
			getDialogUtil().showErrorDialog(getString(R.string.msg_no_network));
		} else {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			// Not cancelable, so the user must wait until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("Fetch number of attendance from server.");
			progressDialog.show();
			// launch web service
			WebServiceTask task = new WebServiceTask();
			task.execute();
		}
	}

	private class WebServiceTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The placeholder @@ in the envelope is replaced with the selected attendance number
			// before sending.
			String reqBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns7534=\"http://tempuri.org/Imports\"><SOAP-ENV:Body><GetNumbersByAttendanceNo xmlns=\"http://tempuri.org/\"><attendanceListNo>@@</attendanceListNo></GetNumbersByAttendanceNo></SOAP-ENV:Body></SOAP-ENV:Envelope>";
			String soapUrl = "http://www.attendance-host.example/ServiceHost/Operation/MobileService/NumbersOfAttendanceService.svc";
			String result = null;

			// Read when the task runs. A null selection throws inside the try block and ends as a
			// null result, which shows the failure toast.
			Attendance selectedItem = (Attendance) spAttendanceNumber.getSelectedItem();

			try {
				reqBody = reqBody.replace("@@", selectedItem.getAttendanceNumber());

				StringEntity entity = new StringEntity(reqBody);
				HttpPost httppost = new HttpPost(soapUrl);
				httppost.setHeader("SOAPAction", "http://tempuri.org/INumbersOfAttendanceService/GetNumbersByAttendanceNo");
				httppost.addHeader("Host", "www.attendance-host.example");
				httppost.addHeader("Content-Type", "text/xml; charset=utf-8");
				httppost.setEntity(entity);

				HttpClient httpclient = new DefaultHttpClient();

				// Connection timeout of 30000 ms.
				httpclient.getParams().setParameter("http.connection.timeout", 30000); // 30 secs
				// make POST request to the given URL
				BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);
				// receive response as inputStream
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// The body is read only when a positive length is declared; an unknown length
					// (-1) or zero leaves the result null.
					int length = (int) httpResponse.getEntity().getContentLength();
					if (length > 0) {
						InputStream ips = httpResponse.getEntity().getContent();
						byte[] buffer = new byte[length];
						new DataInputStream(ips).readFully(buffer);
						ips.close();

						String rsp = new String(buffer, "UTF8");
						// The reply is split on CRLF and only the first line starting with "<" is
						// parsed as XML; nextTag moves the parser onto its root element.
						String[] tokens = rsp.split("\r\n");
						for (int i = 0; i < tokens.length; i++) {
							if (tokens[i].startsWith("<")) {

								InputStream in = new ByteArrayInputStream(tokens[i].getBytes("UTF-8"));
								XmlPullParser xmlParser = Xml.newPullParser();
								xmlParser.setInput(in, "UTF-8");
								xmlParser.nextTag();
								result = readFeed(xmlParser);
								in.close();
								break;
							}
						}
					}
				}
				httpclient.getConnectionManager().shutdown();
			}

			catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Walks forward through nested start tags and returns the text right after the first
		 * GetNumbersByAttendanceNoResult start tag. It returns null as soon as an end tag is met
		 * before that.
		 */
		private String readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
			String result = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("GetNumbersByAttendanceNoResult")) {
						if (parser.next() == XmlPullParser.TEXT) {
							result = parser.getText();
							break;
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The result text is parsed as a JSON object. For example,
			// {"TotalNumber":12,"PunchInNumber":8,"WalkInNumber":4} sets total to "12", punch-in
			// to "8" and walk-in to "4".
			if (result != null) {
				JsonParser parser = new JsonParser();
				JsonObject o = parser.parse(result).getAsJsonObject();
				tvTotal.setText(o.get("TotalNumber").getAsString());
				tvPunchIn.setText(o.get("PunchInNumber").getAsString());
				tvWalkIn.setText(o.get("WalkInNumber").getAsString());
			} else {
				Toast.makeText(NumberOfAttendanceActivity.this, "Cannot fetch data from server, please try again later.", Toast.LENGTH_SHORT).show();
			}
			// Dismissed on both success and failure, so the non-cancelable dialog always closes.
			progressDialog.dismiss();
		}

	}

}
