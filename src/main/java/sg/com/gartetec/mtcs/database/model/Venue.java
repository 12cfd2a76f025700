/*
 * Maps one row of the venue table to a Java object through ORMLite annotations, so the library can
 * read and write rows field by field. Column names are public constants, so the annotations and
 * any query built elsewhere use the same strings. Four settings start with in-memory values equal
 * to their column defaults, so a newly built object and the table default agree. The getters and
 * setters do no checking or conversion and store whatever they are given, null included.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = Venue.TABLE_NAME)
public class Venue implements Serializable
{
    /**
     * A fixed serial version keeps Java-serialized Venue objects readable across builds as long as
     * the field layout stays compatible.
     */
    private static final long serialVersionUID = -4871322343418616381L;
    public static final String TABLE_NAME = "venue";

    /**
     * Each column name is referenced both by its field's annotation and by callers building
     * queries, so a rename here changes both at once.
     */
    public static final String COLUMN_VENUE_ID = "venue_id";
    public static final String COLUMN_VENUE_NUMBER = "venue_number";
    public static final String COLUMN_CUSTOMER_NUMBER = "customer_number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_BARCODE_PHOTO_TAKING = "barcode_photo_taking";
    public static final String COLUMN_MANUAL_PHOTO_TAKING = "manual_photo_taking";
    public static final String COLUMN_AUTO_PUNCH_IN_MODE = "auto_punch_in_mode";
    public static final String COLUMN_AUTO_PUNCH_OUT_MODE = "auto_punch_out_mode";
    public static final String COLUMN_ENABLE_SLEEP_MODE = "enable_sleep_mode";
    public static final String COLUMN_PERIOD_IDLE_ENTER_SLEEP = "period_idle_enter_sleep";
    public static final String COLUMN_SOURCE_SYSTEM = "source_system";
    public static final String COLUMN_CREATE_DATETIME = "create_datetime";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    public static final String COLUMN_DELETED = "deleted";

    /**
     * Values stored in the auto punch in and auto punch out columns. The defaults below pick
     * booking time (1) for punch in and actual time (2) for punch out.
     */
    public static final int AUTO_PUNCH_MODE_BOOKING_TIME = 1;
    public static final int AUTO_PUNCH_MODE_ACTUAL_TIME = 2;

    /**
     * With id = true and no generated id, venueId is the primary key ORMLite uses for updates and
     * lookups by id, and the caller must set it before a row is created.
     */
    @DatabaseField(id = true, columnName = COLUMN_VENUE_ID)
    private Long venueId;
    @DatabaseField(columnName = COLUMN_VENUE_NUMBER)
    private String venueNumber;
    @DatabaseField(columnName = COLUMN_CUSTOMER_NUMBER)
    private String customerNumber;
    @DatabaseField(columnName = COLUMN_NAME)
    private String name;
    /**
     * Flags use wrapper types so a null column reads back as null instead of 0, and callers must
     * allow for null before unboxing.
     */
    @DatabaseField(columnName = COLUMN_BARCODE_PHOTO_TAKING)
    private Byte barcodePhotoTaking;
    @DatabaseField(columnName = COLUMN_MANUAL_PHOTO_TAKING)
    private Byte manualPhotoTaking;
    /**
     * The column default "1" and the initializer both give AUTO_PUNCH_MODE_BOOKING_TIME, so they
     * must be changed together to stay in step.
     */
    @DatabaseField(columnName = COLUMN_AUTO_PUNCH_IN_MODE, defaultValue = "1")
    private Byte autoPunchInMode = (byte) AUTO_PUNCH_MODE_BOOKING_TIME;
    /**
     * The column default "2" and the initializer both give AUTO_PUNCH_MODE_ACTUAL_TIME, kept in
     * step the same way.
     */
    @DatabaseField(columnName = COLUMN_AUTO_PUNCH_OUT_MODE, defaultValue = "2")
    private Byte autoPunchOutMode = (byte) AUTO_PUNCH_MODE_ACTUAL_TIME;
    /**
     * Sleep mode is on (1) by default, both in the column and in a new object.
     */
    @DatabaseField(columnName = COLUMN_ENABLE_SLEEP_MODE, defaultValue = "1")
    private Byte enableSleepMode = (byte) 1;
    /**
     * Defaults to 10 in both the column and a new object; the unit is whatever the code reading
     * this value assumes.
     */
    @DatabaseField(columnName = COLUMN_PERIOD_IDLE_ENTER_SLEEP, defaultValue = "10")
    private Integer periodIdleEnterSleep = 10;
    @DatabaseField(columnName = COLUMN_SOURCE_SYSTEM)
    private Byte sourceSystem;
    /**
     * Timestamps are kept as raw strings and are neither parsed nor checked here.
     */
    @DatabaseField(columnName = COLUMN_CREATE_DATETIME)
    private String createDatetime;
    @DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
    private String updateDatetime;
    @DatabaseField(columnName = COLUMN_DELETED)
    private Byte deleted;

    public Long getVenueId()
    {
        return venueId;
    }

    public void setVenueId(Long venueId)
    {
        this.venueId = venueId;
    }

    public String getVenueNumber()
    {
        return venueNumber;
    }

    public void setVenueNumber(String venueNumber)
    {
        this.venueNumber = venueNumber;
    }

    public String getCustomerNumber()
    {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber)
    {
        this.customerNumber = customerNumber;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Byte getBarcodePhotoTaking()
    {
        return barcodePhotoTaking;
    }

    public void setBarcodePhotoTaking(Byte barcodePhotoTaking)
    {
        this.barcodePhotoTaking = barcodePhotoTaking;
    }

    public Byte getManualPhotoTaking()
    {
        return manualPhotoTaking;
    }

    public void setManualPhotoTaking(Byte manualPhotoTaking)
    {
        this.manualPhotoTaking = manualPhotoTaking;
    }

    public Byte getAutoPunchInMode()
    {
        return autoPunchInMode;
    }

    public void setAutoPunchInMode(Byte autoPunchInMode)
    {
        this.autoPunchInMode = autoPunchInMode;
    }

    public Byte getAutoPunchOutMode()
    {
        return autoPunchOutMode;
    }

    public void setAutoPunchOutMode(Byte autoPunchOutMode)
    {
        this.autoPunchOutMode = autoPunchOutMode;
    }

    public Byte getEnableSleepMode()
    {
        return enableSleepMode;
    }

    public void setEnableSleepMode(Byte enableSleepMode)
    {
        this.enableSleepMode = enableSleepMode;
    }

    public Integer getPeriodIdleEnterSleep()
    {
        return periodIdleEnterSleep;
    }

    public void setPeriodIdleEnterSleep(Integer periodIdleEnterSleep)
    {
        this.periodIdleEnterSleep = periodIdleEnterSleep;
    }

    public Byte getSourceSystem()
    {
        return sourceSystem;
    }

    public void setSourceSystem(Byte sourceSystem)
    {
        this.sourceSystem = sourceSystem;
    }

    public String getCreateDatetime()
    {
        return createDatetime;
    }

    public void setCreateDatetime(String createDatetime)
    {
        this.createDatetime = createDatetime;
    }

    public String getUpdateDatetime()
    {
        return updateDatetime;
    }

    public void setUpdateDatetime(String updateDatetime)
    {
        this.updateDatetime = updateDatetime;
    }

    public Byte getDeleted()
    {
        return deleted;
    }

    public void setDeleted(Byte deleted)
    {
        this.deleted = deleted;
    }

}
