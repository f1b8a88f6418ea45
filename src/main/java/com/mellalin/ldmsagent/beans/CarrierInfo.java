package com.mellalin.ldmsagent.beans;

/**
 * Carrier plan limits as plain public fields. The per-field comments use the wording of the
 * matching PlanInformation accessors.
 */
public class CarrierInfo {
    /**
     * Returns the voice minutes allowed during the billing time.
     * @return the voice minutes allowed.
     */
    public int voiceMinutesAllowed;
    
    /**
     * Returns the data bytes allowed during the billing time.
     * @return the data bytes allowed.
     */
    public long dataBytesAllowed;
    
    /**
     * Returns the text characters allowed during the billing time.
     * @return the text characters allowed.
     */
    public long textCharactersAllowed;
    
    /**
     * Returns whether the resource usage should be tracked per month.
     * @return true if the resource usage should be tracked per month.
     */
    public boolean resetMonthly;
    
    /**
     * Returns the number of days over which resource usage should be counted. Only used if resetMonthly is false.
     * @return the number of days over which resource usage should be counted.
     */
    public int resetNumberOfDays;
    
    /**
     * Returns the alert percentage for maxed out data plan.
     * @return the alert percentage.
     */
    public int alertPercentage;
    
    /**
     * Returns how often the agent should check for resource usage changes.
     * @return minutes between checks for resource usage.
     */
    public int queryPeriodMinutes;
    /**
     * Unlike the other fields, resetDay carries no range check or documentation; any int is kept
     * as given.
     */
    public int resetDay;
}
