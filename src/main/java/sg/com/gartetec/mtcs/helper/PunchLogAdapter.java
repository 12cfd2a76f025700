/*
 * Lists up to 400 time cards that match a filter text, fetched through the activity's controller
 * helper, and renders each as a punch log row with name, staff number, punch in and out times and
 * a pending submission marker. filterTimeCard replaces the whole list and notifies the view. The
 * constructor calls it with an empty filter, so a list is loaded before any count or view request.
 * getView takes the shown name and number from the employee record when one is found and otherwise
 * falls back to values saved on the time card.
 */
package sg.com.gartetec.mtcs.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.util.DateUtil;

public class PunchLogAdapter extends BaseAdapter
{
    /**
     * Replaced wholesale on each filter and limited by the cap of 400 passed to
     * getFilteredTimeCards.
     */
    private List<TimeCard> timeCardList;
    private BaseActivity activity;
    /**
     * Controls only whether the staff number is shown; its text is still set on each row.
     */
    private boolean showStaffId;

    public PunchLogAdapter(BaseActivity activity, boolean showStaffId)
    {
        this.activity = activity;
        this.showStaffId = showStaffId;
        // Loads the initial list so getCount has something to size before the view first asks.
        filterTimeCard("");
    }

    public void filterTimeCard(String filter)
    {
        // Because of the cap, both the shown rows and getPendingPunchOutCount cover only the cards
        // returned for this filter, never more than 400.
        timeCardList = activity.getControllerHelper().getTimeCardController().getFilteredTimeCards(filter, 400);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return timeCardList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return timeCardList.get(position);
    }

    public TimeCard getTimeCard(int position)
    {
        return timeCardList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids come from the card's device id rather than its position in the list.
        return timeCardList.get(position).getTimeCardDeviceId();
    }

    /**
     * Counts loaded cards with no punch out time that are not marked to ignore the grace time
     * period. For example, three cards where one has an out time and one has ignoreGraceTimePeriod
     * 1 give a count of 1.
     */
    public int getPendingPunchOutCount()
    {
        int timeCardCount = timeCardList.size();
        int pendingPunchOutCount = 0;
        for (int i = 0; i < timeCardCount; i++)
        {
            TimeCard timeCard = timeCardList.get(i);
            // getIgnoreGraceTimePeriod must be non-null for every card that has no out time,
            // because it is unboxed here.
            if (timeCard.getOutPunchDatetime() != null || timeCard.getIgnoreGraceTimePeriod().byteValue() != 0)
            {
                continue;
            }
            pendingPunchOutCount++;
        }
        return pendingPunchOutCount;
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
            LayoutInflater inflater = LayoutInflater.from(activity);
            returnView = inflater.inflate(R.layout.list_item_punch_log, null);
        }
        TextView tvName = (TextView) returnView.findViewById(R.id.tvName);
        TextView tvStaffId = (TextView) returnView.findViewById(R.id.tvStaffId);
        TextView tvPunchInDatetime = (TextView) returnView.findViewById(R.id.tvPunchInDatetime);
        TextView tvPunchOutDatetime = (TextView) returnView.findViewById(R.id.tvPunchOutDatetime);
        ImageView ivPendingSubmission = (ImageView) returnView.findViewById(R.id.ivPendingSubmission);
        View llPunchOut = returnView.findViewById(R.id.llPunchOut);

        TimeCard timeCard = timeCardList.get(position);
        // Both strings start as the platform's unknown-name text. That text survives only as the
        // staff number of a matched employee who has neither getNricFin nor getWorkPassNumber set,
        // because every other path overwrites it.
        final String unknownNameString = activity.getString(android.R.string.unknownName);
        String employeeNameString = unknownNameString;
        String staffNumberString = unknownNameString;

        Employee employee = null;
        // The card's tcc user number is tried first, and the staff-id path below is used only when
        // no employee is found this way.
        if (timeCard.getTccUserNumber() != null)
        {
            employee = activity.getControllerHelper().getEmployeeController().getEmployeeByTccUserNumber(timeCard.getTccUserNumber(), false);
        }
        if (employee != null)
        {
            employeeNameString = employee.getName();
            // getNricFin takes priority over getWorkPassNumber when both are set.
            if (employee.getNricFin() != null)
            {
                staffNumberString = employee.getNricFin();
            }
            else if (employee.getWorkPassNumber() != null)
            {
                staffNumberString = employee.getWorkPassNumber();
            }
        }
        else
        {
            // Without a match, the name saved on the card is used. Only when that name is null
            // does a second lookup by staff id try to fill it. The staff number shown is the
            // card's staff id, which may itself be null.
            employeeNameString = timeCard.getEmployeeName();
            if ((employeeNameString == null) && (timeCard.getStaffId() != null))
            {
                employee = activity.getControllerHelper().getEmployeeController().getEmployee(timeCard.getStaffId(), false);
                if (employee != null)
                {
                    employeeNameString = employee.getName();
                }
            }
            staffNumberString = timeCard.getStaffId();
        }

        tvName.setText(employeeNameString);
        tvStaffId.setText(staffNumberString);
        // Visibility is set in both branches because a recycled row may carry the other state.
        if (!showStaffId)
        {
            tvStaffId.setVisibility(View.GONE);
        }
        else
        {
            tvStaffId.setVisibility(View.VISIBLE);
        }
        if (timeCard.getInPunchDatetime() != null)
        {
            tvPunchInDatetime.setText(DateUtil.sqlDatetimeStringToDisplayDatetimeString(timeCard.getInPunchDatetime()));
        }
        if (timeCard.getOutPunchDatetime() != null)
        {
            tvPunchOutDatetime.setText(DateUtil.sqlDatetimeStringToDisplayDatetimeString(timeCard.getOutPunchDatetime()));
            // Clears any cancel icon left on a recycled row that last showed the ignored-grace
            // state.
            tvPunchOutDatetime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            llPunchOut.setVisibility(View.VISIBLE);
        }
        else if (timeCard.getIgnoreGraceTimePeriod().intValue() == 1)
        {
            llPunchOut.setVisibility(View.VISIBLE);
            tvPunchOutDatetime.setText("");
            tvPunchOutDatetime.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.icon_cancel), null, null, null);
        }
        else
        {
            // Any other card without an out time hides the punch out area entirely.
            llPunchOut.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind. Tapping the marker explains the pending
        // submission state in an info dialog.
        ivPendingSubmission.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                activity.getDialogUtil().showInfoDialog(activity.getString(R.string.msg_pending_submission));
            }
        });

        // getPendingSubmission must be non-null; 1 shows the marker and any other value hides it.
        if (timeCard.getPendingSubmission().intValue() == 1)
        {
            ivPendingSubmission.setVisibility(View.VISIBLE);
        }
        else
        {
            ivPendingSubmission.setVisibility(View.GONE);
        }
        return returnView;
    }
}
