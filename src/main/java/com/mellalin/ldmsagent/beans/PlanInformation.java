package com.mellalin.ldmsagent.beans;

import com.mellalin.ldmsagent.api.interfaces.IPolicyAPI;
import com.mellalin.ldmsagent.utils.Logger;

/**
 * 
 * Information about the current carrier plan.
 * 
 */
public class PlanInformation
{
	/**
	 * Builds plan limits from a carrier plan policy.
	 */
	private static Logger logger = Logger.getLogger(PlanInformation.class);

	private int voiceMinutesAllowed;
	private long dataBytesAllowed;
	private long textCharactersAllowed;
	private boolean resetMonthly;
	private int resetNumberOfDays;
	private int alertPercentage;
	private int queryPeriodMinutes;
	private int resetDay;

	/**
	 * With a null policy, the result holds the constructor defaults. With a non-null policy, a
	 * missing key gets a different default than the constructor's: text 1000000 instead of 10000,
	 * data 10000000 instead of 2500000, and query period 720 instead of 60. alertPercentage and
	 * resetMonthly are never read from the policy.
	 */
	public static PlanInformation create(Policy carrierPlanPolicy)
	{
		PlanInformation planInfo = new PlanInformation();
		
		if (carrierPlanPolicy != null)
		{
			// Keys are parsed in order: voice, text, data, reset day, query period. A value that
			// fails to parse throws and is caught below. Fields parsed before the failure keep
			// their values, and the rest keep constructor defaults. For example, if reset day is
			// "15th", query period stays 60.
			try
			{
				String voiceMaxStr = carrierPlanPolicy.getPropertyValue(IPolicyAPI.PROP_CARRIER_PLAN_MAX_VOICE);
				if (voiceMaxStr != null)
				{
					planInfo.setVoiceMinutesAllowed(Integer.valueOf(voiceMaxStr));
				}
				else
				{
					planInfo.setVoiceMinutesAllowed(500);
				}
				String textMaxStr = carrierPlanPolicy.getPropertyValue(IPolicyAPI.PROP_CARRIER_PLAN_MAX_TEXT);
				if (textMaxStr != null)
				{
					// Parsed as an int and then widened to long, so a text limit read from a policy
					// cannot exceed 2147483647.
					planInfo.setTextCharactersAllowed(Integer.valueOf(textMaxStr));
				}
				else
				{
					planInfo.setTextCharactersAllowed(1000000);
				}
				String dataMaxStr = carrierPlanPolicy.getPropertyValue(IPolicyAPI.PROP_CARRIER_PLAN_MAX_DATA);
				if (dataMaxStr != null)
				{
					planInfo.setDataBytesAllowed(Long.valueOf(dataMaxStr));
				}
				else
				{
					planInfo.setDataBytesAllowed(10000000);
				}

				String resetDayStr = carrierPlanPolicy.getPropertyValue(IPolicyAPI.PROP_CARRIER_PLAN_RESET_DAY);
				if (resetDayStr != null)
				{
					planInfo.setResetDay(Integer.valueOf(resetDayStr));
				}
				else
				{
					planInfo.setResetDay(1);
				}
				String queryStr = carrierPlanPolicy.getPropertyValue(IPolicyAPI.PROP_CARRIER_PLAN_QUERY_PERIOD);
				if (queryStr != null)
				{
					planInfo.setQueryPeriodMinutes(Integer.valueOf(queryStr));
				}
				else
				{
					planInfo.setQueryPeriodMinutes(720);
				}
			}
			catch (Exception ex)
			{
				// The partially filled plan is still returned. Callers get no signal that parsing
				// failed.
				logger.error("Unable to set carrier plan", ex);
			}
		}
		return planInfo;
	}
	
	/**
	 * These defaults apply whenever create gets a null policy, or when a parse failure leaves a
	 * field unset.
	 */
	public PlanInformation()
	{
		setAlertPercentage(95);
		setDataBytesAllowed(2500000L);
		setQueryPeriodMinutes(60);
		setResetDay(1);
		setTextCharactersAllowed(10000L);
		setVoiceMinutesAllowed(500);
	}
	
	/**
	 * Instantiates a new PlanInformation.
	 * 
	 * @param voiceMinutesAllowed
	 *            the voice minutes allowed.
	 * @param dataBytesAllowed
	 *            the data bytes allowed.
	 * @param textCharactersAllowed
	 *            the text characters allowed.
	 * @param resetMonthly
	 *            whether the resource usage should be tracked per month.
	 * @param resetNumberOfDays
	 *            the number of days over which resource usage should be counted if the resource usage is not reset monthly.
	 */
	private PlanInformation(int voiceMinutesAllowed, long dataBytesAllowed, long textCharactersAllowed, boolean resetMonthly, int resetNumberOfDays, int alertPercentage, int queryPeriodMinutes)
	{
		super();

		this.voiceMinutesAllowed = voiceMinutesAllowed;
		this.dataBytesAllowed = dataBytesAllowed;
		this.textCharactersAllowed = textCharactersAllowed;
		this.resetMonthly = resetMonthly;
		this.resetNumberOfDays = resetNumberOfDays;
		this.alertPercentage = alertPercentage;
		this.queryPeriodMinutes = queryPeriodMinutes;
	}

	/**
	 * Returns the voice minutes allowed during the billing time.
	 * 
	 * @return the voice minutes allowed.
	 */
	public int getVoiceMinutesAllowed()
	{
		return voiceMinutesAllowed;
	}
	
	/**
	 * Sets the voice minutes allowed during the billing time.
	 * 
	 * @param voiceMinutesAllowed
	 *            the voice minutes allowed.
	 */
	public void setVoiceMinutesAllowed(int voiceMinutesAllowed)
	{
		this.voiceMinutesAllowed = voiceMinutesAllowed;
	}

	/**
	 * Returns the data bytes allowed during the billing time.
	 * 
	 * @return the data bytes allowed.
	 */
	public long getDataBytesAllowed()
	{
		return dataBytesAllowed;
	}
	
	/**
	 * Sets the data bytes allowed during the billing time.
	 * 
	 * @param dataBytesAllowed
	 *            the data bytes allowed.
	 */
	public void setDataBytesAllowed(long dataBytesAllowed)
	{
		this.dataBytesAllowed = dataBytesAllowed;
	}

	/**
	 * Returns the text characters allowed during the billing time.
	 * 
	 * @return the text characters allowed.
	 */
	public long getTextCharactersAllowed()
	{
		return textCharactersAllowed;
	}
	
	/**
	 * Sets the text characters allowed during the billing time.
	 * 
	 * @param textCharactersAllowed
	 *            the text characters allowed.
	 */
	public void setTextCharactersAllowed(long textCharactersAllowed)
	{
		this.textCharactersAllowed = textCharactersAllowed;
	}

	/**
	 * Returns whether the resource usage should be tracked per month.
	 * 
	 * @return true if the resource usage should be tracked per month.
	 */
	@Deprecated
	public boolean getResetMonthly()
	{
		return resetMonthly;
	}
	
	/**
	 * Sets whether the resource usage should be tracked per month.
	 * 
	 * @param resetMonthly
	 *            true if the resource usage should be tracked per month.
	 */
	@Deprecated
	public void setResetMonthly(boolean resetMonthly)
	{
		this.resetMonthly = resetMonthly;
	}

	/**
	 * Returns the number of days over which resource usage should be counted. Only used if resetMonthly is false.
	 * 
	 * @return the number of days over which resource usage should be counted.
	 */
	@Deprecated
	public int getResetNumberOfDays()
	{
		return resetNumberOfDays;
	}
	
	/**
	 * Sets the number of days over which resource usage should be counted. Only used if resetMonthly is false.
	 * 
	 * @param resetNumberOfDays
	 *            the number of days over which resource usage should be counted.
	 */
	@Deprecated
	public void setResetNumberOfDays(int resetNumberOfDays)
	{
		this.resetNumberOfDays = resetNumberOfDays;
	}

	/**
	 * Returns the alert percentage for maxed out data plan.
	 * 
	 * @return the alert percentage.
	 */
	public int getAlertPercentage()
	{
		return alertPercentage;
	}
	
	/**
	 * Sets the alert percentage for maxed out data plan.
	 * 
	 * @param alertPercentage
	 *            the alert percentage.
	 */
	public void setAlertPercentage(int alertPercentage)
	{
		this.alertPercentage = alertPercentage;
	}

	/**
	 * Returns how often the agent should check for resource usage changes.
	 * 
	 * @return minutes between checks for resource usage.
	 */
	public int getQueryPeriodMinutes()
	{
		return queryPeriodMinutes;
	}

	/**
	 * Sets how often the agent should check for resource usage changes.
	 * 
	 * @param period
	 *            minutes between checks for resource usage.
	 */
	public void setQueryPeriodMinutes(int period)
	{
		this.queryPeriodMinutes = period;
	}
	
	/**
	 * No range check is applied. Both create and the constructor default the reset day to 1.
	 */
	public int getResetDay() {
		return resetDay;
	}
	
	public void setResetDay(int resetDay){
		this.resetDay = resetDay;
	}
}
