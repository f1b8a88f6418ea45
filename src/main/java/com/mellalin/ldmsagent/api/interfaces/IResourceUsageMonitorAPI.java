package com.mellalin.ldmsagent.api.interfaces;

/**
 * 
 * Is responsible for gathering resource usage information on the device
 * 
 *
 */
public abstract interface IResourceUsageMonitorAPI {
    // Polls for usage data
    public void query(boolean newDate);
    /**
     * Units follow each getter's name: bytes for data, characters for text and minutes for voice.
     */
    public int getResetDay();
    public long getQueryPeriod();
    public long getStartDate();
    public long getDataBytesSent();
    
    public long getDataBytesReceived();
    
      public long getTextCharactersSent();
      
      public long getTextCharactersReceived();
      
      public int getVoiceMinutesIncoming();
      public int getVoiceMinutesOutgoing();
      public void clear();
}
