/*
 * A mutable pair of the chosen Venue and capture id mode, both null until set.
 */
package sg.com.gartetec.mtcs.helper;

import java.io.Serializable;

import sg.com.gartetec.mtcs.database.model.Venue;

/**
 * The venue and capture method chosen on the smart punch setup screen, kept across restarts of
 * that screen.
 */
public class SmartPunchObj implements Serializable {
    /**
     * Serializing this object also needs Venue to be Serializable; otherwise writing it throws
     * NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    private Venue venue;
    private Long captureIdMode;

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public Long getCaptureIdMode() {
        return captureIdMode;
    }

    public void setCaptureIdMode(Long captureIdMode) {
        this.captureIdMode = captureIdMode;
    }
}
