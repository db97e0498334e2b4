package dhq.data;

/**
 * A span of recorded time, start and end as the texts sent to a viewer.
 */
public class TimeSpan {
    private final String startTime;
    private final String endTime;

    public TimeSpan(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
