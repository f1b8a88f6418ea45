package com.mellalin.ldmsagent.beans;

public class PolicyStatusUpdate
{
	public String UUID;
        /**
         * Each ID in the list is separated by a comma.
         */
        public String  taskIdList;// Comma separated list of Task IDs
        public Integer taskStatus;// Integer
}
