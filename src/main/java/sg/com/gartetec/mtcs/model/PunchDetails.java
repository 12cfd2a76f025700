package sg.com.gartetec.mtcs.model;

import java.io.Serializable;

import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.JobOrderDetails;
import sg.com.gartetec.mtcs.database.model.Venue;

/**
 * Serializable holder for one punch. Employee, Venue and JobOrderDetails must be serializable too,
 * or serializing a populated instance throws.
 */
public class PunchDetails implements Serializable{
	/**
	 * Keep unchanged, or instances serialized earlier cannot be read back.
	 */
	private static final long serialVersionUID = 8452922630726821816L;
	private String attendanceNumber;
    private Employee employee;
    private Venue venue;
    private JobOrderDetails jobOrderDetail;
    private String errorMessage;
    /**
     * Only this flag has a default; every other field starts null until set.
     */
    private boolean isWalkIn = false;
    
    /**
     * @return the employee
     */
    public Employee getEmployee()
	    {
		return employee;
    }
    
    /**
     * @param employee the employee to set
     */
    public void setEmployee(Employee employee)
	    {
    	this.employee = employee;
    }
    
    /**
     * @return the venue
     */
    public Venue getVenue()
	    {
		return venue;
    }
    
    /**
     * @param venue the venue to set
     */
    public void setVenue(Venue venue)
	    {
    	this.venue = venue;
    }
    
    /**
     * @return the jobOrderDetail
     */
    public JobOrderDetails getJobOrderDetail()
	    {
		return jobOrderDetail;
    }
    
    /**
     * @param jobOrderDetail the jobOrderDetail to set
     */
    public void setJobOrderDetail(JobOrderDetails jobOrderDetail)
	    {
    	this.jobOrderDetail = jobOrderDetail;
    }
    
    /**
     * @return the attendance number
     */
    public String getAttendanceNumber()
	    {
		return attendanceNumber;
    }
    
    /**
     * @param attendanceNumber the attendance number to set
     */
    public void setAttendanceNumber(String attendanceNumber)
	    {
    	this.attendanceNumber = attendanceNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean getIsWalkIn() {
    	return isWalkIn;
    }

    public void setIsWalkIn(boolean isWalkIn) {
        this.isWalkIn = isWalkIn;
    }
}
