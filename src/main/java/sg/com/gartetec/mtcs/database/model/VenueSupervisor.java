/*
 * Maps one row of the venue_supervisor table for ORMLite, pairing a venue number with a tcc user
 * number. The link is held as plain strings rather than as related objects, so ORMLite will not
 * load the matching Venue, and callers must match the numbers themselves. Unlike Venue, it is not
 * Serializable and has no column defaults, so every field stays null until it is set or read from
 * a row.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VenueSupervisor.TABLE_NAME)
public class VenueSupervisor
{
    public static final String TABLE_NAME = "venue_supervisor";

    public static final String COLUMN_VENUE_SUPERVISOR_ID = "venue_supervisor_id";
    public static final String COLUMN_VENUE_NUMBER = "venue_number";
    public static final String COLUMN_TCC_USER_NUMBER = "tcc_user_number";
    public static final String COLUMN_CREATE_DATETIME = "create_datetime";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";

    /**
     * The primary key is not generated, so it must be set before the row is created.
     */
    @DatabaseField(id = true, columnName = COLUMN_VENUE_SUPERVISOR_ID)
    private Long venueSupervisorId;
    /**
     * Holds a value meant to match Venue's venue_number column; no foreign constraint is declared
     * here, so a mismatch is not caught on save.
     */
    @DatabaseField(columnName = COLUMN_VENUE_NUMBER)
    private String venueNumber;
    @DatabaseField(columnName = COLUMN_TCC_USER_NUMBER)
    private String tccUserNumber;
    @DatabaseField(columnName = COLUMN_CREATE_DATETIME)
    private String createDatetime;
    @DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
    private String updateDatetime;

    public Long getVenueSupervisorId()
    {
        return venueSupervisorId;
    }

    public void setVenueSupervisorId(Long venueSupervisorId)
    {
        this.venueSupervisorId = venueSupervisorId;
    }

    public String getVenueNumber()
    {
        return venueNumber;
    }

    public void setVenueNumber(String venueNumber)
    {
        this.venueNumber = venueNumber;
    }

    public String getTccUserNumber()
    {
        return tccUserNumber;
    }

    public void setTccUserNumber(String tccUserNumber)
    {
        this.tccUserNumber = tccUserNumber;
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

}
