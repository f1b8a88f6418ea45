/*
 * Declares storage for carrier plan limits, the running Usage counters and individual text
 * messages, with a stored text character count split by direction through isSent.
 */
package com.mellalin.ldmsagent.api.interfaces;

import com.mellalin.ldmsagent.beans.PlanInformation;
import com.mellalin.ldmsagent.beans.TextMessage;
import com.mellalin.ldmsagent.beans.Usage;

/**
 * Persists and retrieves usage data on the device
 * 
 *
 */
public abstract interface IResourceUsageTrackerStoreAPI {
    public PlanInformation getPlanInformation();
    public boolean setPlanInformation(PlanInformation planInformation);
    public Usage getResourceUsage();
    public boolean setResourceUsage(Usage usage);
    public boolean saveTextMessage(TextMessage message);
 
    public long getTextCharacterCount(boolean isSent);
}
