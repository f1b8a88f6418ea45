/*
 * Stores the agent's settings, server policies and enforced Wi-Fi network names in one SQLite
 * database, and serves read-only policy queries as a ContentProvider. onCreate opens that database
 * and keeps it in a static handle, which every static helper then uses. setPolicies is the main
 * write path: it removes bad entries from a received policy list, deletes stored single-instance
 * policies the new ones replace, inserts or updates each policy and its properties, and works out
 * the credential prompt state for enterprise Wi-Fi. It then calls syncPolicy, which deletes or
 * unenforces stored policies that the server no longer sends. All policy property writes go
 * through setProperties, which also removes stored properties missing from the incoming set,
 * except for the keys the agent itself sets.
 */
package com.mellalin.ldmsagent.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.AndroidPolicies;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.policy.ExchangeAccountEnforcement;
import com.mellalin.ldmsagent.policy.SoftwarePolicyEnforcement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Android creates this provider and calls onCreate, which fills the static _db. Only query is
 * served through the provider interface; every write goes through the static helpers below, which
 * share that single handle.
 */
public class PropertyStore extends ContentProvider {
	
	private static Logger logger = Logger.getLogger(PropertyStore.class);
	
	/**
	 * Used both by sUriMatcher and by POLICY_URI, so change notifications and provider queries
	 * address the same content URIs.
	 */
	private static final String AUTHORITY = "com.mellalin.ldmsagent.providers.propertystore";

	/**
	 * The handle shared by all static helpers. It stays null until the provider's onCreate runs
	 * and is set back to null by dispose. Most helpers check for null and return their default
	 * (false, null or an empty value).
	 */
	private static SQLiteDatabase _db = null;
	private static DatabaseHelper _dbHelper = null;
	private static final String DATABASE_NAME = "itemsDb";
	/**
	 * onUpgrade leaves the schema as it is, so a schema change made together with a version bump
	 * reaches only fresh installs, through DatabaseHelper.onCreate.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_TABLE_ITEMS = "items";
	private static final String DATABASE_TABLE_POLICIES = "policy";
	private static final String DATABASE_TABLE_PROPERTIES = "policy_property";
	private static final String DATABASE_TABLE_LOG = "logs";
	private static final String DATABASE_TABLE_ENFORCED_WIFI_CONFIGS = "wifi_configs";
	private static final String DATABASE_TABLE_ENFORCED_POLICIES = "enforced_policies";
	
	@Deprecated
	private static final String DATABASE_TABLE_SOFTWARE = "software";
	
	private static final String KEY_ROWID = "_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_POLICYID = "policy_id";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_REVISION = "revision";
	@SuppressWarnings("unused")
	private static final String KEY_PROPERTYID = "property_id";
	private static final String KEY_VALUE = "value";
	private static final String KEY_TIMESTAMP = "timestamp";

	/**
	 * Match codes returned by sUriMatcher for the two queryable tables; query switches on them.
	 */
	private static final int POLICY = 1;
	private static final int PROPERTY = 2;
	
	/**
	 * The name column is not unique. setItem keeps a single row per name by calling itemExists
	 * first and choosing update over insert.
	 */
	private static final String DATABASE_CREATE_ITEMS =
	        "create table " + DATABASE_TABLE_ITEMS + " (_id integer primary key autoincrement, "
	        + "name text not null, "
	        + "value text, timestamp text not null); ";
    
    /**
     * Column order policy_id, name, description, revision matters: queryPolicyTable and getPolicy
     * read these columns by position 0 to 3.
     */
    private static final String DATABASE_CREATE_POLICY =
            "create table " + DATABASE_TABLE_POLICIES + " (policy_id text primary key, "
            + "name text not null, description text not null, revision integer ); ";

    /**
     * Column order property_id, name, value, policy_id matters: getPropertyValue, queryPolicyTable
     * and getPolicy read the name at index 1 and the value at index 2. policy_id holds the policy
     * GUID as text, and cleansePolicies removes rows where it is null.
     */
    private static final String DATABASE_CREATE_PROPERTY =
            "create table " + DATABASE_TABLE_PROPERTIES + " (property_id integer primary key autoincrement, "
            + "name text not null, value text not null, policy_id text, FOREIGN KEY(policy_id) REFERENCES policy(policy_id)); ";
    
	private static final String DATABASE_CREATE_LOGS =
	        "create table " + DATABASE_TABLE_LOG + " (_id integer primary key autoincrement, "
	        + "name text, value text, timestamp text not null); ";
	
	/**
	 * The name column comes first, so getAllNames reads it as column 0. Because the column is
	 * unique, inserting an existing name fails; setName avoids this by looking up the row id
	 * first.
	 */
	private static final String DATABASE_CREATE_ENFORCED_WIFI_CONFIGS = 
			"create table " + DATABASE_TABLE_ENFORCED_WIFI_CONFIGS + " (name text unique not null, _id integer primary key autoincrement ); ";

	private static final String DATABASE_CREATE_ENFORCED_POLICIES = 
			"create table " + DATABASE_TABLE_ENFORCED_POLICIES + " (revision integer not null, policy_id integer not null , _id integer primary key autoincrement ); ";
	
    /**
     * Creates the schema on first open and is called on version changes. One instance is held in
     * _dbHelper for the life of the provider.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
                
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            logger.info(this.getClass().toString() + " " + Logger.getMethodName(2) + " " + Integer.toString(DATABASE_VERSION));
        }

        /**
         * Runs only when the database file does not exist yet. All statements share one try block,
         * so if one CREATE fails the remaining tables are not created, and the failure is only
         * logged.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	logger.info(this.getClass().toString() + " " + Logger.getMethodName(2) + " " + "Enter");
        	
        	try {
                db.execSQL(DATABASE_CREATE_ITEMS);
                db.execSQL(DATABASE_CREATE_POLICY);
                db.execSQL(DATABASE_CREATE_PROPERTY);
	            db.execSQL(DATABASE_CREATE_LOGS);
	            db.execSQL(DATABASE_CREATE_ENFORCED_WIFI_CONFIGS);
	            db.execSQL(DATABASE_CREATE_ENFORCED_POLICIES);
        	}
        	catch (Exception ex) {
        		logger.error(Logger.getMethodName(2) + " Unable to create database", ex);
        	}
        }

        /**
         * SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION; the
         * stored version is then raised to the new value even though no table changes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	logger.info(this.getClass().toString() + " " + Logger.getMethodName(2) + " " + "Enter");
        	
        	String msg = "oldVersion " + Integer.toString(oldVersion) + " newVersion " + Integer.toString(newVersion);
        	logger.info(this.getClass().toString() + " " + Logger.getMethodName(2) + " " + msg);
        	
			logger.debug("trying to upgrade db " + newVersion);

			// no migration is done; the existing tables are kept as they are

        }
    }

    
    /**
     * getWritableDatabase creates or opens the file and triggers DatabaseHelper.onCreate or
     * onUpgrade as needed, so the helper must be built before any other static method is used.
     */
    private static void initializeDatabase(Context ctx) {
        _dbHelper = new DatabaseHelper(ctx);        
        _db = _dbHelper.getWritableDatabase();
    }
    
    /**
     * Closes the shared handle and the helper, then nulls both. Afterwards the helpers that check
     * _db return their defaults until initializeDatabase runs again.
     */
    public static void dispose() {
    	_db.close();
    	_dbHelper.close();
    	_db = null;
    	_dbHelper = null;
    }
    
    /**
     * Returns the value of the first items row with this name, with doubled backslashes turned
     * back into single ones. It returns an empty string when the row is missing, when _db or key
     * is null, or when the query throws.
     */
    public static String getItem(String key) {
    	String retVal="";
    	
    	if((_db != null) && (key != null)) {
    		String sql = String.format("SELECT %s FROM %S WHERE %S = ?", KEY_VALUE,DATABASE_TABLE_ITEMS,KEY_NAME);
    		
    		try {
    			Cursor c = _db.rawQuery(sql, new String[]{key} );
        		if (c.moveToFirst()) {
                    retVal=c.getString(0);
                }
        		if (!c.isClosed()) {
            		c.close();
            	}
        	}
        	catch (Exception e) {
               logger.debug("Unable to getItem '"+key + "'");
        	}
    	}
    	// The unescape is also applied to the empty default, which it leaves unchanged.
    	return unEscapeString(retVal);
    }
    
    /**
     * Inserts or updates the items row for key, stamps it with the current time and returns true
     * only when the database reports a written row. It returns false for a null key or value, or
     * when _db is null.
     */
    public static boolean setItem(String key, String value) {
    	boolean retVal=false;
    	long rslt=0;
    	
    	if(_db!=null && key!=null && value!=null) {
    		// Backslashes are doubled before storing so that getItem's unescape restores the
    		// original. For example, a value with one backslash is stored with two and read back
    		// with one.
    		value = escapeString(value);
    		ContentValues values = new ContentValues();
    		values.put(KEY_NAME, key);
    		values.put(KEY_VALUE, value);
            // Timestamp.toString gives local time in the form yyyy-mm-dd hh:mm:ss.fffffffff, which
            // fills the non-null timestamp column.
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            values.put(KEY_TIMESTAMP, ts.toString());            
            try{
            	// Because name is not unique, this lookup is what keeps one row per key; inserting
            	// without it would add a second row, and getItem would keep reading the first.
            	if(!itemExists(key)) {
            		rslt = _db.insert(DATABASE_TABLE_ITEMS, null, values);
            	}
            	else {
            		rslt = _db.update(DATABASE_TABLE_ITEMS, values, KEY_NAME+"=?", new String[]{key});				
            	}
            }
            catch (Exception e) {
            	logger.error("Unable to insert/update record for '" + key + "'", e);
            }
            
            // insert returns the new row id (positive) or -1, and update returns the number of
            // rows changed. Both are mapped to true only when the result is above zero.
            retVal = ((rslt>0) ? true: false);
    	}
    	
    	return retVal;
    }

	/**
	 * Deletes every items row with this name. The return value only shows that _db and key were
	 * non-null; it stays true when no row matched or when the delete threw.
	 */
	public static boolean deleteItem(String key) {
		boolean bContinue=false;
		if (_db != null && key != null) {
			bContinue=true;
			try {
				int nDeleted = _db.delete(DATABASE_TABLE_ITEMS, KEY_NAME + " = ?", new String[]{key});
				if (nDeleted == 0) {
					logger.debug("Nothing to delete for item record '" + key + "'");
				} else {
					logger.info("Deleted record for '" + key + "' with count " + nDeleted);
				}
			} catch (Exception e) {
				logger.error("Unable to delete record for '" + key + "'", e);
			}
		}
		return bContinue;
	}
    
    /**
     * Uses the same "policy_id is null" clause on both tables: first it removes properties
     * attached to no policy, then policy rows with a null id. It does not check _db, so it needs
     * the provider to be initialised.
     */
    public static void cleansePolicies()
    {
    	String propertiesSqlClause = String.format("%s is null", KEY_POLICYID);
    	int propertiesDeleted = _db.delete(DATABASE_TABLE_PROPERTIES, propertiesSqlClause, null);
    	logger.info(String.format("Deleted %d obsolete properties for policies that are invalid!", propertiesDeleted));
    	
    	int policiesDeleted = _db.delete(DATABASE_TABLE_POLICIES, propertiesSqlClause, null);
    	logger.info(String.format("Deleted %d invalid policies!", policiesDeleted));
    }
    
    /**
     * Returns every stored policy with its properties, or null when _db is null.
     */
    public static List<Policy> getAllPolicies() {
		String sql = "SELECT * FROM " + DATABASE_TABLE_POLICIES;
		return queryPolicyTable(sql, null);
    }
    
    /**
     * Selects policies by their description column, which holds the policy type (for example
     * "Software"), not by name.
     */
    public static List<Policy> getPolicies(String description) {
		String sql = "SELECT * FROM " + DATABASE_TABLE_POLICIES + " WHERE " + KEY_DESCRIPTION + "=?";
		return queryPolicyTable(sql, new String[]{description});
    }
    
    /**
     * Applies a received policy list. Each valid policy is inserted, or is updated when it differs
     * from the stored copy. Enterprise Wi-Fi policies also get a credential prompt state, and
     * syncPolicy then reconciles stored policies the list no longer contains. configuredSsids is
     * only read on the enterprise Wi-Fi update path, where its entries are compared in quoted
     * form.
     */
    public static void setPolicies(AndroidPolicies policies, List<String> configuredSsids) {
		
  		if ((_db != null) && (policies != null)&&(policies.policies!=null)) {
  			  			
  			//drop duplicate unary policies and policies without a GUID from the received list
  			scrubPolicies(policies);

  			// Every policy is stored with the list-level revision (policies.revision), not a
  			// revision of its own.
  			for(Policy p : policies.policies) {
  				String guid = p.getGuid();
  				String policyName = p.getName();
				String policyType = p.getDescription();
				int version = policies.revision;                                   

                // Second check on the GUID after scrubPolicies. A blank GUID could not be matched
                // or updated by key, so such entries are skipped.
                if((guid == null) || guid.trim().isEmpty()) {
                	logger.error(String.format("Skipping invalid policy with <null> GUID! [%s]", policyName));
                	continue;
                }

                boolean update=false;
				boolean forceCredsRefresh=false;
				boolean wpaEap=false;
				Policy oPolicy=null;
				logger.info(String.format("Checking policy %s of type %s with guid %s", policyName, policyType, guid));
				
				//remove stored unary policies of the same type that this one replaces
				deleteReplacedPolicies(p);
				
				//check if the policy exists in the policy table
				boolean exists = policyExist(p);

				//see if the policy sent over is WPA/WPA2 enterprise
				wpaEap = haveEapCredType(p);

				// Updates only happen for policies already stored. A new GUID takes the insert
				// branch further down, where the enforced flag starts as "false".
				if(exists) {
					
					//check if the policy needs updating (has changed at all?)
					update = shouldUpdatePolicy(p);

					// The stored copy is loaded with its credential keys, because the check below
					// looks for WIFI_CREDS_UPGRADE, which getPolicy strips when withoutCreds is
					// true. A stored WPA policy without that flag is treated as changed and gets
					// its credentials re-evaluated.
					if(wpaEap) {
						//get the stored policy
						oPolicy = getPolicy(p.getGuid(), false);
						// if it's missing the upgrade property, set to be refreshed
						if(oPolicy.getProperties().get(Prop.WIFI_CREDS_UPGRADE) == null){
							logger.debug(String.format("Credential upgrade flag missing for %s. Forcing policy update and credential check if applicable.", guid));
							update=true;
							forceCredsRefresh=true;
						}
					}
					
					// Rewrites the base row (name, type, list revision) and then the properties.
					// When update is false, nothing is written for this policy except the upgrade
					// flag further down.
					if(update) {
						//create a map of values to insert/update
						ContentValues policyValues = new ContentValues();
						policyValues.put(KEY_POLICYID, guid);
						policyValues.put(KEY_NAME, policyName);
						policyValues.put(KEY_DESCRIPTION, policyType);
						policyValues.put(KEY_REVISION, version);                          
						
						//Perform the update to the base record
						try {
							String selectQuery = KEY_POLICYID + " = ?";
							_db.update(DATABASE_TABLE_POLICIES, policyValues, selectQuery, new String[]{guid});
							logger.debug("Policy " + guid + " " + policyName + " Updated in Store");
						}
						catch (Exception e) {
							logger.error(Logger.getMethodName(2) + " Unable to query database", e);
						}

						if(wpaEap) {
							//reload the stored policy without the agent-side credential properties
							oPolicy = getPolicy(p.getGuid(), true);
						}

						//HERE'S WHERE WE HANDLE CREDS
						if(wpaEap) {
							//grab existing & new properties, compare
							String newUN = p.getProperties().get("policy.wifi.username");
							// The server-sent username, password and SSID of the new and stored
							// policy are compared, together with the type. Any difference, or a
							// missing upgrade flag, resets the credential state.
							String newPW = p.getProperties().get("policy.wifi.password");
							String newSSID = p.getProperties().get("policy.wifi.ssid");
							String oldUN = oPolicy.getProperties().get("policy.wifi.username");
							String oldPW = oPolicy.getProperties().get("policy.wifi.password");
							String oldSSID = oPolicy.getProperties().get("policy.wifi.ssid");
							String oldDesc = oPolicy.getDescription();

							//if any are changed blow away and force refresh
							if(( !Utils.nullSafeEquals(newUN,oldUN))
									|| !Utils.nullSafeEquals(newPW,oldPW)
									|| !Utils.nullSafeEquals(newSSID,oldSSID)
									|| !Utils.nullSafeEquals(policyType,oldDesc)
									|| forceCredsRefresh) {
								// The prompt state is put into p's own property map before
								// setProperties, so it is stored in the same pass as the server
								// properties.
								setCredentialPromptState(p, newUN, newPW);
								setProperties(guid, p.getProperties());

								//blow away user-set credential props
								List<String> oldCreds = new ArrayList<>();
								oldCreds.add(Prop.WIFI_USERSET_USERNAME);
								oldCreds.add(Prop.WIFI_USERSET_PASSWORD);
								// setProperties never prunes the user-entered username and
								// password, because they are on its list of agent-side names.
								// After a credential change they are deleted explicitly; otherwise
								// they would survive.
								clearOutPropertiesByName(oPolicy.getGuid(), oldCreds);

							}else {
								//manage creds state depending on whether the network is already configured
								if(!configuredSsids.contains("\"" + p.getProperties().get("policy.wifi.ssid") + "\"") ){
									// The SSID is wrapped in double quotes before the lookup, so
									// configuredSsids must hold names in that quoted form. When
									// the network is not configured yet, a fresh prompt state is
									// stored.
									setCredentialPromptState(p,newUN,newPW);
									setProperties(guid, p.getProperties());
								}else                     {
									//we found it, so set props but strip out the creds state
									setProperties(guid, p.getProperties());
									// The network already exists on the device, so the stored
									// prompt state is removed. setProperties would otherwise keep
									// it, since WIFI_CREDS_STATE is one of its exempt names.
									List<String> names = new ArrayList<>();
									names.add(Prop.WIFI_CREDS_STATE);
									clearOutPropertiesByName(oPolicy.getGuid(), names);
								}
							}
						}
						else {
							// Policies that are not enterprise Wi-Fi only need their properties
							// synchronised; there is no credential state to manage.
							setProperties(guid, p.getProperties());
						}
					}
					else {
						logger.debug(String.format("Policy %s of type %s no update needed", policyName, policyType));
					}
				}
				else { // The policy does not exist create it
					// New policy: the base row is inserted with the list revision. A failure is
					// logged, and the properties below are written even so.
					ContentValues policyValues = new ContentValues();
					policyValues.put(KEY_POLICYID, guid);
					policyValues.put(KEY_NAME, policyName);
					policyValues.put(KEY_DESCRIPTION, policyType);
					policyValues.put(KEY_REVISION, version);  
					
					
					//Perform the Insert
					try {
						_db.insert(DATABASE_TABLE_POLICIES, null, policyValues);
						logger.debug(String.format("Inserted policy %s of type %s into store", policyName, policyType));
					}
					catch (Exception e) {
						logger.error(Logger.getMethodName(2) + " Unable to query database", e);
					}

					//set the enforce flag 
					p.getProperties().put(Prop.PROP_PREFIX + "." + Prop.ENFORCED,"false");
					if(wpaEap) {
						// The prompt state is worked out from the server-sent username and
						// password, before the properties are stored.
						setCredentialPromptState(p, p.getProperties().get("policy.wifi.username"), p.getProperties().get("policy.wifi.password"));
					}
					setProperties(guid, p.getProperties());
				}
				// Runs for new and existing WPA policies alike. setProperty inserts "false" when
				// the flag is missing and returns true. On later passes the stored value already
				// equals "false", so nothing is written and no log line appears.
				if(wpaEap) {
					if(setProperty(Prop.WIFI_CREDS_UPGRADE, "false", guid, false)) {
						logger.debug(String.format("WPA policy %s setting credential upgrade flag first time", guid));
					}
				}
		    }
			// Reconciliation runs once, after every received policy has been written, so that it
			// can compare the whole stored set with the whole received list.
			syncPolicy(policies);
		}
	}
    
    /**
     * True only when the type is "WPA/WPA2 Enterprise", an SSID property is present and
     * policy.wifi.security equals "802.1xEAP" ignoring case. For example, a WPA Enterprise policy
     * with security "PEAP" returns false.
     */
    public static boolean haveEapCredType(Policy p) {
		if(p.getDescription().equals("WPA/WPA2 Enterprise")) {
			String wifiSSID = p.getPropertyValue("policy.wifi.ssid");
			if(wifiSSID!=null) {
				String eapType = p.getPropertyValue("policy.wifi.security");
				if(eapType!=null) {
					if(eapType!=null) {
						if(eapType.equalsIgnoreCase("802.1xEAP"))
							return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Writes one of three states into p's properties. No username gives "prompt.required.both". A
	 * username without a password gives "prompt.required.un.prefill". When both are present the
	 * result is "prompt.use.new.un.and.pw". Null and empty strings count the same, through
	 * Utils.isNullOrEmpty.
	 */
	private static void setCredentialPromptState(Policy p, String newUN, String newPW) {
		if(Utils.isNullOrEmpty(newUN)) {
			logger.debug("Will require EAP cred dialog both un+pw");
			p.getProperties().put(Prop.WIFI_CREDS_STATE, "prompt.required.both");
		}
		else if (Utils.isNullOrEmpty(newPW)) {
			logger.debug("Will require EAP cred dialog un prefill");
			p.getProperties().put(Prop.WIFI_CREDS_STATE, "prompt.required.un.prefill");
		}
		else {
			logger.debug("Will use existing profile creds");
			p.getProperties().put(Prop.WIFI_CREDS_STATE, "prompt.use.new.un.and.pw");
		}
	}
	
	//these policies appear only once
	public static final boolean isUnaryPolicy(Policy currentPolicy) {
		
		// Null policies and those with a null or empty type are never unary. Otherwise exactly
		// four type strings qualify, matched case-sensitively.
		if(currentPolicy==null) {
			return false;
		}
		if(currentPolicy.getDescription()==null || currentPolicy.getDescription().isEmpty()) {
			return false;
		}
		return currentPolicy.getDescription().equals("Passcode Policy")||
				currentPolicy.getDescription().equals("Client Behavior")||
				currentPolicy.getDescription().equals("Application Restrictions")||
				currentPolicy.getDescription().equals("Email For Work");
	}
	
    /**
     * When a unary policy arrives, this removes stored policies of the same type under other
     * GUIDs, together with their properties. It does nothing for non-unary types or for a blank
     * GUID or type.
     */
    private static final void deleteReplacedPolicies(Policy newPolicy)
    {
		//if the policy has no GUID or type, stop processing immediately
		if((newPolicy == null) || (newPolicy.getDescription() == null) || newPolicy.getDescription().trim().isEmpty() || (newPolicy.getGuid() == null) || newPolicy.getGuid().trim().isEmpty())
			return;
		
		//if the policy is not a unary policy, stop processing immediately
		if(!isUnaryPolicy(newPolicy))
			return;
		
		if(_db != null)
		{
			try
			{
				logger.info(String.format("Deleting obsolete unary policies of type '%s'", newPolicy.getDescription()));

				// The clause is "policy_id != guid AND description = type". The whereArgs array
				// below fills it both times, because the properties clause embeds the same two
				// placeholders in its subquery.
				String policiesWhereClause = String.format("%s != ? AND %s = ?", KEY_POLICYID, KEY_DESCRIPTION);
				String propertiesWhereClause = String.format("%s IN ( SELECT %s FROM %s WHERE %s ) ", KEY_POLICYID, KEY_POLICYID, DATABASE_TABLE_POLICIES, policiesWhereClause);
				String[] whereArgs = new String[]{newPolicy.getGuid().trim(), newPolicy.getDescription().trim()};
				
		    	// Properties must be deleted first: their subquery finds the obsolete GUIDs in the
		    	// policy table, so deleting the policies first would leave those properties
		    	// behind.
		    	int propertiesDeleted = _db.delete(DATABASE_TABLE_PROPERTIES, propertiesWhereClause, whereArgs);
		    	logger.info(String.format("Deleted %d obsolete unary policy properties!", propertiesDeleted));
		    	
		    	int policiesDeleted = _db.delete(DATABASE_TABLE_POLICIES, policiesWhereClause, whereArgs);
		    	logger.info(String.format("Deleted %d obsolete unary policies!", policiesDeleted));
			}
			catch (Exception e)
			{
				logger.error(String.format("%s - Unable to delete obsolete unary policies of type '%s'", Logger.getMethodName(2), newPolicy.getDescription()), e);
			}
		}
    }

    /***
     * This will remove duplicate unary policies from a policy list
     * @param newPolicies
     */
    private static final void scrubPolicies(AndroidPolicies newPolicies)
    {
    	//if the received list is missing, take no action
    	if(newPolicies==null || newPolicies.policies==null) {
    		return;
    	}

    		// Indexes are collected first and removed afterwards, so the loop never modifies the
    		// list it is walking.
    		Stack<Integer> indexesToRemove = new Stack<>();
    		int passcodePolicyIndex = -1;
    		int behaviorPolicyIndex = -1;
    		int arPolicyIndex = -1;

    		// Only the first occurrence of each of three unary types is kept: Passcode Policy,
    		// Client Behavior and Application Restrictions. "Email For Work" is not deduplicated
    		// here.
    		for (int i = 0; i < newPolicies.policies.size(); i++) {
    			Policy thisPolicy = newPolicies.policies.get(i);
    			//check for policies without a GUID
    			if ((thisPolicy.getGuid() == null) || thisPolicy.getGuid().trim().isEmpty()) {
    				//if policy is trash, get rid of it
    				indexesToRemove.push(i);
    				continue;
    			}

    			//Find any unary policies offered more than once, then delete all equivalents except the first one
    			if (thisPolicy.getDescription().equals("Passcode Policy")) {
    				// An index of -1 means this type has not been seen yet; the first match
    				// records its position, and later matches are queued for removal.
    				if (passcodePolicyIndex == -1)
    					passcodePolicyIndex = i;
    				else {
    					//found another one
    					indexesToRemove.push(i);
    				}
    			} else if (thisPolicy.getDescription().equals("Client Behavior")) {
    				if (behaviorPolicyIndex == -1)
    					behaviorPolicyIndex = i;
    				else {
    					//found another one
    					indexesToRemove.push(i);
    				}
    			} else if (thisPolicy.getDescription().equals("Application Restrictions")) {
    				if (arPolicyIndex == -1)
    					arPolicyIndex = i;
    				else {
    					//found another one
    					indexesToRemove.push(i);
    				}
    			}
    		}
    		// The stack pops indexes in descending order, so each removal leaves the earlier
    		// positions still valid. For example, with 1 and 3 pushed, 3 is removed before 1;
    		// removing 1 first would shift the original index 3 down to 2. The popped int selects
    		// List.remove(int), which removes by index, not by value.
    		while (!indexesToRemove.isEmpty()) {
    			int i = indexesToRemove.pop();
    			newPolicies.policies.remove(i);
    		}
    	}

    /**
     * Writes one property of one policy. It inserts when no value is stored and updates when force
     * is set or the value differs. It returns true only when a row was written, so an unchanged
     * value returns false.
     */
    public static boolean setProperty(String name, String value, String guid, boolean force)
	{
		boolean recsInserted = false;

        if (_db == null || name == null)
        	return false;
        
        // A null result covers both a missing row and a null or empty guid. In both cases the
        // insert branch runs, and with no guid the row is stored with a null policy_id.
        String storedPropVal = getPropertyValue(name, guid);
        //check for update
        if(storedPropVal!=null) {       	
        	// With force the update is issued even when the value is the same. The update affects
        	// every row with this name and GUID.
        	boolean updated = (force || shouldUpdateProperty(name,value,guid));
        	if (updated) {
                //Set up values to insert/update
                ContentValues propertyValues = new ContentValues();
                propertyValues.put(KEY_NAME, name);
                propertyValues.put(KEY_VALUE, value);                    
                String selectQuery = KEY_NAME + "=? AND " + KEY_POLICYID + "=?" ;                   
                try {
                	long rows = _db.update(DATABASE_TABLE_PROPERTIES, propertyValues, selectQuery, new String[]{name, guid});
                	recsInserted = (rows>0) ? true : false;                    	
                }
                catch (Exception e) {
                       logger.error(Logger.getMethodName(2) + " Unable to query database", e);
                }
        	}

        }
        else {
        	//Data not here, do insert
            ContentValues propertyValues = new ContentValues();
            propertyValues.put(KEY_NAME, name);
            propertyValues.put(KEY_VALUE, value);
            propertyValues.put(KEY_POLICYID, guid);                
            try {
            	long rows = _db.insert(DATABASE_TABLE_PROPERTIES, null, propertyValues);
            	// insert returns -1 on failure and a row id otherwise.
            	recsInserted = (rows!=-1) ? true : false;                    	
            }
            catch (Exception e) {
                   logger.error(Logger.getMethodName(2) + " Unable to query database", e);
            }
        	
        }
		return recsInserted;
	}
    
    /**
     * Returns the value (column 2) of the first property row with this name and policy GUID. It
     * returns null when the row is missing, the key is null, the GUID is null or empty, or the
     * query throws.
     */
    public static String getPropertyValue(String key, String policyId) {
		String retVal = null;
		
		if(key!=null && policyId!=null && !policyId.isEmpty()) {
			String sql = "SELECT * FROM " + DATABASE_TABLE_PROPERTIES + " WHERE " + KEY_NAME + "=? AND " + KEY_POLICYID + "=?" ;
    		Cursor c = null;			
			try {
				c = _db.rawQuery(sql, new String[]{key, policyId} );
	    		if (c.moveToFirst()) {	    			
                    key = c.getString(1);
                    retVal = c.getString(2);          
				}
				if (!c.isClosed()) {
	        		c.close();
	        	}
			}
			catch (Exception e) {
				logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			}
        	
		}
		return retVal;
	}
    
    /**
     * Inserts the base row using the policy's own revision, then writes its properties. The result
     * reflects only setProperties. If the GUID is already stored, the base row is left as it is,
     * but the properties are still written.
     */
    public static boolean save(Policy p) {
    	boolean recsInserted = false;
		//create a map of values to insert/update
		ContentValues policyValues = new ContentValues();
		policyValues.put(KEY_POLICYID, p.getGuid());
		policyValues.put(KEY_NAME, p.getName());
		policyValues.put(KEY_DESCRIPTION, p.getDescription());
		policyValues.put(KEY_REVISION, p.getRevision());                          
		
		//Perform the Insert
		try {
            // SQLiteDatabase.insert reports a failed insert, such as a duplicate primary key, by
            // returning -1 rather than throwing, so execution continues to the property write.
            _db.insert(DATABASE_TABLE_POLICIES, null, policyValues);
            recsInserted = setProperties(p.getGuid(), p.getProperties());
		}
		catch (Exception e) {
			logger.error(Logger.getMethodName(2) + " Unable to query database", e);
		}

    	return recsInserted;
    }
    
	/**
	 * Records a Wi-Fi configuration name once. An existing name has its row rewritten with the
	 * same value by row id; a new name is inserted. It returns true when a row was written.
	 */
	public static boolean setName(String name) {
		boolean recsInserted = false;
		if (_db != null && name !=null ) {
			ContentValues values = new ContentValues();
			values.put(KEY_NAME, name);
			try{
				Integer id = getNameId(name);
				if(id == null){
					long rows = _db.insert(DATABASE_TABLE_ENFORCED_WIFI_CONFIGS, null, values);
					recsInserted = (rows != -1) ? true : false;
				} else {
					// The id comes from getNameId as an Integer read from the database, so
					// building the clause by concatenation inserts only a number.
					long rows = _db.update(DATABASE_TABLE_ENFORCED_WIFI_CONFIGS, values, KEY_ROWID + "=" + id, null);
					recsInserted =  rows > 0;
				}
			} catch (Exception e){
                logger.error(Logger.getMethodName(2) + " Unable to query database", e);
            }
		}
		return recsInserted;
	}

	/**
	 * Returns every stored configuration name in table order. The list is empty when there are
	 * none, and null when _db is null.
	 */
	public static List<String> getAllNames(){
		List<String> names = null;
		if (_db != null) {
			names = new ArrayList<String>();
			String sql = "SELECT * FROM " + DATABASE_TABLE_ENFORCED_WIFI_CONFIGS;
			Cursor c = null;
			try{
				c = _db.rawQuery(sql, null);
				if(c.moveToFirst()){
					while(!c.isAfterLast())
					{
						names.add(c.getString(0));
						c.moveToNext();
					}
				}
				if(!c.isClosed()){
					c.close();
				}
			}
			catch (Exception e) {
				logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			}
		}
		return names;
	}

	/**
	 * Returns the _id of the row with this name, or null when there is none, when _db is null or
	 * when the query fails.
	 */
	public static Integer getNameId(String name) {
		Integer id = null;
		if (_db != null) {
			String sql = "SELECT * FROM " + DATABASE_TABLE_ENFORCED_WIFI_CONFIGS + " WHERE " + KEY_NAME + " = ?";
			Cursor c = null;
			try{
				c = _db.rawQuery(sql, new String[]{name});
				if(c.moveToFirst()){
					id = c.getInt(c.getColumnIndex(KEY_ROWID));
				}
				if(!c.isClosed()){
					c.close();
				}
			}
			catch (Exception e) {
				logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			}
		}
		return id;
	}

	/**
	 * Returns true whenever the delete ran without an exception, including when no row matched the
	 * name.
	 */
	public static boolean deleteName(String name) {
		boolean recsDeleted = false;
		if (_db != null && name != null) {
			//Delete the name
			String selectQuery = KEY_NAME + "=?";
			try {
				_db.delete(DATABASE_TABLE_ENFORCED_WIFI_CONFIGS, selectQuery, new String[]{name});
				recsDeleted = true;
			} catch (Exception e) {
				logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			}
		}
		return recsDeleted;
	}

	/**
	 * The provider supports only onCreate and query. delete, getType, insert and update throw,
	 * because writes go through the static helpers instead.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public String getType(Uri uri) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * Opens the shared database. Returning true tells Android the provider loaded, and the static
	 * helpers depend on this having run.
	 */
	@Override
	public boolean onCreate() {
		initializeDatabase(this.getContext());
		return true;
	}

	/**
	 * Exposes the policy and property tables read-only. The URI picks the table, and selection,
	 * projection and sort order are passed straight to SQLite. A query error is logged and null is
	 * returned, and the caller must close a returned cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		logger.debug("Entered");
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		switch(sUriMatcher.match(uri))
		{
		case POLICY:
			logger.debug("getPolicy");
			//query on policy table
    		qb.setTables(DATABASE_TABLE_POLICIES);
			break;
		case PROPERTY:
			logger.debug("getPropertyValue");
			//query on property table
    		qb.setTables(DATABASE_TABLE_PROPERTIES);
			break;
		// Any other path under the authority, or any other authority, fails here before the
		// database is touched.
		default:
			throw new IllegalArgumentException(
					"Unknown URI " + uri);
		}
		try
		{
			c = qb.query(_db,
				    projection,
				    selection, 
				    selectionArgs,
				    null,	//groupBy
				    null,	//having
				    sortOrder); 
		}
		catch (Exception e)
		{
			logger.error(Logger.getMethodName(2) + " Unable to query database", e);
		}
	    return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new RuntimeException("Not implemented yet");
	}
	
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
    	sUriMatcher.addURI(AUTHORITY, DATABASE_TABLE_POLICIES, POLICY);
    	sUriMatcher.addURI(AUTHORITY, DATABASE_TABLE_PROPERTIES, PROPERTY);
	}


	/* helpers for the methods above */
    
    private static boolean itemExists(String key) {
    	// True when at least one items row has this name. A query failure is logged and reported
    	// as not found, which leads setItem to insert.
    	boolean bMatched=false;
    	
    	String sql= String.format("SELECT %s FROM %S WHERE %S = ?", KEY_VALUE,DATABASE_TABLE_ITEMS,KEY_NAME);
    	
    	try {
    		Cursor c = _db.rawQuery(sql, new String[]{key} );
    		bMatched = c.moveToFirst();
    		if (!c.isClosed()) {
        		c.close();
        	}    		
    	}
    	catch (Exception e) {
           logger.debug("Unable to getItem '"+ key + "'");
    	}
    	
    	return bMatched;
    }
        
    //get policies from the store
    private static List<Policy> queryPolicyTable(String sql, String[] selectionArgs) {
    	// Builds a Policy for each row returned by sql, running a second query per row to collect
    	// its name/value properties. It returns null when _db is null and an empty list when there
    	// is no match. If a row throws, for example a null revision in parseInt, the catch ends
    	// the scan and the policies read so far are returned.
    	List<Policy> retVal = null;
	    
		String policyid;
		String name;
		String description;
		int revision;
		HashMap<String, String> properties;
		
		if(_db != null) {
			retVal = new ArrayList<Policy>();
			try {
				Cursor c = _db.rawQuery(sql, selectionArgs );			
		    	if (c.moveToFirst()) {
		    		while ( !c.isAfterLast() ) {
		    			policyid = c.getString(0);
		    			name = c.getString(1);
		    			description = c.getString(2);
		    			revision = Integer.parseInt(c.getString(3));
		    			properties = new HashMap<String, String>();		    			
		    		    			
		    			String policyPropSql = "SELECT * FROM " + DATABASE_TABLE_PROPERTIES + " WHERE " + KEY_POLICYID + "=?" ;
		    			Cursor cPolicyProp = _db.rawQuery(policyPropSql, new String[]{policyid} );
		    			if (cPolicyProp.moveToFirst()) {
		    				while(!cPolicyProp.isAfterLast() ) {
		    					properties.put(cPolicyProp.getString(1), cPolicyProp.getString(2));
		    					cPolicyProp.moveToNext();
		    				}
			    		}
		    			if (!cPolicyProp.isClosed()) {
		    				cPolicyProp.close();
			    		}		    			
		    			retVal.add(new Policy(policyid, name, description, revision, properties));    
		    			c.moveToNext();
		    		} 
		    	}
		    	if (!c.isClosed()) {
		    		c.close();
		    	}
			}
			catch (Exception e) {
				logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			}			
		}
		return retVal;
    }
    
    /**
     * Loads one policy and its properties, or returns null when the GUID is blank or not stored.
     * With withoutCreds set, a "WPA/WPA2 Enterprise" policy loses its four agent-side credential
     * keys, so it can be compared with a server copy that never carries them.
     */
    private static Policy getPolicy(String policyid, boolean withoutCreds) {
    	Policy retVal = null;
    	String name;
		String description;
		int revision;
		HashMap<String, String> properties;
		if(policyid ==null || policyid.trim().isEmpty()) {
			return null;
		}
		String sql = "SELECT * FROM " + DATABASE_TABLE_POLICIES + " WHERE " + KEY_POLICYID + "=?" ;
		try {
			Cursor c = _db.rawQuery(sql, new String[]{policyid} );			
	    	if (c.moveToFirst()) {
    			properties = new HashMap<String, String>();		    			
    			String policyPropSql = "SELECT * FROM " + DATABASE_TABLE_PROPERTIES + " WHERE " + KEY_POLICYID + "=?" ;
    			Cursor cPolicyProp = _db.rawQuery(policyPropSql, new String[]{c.getString(0)} );
    			if (cPolicyProp.moveToFirst()) {
    				while(!cPolicyProp.isAfterLast() ) {
    					properties.put(cPolicyProp.getString(1), cPolicyProp.getString(2));
    					cPolicyProp.moveToNext();
    				}
	    		}
    			if (!cPolicyProp.isClosed()) {
    				cPolicyProp.close();
	    		}	
    			
    			// Removing these keys makes shouldUpdatePolicy's equality check ignore state that
    			// only the agent writes; without this every stored WPA policy would look changed.
    			if(withoutCreds && c.getString(2).equals("WPA/WPA2 Enterprise")) {
    				properties.remove(Prop.WIFI_CREDS_STATE);
    				properties.remove(Prop.WIFI_USERSET_USERNAME);
    				properties.remove(Prop.WIFI_USERSET_PASSWORD);
    				properties.remove(Prop.WIFI_CREDS_UPGRADE);
    			}
    			
    			retVal = new Policy(c.getString(0),c.getString(1),c.getString(2),Integer.parseInt(c.getString(3)),properties);
	    	}
	    	if (!c.isClosed()) {
	    		c.close();
	    	}
		}
		catch (Exception e) {
			logger.error(Logger.getMethodName(2) + " Unable to query database", e);
		}
		return retVal;
    }

    /**
     * True when a policy row exists with this policy's GUID. It returns false when _db or the
     * policy is null, or when the query fails.
     */
    private static boolean policyExist(Policy policy) {
    	boolean exists = false;
    	if(_db != null && policy!=null) {
			String sql = "SELECT * FROM " + DATABASE_TABLE_POLICIES + " WHERE " + KEY_POLICYID + " = ?" ;
    		Cursor c = null;			
			try {
				c = _db.rawQuery(sql, new String[]{policy.getGuid()} );
				exists = c.moveToFirst();				
				if (!c.isClosed()) {
	        		c.close();
	        	}
			}
			catch (Exception e) {
				logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			}
		}
    	return exists;
    }
    
    /**
     * Compares the incoming policy with the stored one using Policy.equals, after the stored copy
     * is stripped of agent-side credential keys. It returns false when nothing is stored under the
     * GUID, so new policies never reach the update path.
     */
    private static boolean shouldUpdatePolicy(Policy policy) {
    	boolean update = false;    	
    	if(policy != null) {
    		//get the stored policy
    		Policy repoPolicy = getPolicy(policy.getGuid(), true);	    		
    		if(repoPolicy!=null) {
    			update = !repoPolicy.equals(policy);
    		}
    	}    	
    	return update;
    }
    
    /**
     * Merges the incoming map into the stored properties of policyid. Changed values are updated,
     * new ones inserted, and null values skipped. Stored names that did not arrive are then
     * deleted, except for the agent-side names listed below. It returns true when at least one
     * write ran without throwing.
     */
    private static boolean setProperties(String policyid, HashMap<String, String> properties) {		
		boolean recsInserted = false;
		if (_db != null && policyid!=null && !policyid.isEmpty() && properties!=null) {
			
			// Every incoming name is recorded here, including those with null values. A stored
			// property whose incoming value is null is therefore kept, not pruned.
			Set<String> newPropNames = new HashSet<String>(properties.size());
			
			for(Map.Entry<String, String> property : properties.entrySet()) {
				String name = property.getKey();
				String incomingPropVal= property.getValue();

				newPropNames.add(name);

				if(propertyExist(name,policyid)) {
					//search value here
					if(incomingPropVal!=null) {
						
						// The literal value "anyType" is stored as an empty string. The comparison
						// below uses the converted value, so a stored "" and an incoming "anyType"
						// count as equal.
						if(incomingPropVal.equals("anyType")) {
				        	incomingPropVal = "";
				        }
						
			        	//Objects differ, process update
						boolean updated = shouldUpdateProperty(name,incomingPropVal,policyid);
						if (updated) {
		                    //Set up values to insert/update
		                    ContentValues propertyValues = new ContentValues();
		                    propertyValues.put(KEY_NAME, name);
		                    propertyValues.put(KEY_VALUE, incomingPropVal);
		                    propertyValues.put(KEY_POLICYID, policyid);                    
		                    String selectQuery = KEY_NAME + "=? AND " + KEY_POLICYID + "=?" ;                   
		                    try {
		                    	_db.update(DATABASE_TABLE_PROPERTIES, propertyValues, selectQuery, new String[]{name, policyid});
		                    	recsInserted = true;                    	
		                    }
		                    catch (Exception e) {
		                           logger.error(Logger.getMethodName(2) + " Unable to query database", e);
		                    }
						}
					}
				}
				else {
					//Data not here, do insert
					if(incomingPropVal!=null) {
						
						 if(incomingPropVal.equals("anyType")) {
					        	incomingPropVal = "";
					        }						 
						 
			        	//Set up values to insert/update
			            ContentValues propertyValues = new ContentValues();
			            propertyValues.put(KEY_NAME, name);
			            propertyValues.put(KEY_VALUE, incomingPropVal);
			            propertyValues.put(KEY_POLICYID, policyid);                
			            try {
			        		_db.insert(DATABASE_TABLE_PROPERTIES, null, propertyValues);
			            	recsInserted = true;                    	
			            }
			            catch (Exception e) {
			                   logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			            }
					}
				}
			}

			//find properties in the database that weren't received
			for (String s : getAllPolicyPropertyNames(policyid)) {
				// These names are written by the agent, not the server: the enforced flag, the
				// Wi-Fi credential keys and the software install bookkeeping. They are never
				// pruned. The exemption ignores case, while the membership test below is
				// case-sensitive.
				if(!s.equalsIgnoreCase(Prop.PROP_PREFIX + "." + Prop.ENFORCED) &&  !s.equalsIgnoreCase(Prop.WIFI_USERSET_PASSWORD) && !s.equalsIgnoreCase(Prop.WIFI_USERSET_USERNAME) && !s.equalsIgnoreCase(Prop.WIFI_CREDS_STATE) && !s.equalsIgnoreCase(Prop.WIFI_CREDS_UPGRADE)
						&& !s.equalsIgnoreCase(SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION) && !s.equalsIgnoreCase(SoftwarePolicyEnforcement.PAYLOAD_APP_FILE_STORE_NAME) && !s.equalsIgnoreCase(SoftwarePolicyEnforcement.LAST_PACKAGE_VERSION) ) {
					if (!newPropNames.contains(s)) {
						//this property wasn't in the latest received policy.  Delete it so it doesn't persist.
						_db.delete(DATABASE_TABLE_PROPERTIES, String.format("%s = ? AND %s = ?", KEY_POLICYID, KEY_NAME), new String[]{policyid, s});
					}
				}
			}
		}

		return recsInserted;
	}
    
/**
 * Deletes each named property of one policy; names that are not stored are ignored. It does not
 * check _db.
 */
private static void clearOutPropertiesByName(String policyid, List<String> names) {
	for(String s : names) {
		_db.delete(DATABASE_TABLE_PROPERTIES, String.format("%s = ? AND %s = ?", KEY_POLICYID, KEY_NAME), new String[]{policyid, s});
	}
	}
    
    /**
     * Lists the stored property names of one policy. The list is empty when the GUID is blank, _db
     * is null or there are no rows.
     */
    private static List<String> getAllPolicyPropertyNames(String guid) {

		List<String> retval = new ArrayList<String>();
    	if(guid==null || guid.trim().isEmpty()) {
    		return retval;
    	}
    	
    	if(_db==null) {
    		return retval;
    	}
    	
    	String sql = String.format("SELECT %s FROM %s WHERE %s = ?", KEY_NAME, DATABASE_TABLE_PROPERTIES, KEY_POLICYID) ;
    	Cursor c = null;
		try {
			c = _db.rawQuery(sql, new String[]{guid} );
	    	if (c.moveToFirst()) {
	    		while(!c.isAfterLast()) {
		    		retval.add(c.getString(0));
		    		c.moveToNext();
	    		}
	    	}
	    	if (!c.isClosed()) {
	    		c.close();
	    	}
		}
		catch (Exception e) {
			logger.error(Logger.getMethodName(2) + " Unable to query database", e);
		}
    	
    	return retval;
    }
    
    /**
     * True when a row with this name and policy GUID exists. setProperties uses it to choose
     * between update and insert.
     */
    private static boolean propertyExist(String name, String policyid) {
    	boolean exists = false;
        if (_db != null) {
			String sql = "SELECT * FROM " + DATABASE_TABLE_PROPERTIES + " WHERE " + KEY_NAME + "=? AND " + KEY_POLICYID + "=?" ;
    		Cursor c = null;			
			try {
				c = _db.rawQuery(sql, new String[]{name, policyid} );
				exists = c.moveToFirst();				
				if (!c.isClosed()) {
	        		c.close();
	        	}
			}
			catch (Exception e) {
				logger.error(Logger.getMethodName(2) + " Unable to query database", e);
			}
		}
    	return exists;
    }
    
    /**
     * True when no value is stored or the stored value differs from the given one. For example,
     * stored "false" and value "false" give false. It returns false when the name is null or the
     * GUID is null or empty.
     */
    private static boolean shouldUpdateProperty(String name, String value, String policyid) {
    	boolean update = false;    	
    	if(name != null && policyid != null && !policyid.isEmpty()) {			
    		String storedValue = getPropertyValue(name, policyid);
    		if(storedValue == null || !storedValue.equals(value)) {
    			update = true;
    		}    		
    	}    	
    	return update;
    }
    
    /**
     * Groups the stored policies by type, then checks each one against the received list by GUID
     * and by type. Each stored policy is either kept, deleted, or unenforced through the policy
     * enforcement API, and the content URI is notified. Agent-side properties are carried over to
     * a matching received policy.
     */
    private static void syncPolicy(AndroidPolicies aPolicies) {
    	HashMap<String, ArrayList<Policy>> policyTypeMap = new HashMap<String, ArrayList<Policy>>();
    	HashSet<String> nullPolicyGuids = new HashSet<String>();
    	
    	List<Policy> dbPolicies = getAllPolicies();
    	if(dbPolicies!=null && !dbPolicies.isEmpty()) {
    		// A stored policy without a type cannot be grouped, so its GUID is only recorded and
    		// it takes no part in the checks below.
    		for(Policy storedPolicy : dbPolicies) {
    			if(storedPolicy.getDescription()==null) {
    				//record the policy without a type
    				nullPolicyGuids.add(storedPolicy.getGuid());
    				continue;
    			}
    			// For these three types only one stored policy is checked. Each new one replaces
    			// the previous in the list, so the last in table order remains. The displaced
    			// GUIDs are recorded and are not visited by the decision loop.
    			if(storedPolicy.getDescription().equals("Application Restrictions") || storedPolicy.getDescription().equals("Passcode Policy") || storedPolicy.getDescription().equals("Email For Work")) {
    				//consolidate the list so that only one exists
    				ArrayList<Policy> sameTypePolicies = policyTypeMap.containsKey(storedPolicy.getDescription()) ? policyTypeMap.get(storedPolicy.getDescription()) : null;
    				if(sameTypePolicies == null) {
	    				sameTypePolicies = new ArrayList<Policy>(1);
	    				policyTypeMap.put(storedPolicy.getDescription(), sameTypePolicies);
    				}
    				if(sameTypePolicies.isEmpty()) {
    					//put this policy into the list and move on to next one
    					sameTypePolicies.add(storedPolicy);
    					continue;
    				} else {
    					//we have a copy - this is only allowed to have one
    					Policy thePolicy = sameTypePolicies.remove(0);
    					//record the extraneous guid
    					nullPolicyGuids.add(thePolicy.getGuid());
    					//put the policy that we're checking back into the list for synchronizing (delete if extraneous later)
    					sameTypePolicies.add(storedPolicy);
    				}
    			} else {
    				// All other types keep every stored policy in their list, so each one is
    				// checked against the received set.
    				if(!policyTypeMap.containsKey(storedPolicy.getDescription())) {
    					policyTypeMap.put(storedPolicy.getDescription(), new ArrayList<Policy>());
    				}
    				policyTypeMap.get(storedPolicy.getDescription()).add(storedPolicy);
    			}
    		}
    	}
    	
    	if(aPolicies!=null) {
    		for(String storePolicyType : policyTypeMap.keySet()) {
    			ArrayList<Policy> storedPolicies = policyTypeMap.get(storePolicyType);
    			if(storedPolicies!=null && !storedPolicies.isEmpty()) {
    				//check each stored policy against the recently received ones
    				for(Policy storedPolicy : storedPolicies) {
    					Policy updatedPolicy = null;
    					boolean foundType=false;
    					// The loop scans the whole received list: a GUID match sets updatedPolicy,
    					// and any received policy of the same type sets foundType.
    					for(Policy newPolicy : aPolicies.policies) {
    						//search on GUID first
    						if(storedPolicy.getGuid().equals(newPolicy.getGuid())) {
    							//we found a match, carry the agent-side properties over
    							setAgentOnlyProperties(storedPolicy, newPolicy);
    							updatedPolicy = newPolicy;
    						}
    						//try to find the type
    						if(storePolicyType.equals(newPolicy.getDescription())) {
    							//we do have a policy of this type in the received list
    							foundType=true;
    						}
    					}
						// Decision by type. Software is deleted when its GUID was not received,
						// without being unenforced. Application Restrictions not received is
						// deleted and unenforced. Any other type is unenforced when it was
						// received but disabled. When it was not received, it is deleted and
						// unenforced only if another policy of its type arrived. For example, a
						// stored Exchange Account A with only B received is deleted, and with no
						// Exchange Account received A is kept.
						boolean bDelete = false;
						boolean bUnenforce = false;
    					//what if we *didn't* find the guid?
    					if(storedPolicy.getDescription().equals("Software")) {
    						if(updatedPolicy==null) {
    							bDelete=true;
    						}
    					} else if(storedPolicy.getDescription().equals("Application Restrictions")){
    						if(updatedPolicy==null){
    							bDelete = true;
    							bUnenforce = true;
    						}
						} else {
    						if(updatedPolicy!=null) {
    							bUnenforce = !updatedPolicy.isEnabled();
    						} else if(foundType) {
    							bDelete=true;
    							bUnenforce=true;
    						}
    					}
    					//do the things you need to do 
						if(bDelete) {
							// The policy row and its properties are removed by GUID. Unenforcing
							// below uses the in-memory storedPolicy, so it still works after the
							// rows are gone.
							try
							{
								String selectQuery = KEY_POLICYID + "=?" ;
								String[] selectArgs = new String[]{storedPolicy.getGuid()};
								_db.delete(DATABASE_TABLE_POLICIES, selectQuery, selectArgs);
								_db.delete(DATABASE_TABLE_PROPERTIES, selectQuery, selectArgs);
								logger.debug(String.format("Deleted %s Policy from DB: '%s'",storedPolicy.getDescription(), storedPolicy.getGuid()));
							} catch (Exception e) {
								logger.error(Logger.getMethodName(2) + " Unable to query database", e);
							}
						}
						if(bUnenforce) {
							try
							{
								// Observers of POLICY_URI are notified before the enforcement
								// call, and also when shouldUnenforcePolicy then decides against
								// unenforcing.
								LDMSAgent.appContext.getContentResolver().notifyChange(POLICY_URI, null);
								logger.debug(String.format("Policy '%s' '%s' '%s' content listener notified unenforcing", storedPolicy.getDescription(), storedPolicy.getGuid(), storedPolicy.getName()));
								if (shouldUnenforcePolicy(storedPolicy, updatedPolicy)) {
									APIFactory.getPolicyEnforcementApi().unEnforcePolicy(storedPolicy);
									logger.debug(String.format("Policy '%s' '%s' '%s' unenforced", storedPolicy.getDescription(), storedPolicy.getGuid(), storedPolicy.getName()));
								}
							} catch (Exception ex) {
								logger.error("Unable to notify or un-enforce policy", ex);
							}
							
						}
					}
    				
    			}
    		}

    	}

}

/**
 * Decides whether a stored policy must be unenforced against its received version. It returns true
 * when nothing was received or the revision changed on a non-Software policy. For Software a new
 * revision alone is not enough: it takes a changed URL or, for "manifestUrl" apps, a changed
 * package id.
 */
private static boolean shouldUnenforcePolicy(Policy current, Policy updated) {
	
	if(updated==null) {
		//definitely change this
		return true;
	}
	Integer oldRevision = current.getRevision();
	Integer newRevision = updated.getRevision();
	
	// The revisions are compared with equals because they are boxed Integers; == would compare
	// object identity, and values outside the small integer cache could differ even when equal.
	if(!oldRevision.equals(newRevision)) {
		//if the policy isn't software and the version isn't the same - unenforce
		if(!updated.getDescription().equals("Software"))
			return true;
		else {
			//get the url of the current/old policy
			String oldURL = current.getPropertyValue(SoftwarePolicyEnforcement.URL);
			if(oldURL == null)oldURL ="";
			//get the url of the updated/new policy
			String newURL = updated.getPropertyValue(SoftwarePolicyEnforcement.URL);
			if(newURL == null)newURL ="";

			if (!oldURL.equals(newURL))
				return true;

			// The app type is read from the stored policy; only the "manifestUrl" type is also
			// compared by package id.
			boolean isMobileApp = current.getPropertyValue(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE).equals("manifestUrl");
			if (isMobileApp) {
				String oldAppName = current.getPropertyValue(SoftwarePolicyEnforcement.PACKAGE_ID);
				if (oldAppName == null)
					oldAppName = "";

				String newAppName = updated.getPropertyValue(SoftwarePolicyEnforcement.PACKAGE_ID);
				if (newAppName == null)
					newAppName = "";

				if (!oldAppName.equals(newAppName))
					return true;
			}

			//only the revision changed: record the new revision as the last applied one
			APIFactory.getPolicyApi().updateProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION, String.valueOf(newRevision), updated.getGuid());
		}
		
	}
	return false;
}

/**
 * Copies agent-written state from the stored policy to the received one with the same GUID,
 * through the policy API. For Software these are the last revision, the local file store name and
 * the last package version, each only when present. For Exchange Account the created flag is set
 * to "update".
 */
private static void setAgentOnlyProperties(Policy current, Policy updated) {
	String policyType = updated.getDescription();
	if(policyType.equalsIgnoreCase("Software")) {
		String revision = current.getPropertyValue(SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION);
		if(revision!=null) {
			APIFactory.getPolicyApi().updateProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION, revision, updated.getGuid());
		}
		String localFSN = current.getPropertyValue(SoftwarePolicyEnforcement.PAYLOAD_APP_FILE_STORE_NAME);
		if(localFSN!=null) {
			APIFactory.getPolicyApi().updateProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_FILE_STORE_NAME, localFSN, updated.getGuid());
		}
		String localPackageVer = current.getPropertyValue(SoftwarePolicyEnforcement.LAST_PACKAGE_VERSION);
		if(localPackageVer!=null) {
			APIFactory.getPolicyApi().updateProperty(SoftwarePolicyEnforcement.LAST_PACKAGE_VERSION, localPackageVer, updated.getGuid());
		}
	} else if(policyType.equalsIgnoreCase("Exchange Account")) {
		APIFactory.getPolicyApi().updateProperty(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_FLAG_CREATED, "update", updated.getGuid());
	} else if (policyType.equalsIgnoreCase("Application Restrictions")) {
		//nothing here yet
	}
}

/**
 * String.replaceAll takes a regex and a replacement in which backslashes must be escaped again.
 * The pattern matches one backslash and the replacement writes two, so "a\b" becomes "a\\b".
 */
private static String escapeString(String value) {
    // double every backslash
    return value.replaceAll("\\\\", "\\\\\\\\");
}

/**
 * Reverses escapeString: each pair of backslashes becomes one. For example, "a\\\\b" becomes
 * "a\\b", and text that escapeString produced round-trips exactly.
 */
private static String unEscapeString(String value) {
    // turn doubled backslashes back into single ones
    return value.replaceAll("\\\\\\\\", "\\\\");
}

/**
 * Key names used with getItem and setItem for agent settings, and property names used inside
 * policies. Changing a value orphans any data already stored under the old key.
 */
public interface Prop {
	public static final String PROP_PREFIX = "prop";
	/**
	 * DEVICE_ID, UUID and EAS_IDENTIFIER all resolve to "SerialNumber", so they read and write the
	 * same stored item.
	 */
	public static final String DEVICE_ID = "SerialNumber";
	public static final String DEVICE_NAME = "DeviceName";
	public static final String UUID ="SerialNumber";
	public static final String EAS_IDENTIFIER="SerialNumber";
	public static final String CLIENT_VER = "EnablerVer";
	public static final String OS_TYPE ="Phone.OsType";
	public static final String OS_VERSION = "Phone.OsVer";
	public static final String BLUETOOTH_ADDRESS = "Bluetooth.Address";
	public static final String BLUETOOTH_NAME = "Bluetooth.Name";
	public static final String BLUETOOTH_ENABLED = "Bluetooth.Enabled";
	public static final String BLUETOOTH_CAPABLE = "Bluetooth.Capable";
	public static final String WIFI_ADDRESS = "Wifi.Address";
	public static final String WIFI_SSID = "Wifi.SSID";
	public static final String WIFI_ENABLED = "Wifi.Enabled";
	public static final String WIFI_IP = "Wifi.IP";

	public static final String MFR ="Phone.Mfr";
	public static final String MODEL ="ModelName";
	public static final String IMEI = "Phone.IMEI";
	public static final String PHONE_NUMBER = "Phone.Number";
	public static final String LOCATION = "GPS.Last";
	public static final String BATTERY_LEVEL = "Battery.Level";
	
	public static final String REGISTERED = "Registered";
	public static final String SERVER_ADDRESS = "Registration.Server.Address";
	public static final String SERVER_URL = "Registration.Server.Url";
	public static final String USE_ANS = "Registration.UseANS";
	public static final String EMAIL = "Registration.Email";
	public static final String GROUP_NAME = "Registration.group.name";
	public static final String DOMAIN_USER = "Registration.domain.user";
	
	public static final String PASSWORD = "Registration.Password";

	public static final String WILL_REGISTER = "WillRegister";
	public static final String PROVISIONED_OK = "Provisioned.OK";
	public static final String IDENTITY_CERTIFICATE_PWD = "ldms.identity.certificate.pwd";
	public static final String IDENTITY_CERTIFICATE_DATA = "ldms.identity.certificate.data";
	public static final String TOKEN = "mdm.token";
	public static final String ENFORCED = "enforced";
	public static final String DISCLOSURE_ACK = "Disclosure.Acknowledged";
	public static final String TEXT_SAVE_MESSAGE = "textmessage.save";
	public static final String TEXT_SAVE_SENDER = "textmessage.save.sender";
	public static final String TEXT_SAVE_CONTENT = "textmessage.save.content";
	public static final String TEXT_CONTENT_LIMIT = "textmessage.content.limit";
	public static final String EULA = "Registration.EULA.";
	public static final String EULA_ACCEPTED = "Registration.EULA.ACCEPTED";
	
	public static final String AFW_UPGRADE_REMIND_ME_LATER 							= "AfWRemindLaterUpgrade";
	public static final String AFW_UPGRADE_REMIND_ME_LATER_FROM_SERVER_MINUTES = "AfWRemindLaterUpgradeServerMinutes";
	public static final int 	 DEFAULT_AFW_UPGRADE_REMIND_ME_LATER_FROM_SERVER_MINUTES = 4320;
	public static final String AFW_UPGRADE_REMIND_ME_LATER_TS 				= "AfWRemindLaterUpgradeTimeStamp";
	public static final String AFW_STANDARD_UNENROLL_TOKEN = "AfwStandardUnenrollToken";
	public static final String AFW_STANDARD_UNENROLL_UUID = "AfwStandardUnenrollUuid";
	public static final String AFW_STANDARD_STOP 									  = "AfWStandadStop";
	public static final String AFW_PERM_AUTO 										  = "AfwPermAuto";
	public static final String AFW_ENCRYPTED_AT_START_OF_WORK_PROFILE_CREATION = "AfwEncryptedAtStartOfWorkProfileCreation";

	//WPA Enterprise Credential Keys 
	public static final String WIFI_CREDS_STATE="prop.wifi.creds.state";
	/**
	 * These four names, together with the enforced flag, are agent-side keys. setProperties never
	 * prunes them, and getPolicy strips all except the enforced flag when withoutCreds is set.
	 */
	public static final String WIFI_USERSET_USERNAME="policy.wifi.userset.username";
	public static final String WIFI_USERSET_PASSWORD="policy.wifi.userset.password";
	public static final String WIFI_CREDS_UPGRADE="prop.wifi.creds.upgrade";

	public static final String SAFE_LICENCE="SAFE_LICENCE";
	public static final String SAFE_STATUS_CODE="SAFE_STATUS_CODE_LICENCE";
	public static final String UNLOCK_TOKEN_ACTIVATION_STATUS="Android8.Unlock.Token.Activation.Status";

	public static final String TIME = "Time";
	public static final String STATUS = "Status";
	public static final String APPLY_SOFTWARE_STATUS = "Apply.Software.Status";
	public static final String APPLY_FILE_STATUS = "Apply.File.Status";
	public static final String STATUS_RESULT_SUCCESS = "success";

	public static final String INSTALLED_VERSION = "installed.agent.version";
	public static final String GCM_ACCOUNT = "gcm.account";

}

    /**
     * Built from the same authority and table name that sUriMatcher registers as POLICY, so
     * observers of this URI see the notifyChange calls made in syncPolicy.
     */
    private static final Uri POLICY_URI = Uri.parse("content://" + AUTHORITY + "/" + DATABASE_TABLE_POLICIES);
    
    /***
     * Prefixes a non-empty value with the EAS id header.
     */
    public static String PrependEasIdHeader(String original)
    {
    	// A null input gives null and an empty string is returned unchanged; only non-empty values
    	// get the prefix.
    	if(original==null)return null;
    	if(original.length()==0)return original;
    	
    	return "iveas" + original;
    }
}
