/*
 * Applies Exchange email account policies to the device through the enterprise device manager's
 * Exchange account policy service. EnforcePolicy walks every Exchange policy from the policy API.
 * It updates accounts that a stored created flag and account id mark as present, and otherwise
 * hands the first policy needing an account to handleExchangePolicy. Per-policy account state
 * lives in the policy's own properties: createNewExchangeAccount, updateAccounts and EnforcePolicy
 * write createdFlag, validateFlag and accountServer, and getIdExchangeAccount reads createdFlag
 * and accountId to decide whether an account exists. Every entry point that changes accounts,
 * except createNewExchangeAccount, returns at once unless the stored SAFE_LICENCE item equals
 * "success".
 */
package com.mellalin.ldmsagent.policy;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Build;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector.NotificationConstants;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.util.List;

/**
 * Holds no per-instance state; EnforcePolicy and handleExchangePolicy are instance methods, while
 * the remaining methods are static and share the class logger.
 */
public class ExchangeAccountEnforcement {

	/**
	 * Keys under which a policy keeps the state of the device account it produced, kept apart from
	 * the policy.exchange.* keys below that carry the configured settings.
	 */
	public static String EXCHANGE_ACCOUNT_USER =  "accountUser";
	public static String EXCHANGE_ACCOUNT_SERVER =  "accountServer";
	public static String EXCHANGE_ACCOUNT_DOMAIN =  "accountDomain";
	public static String EXCHANGE_ACCOUNT_ID =  "accountId";
	/**
	 * Set to "true" when createNewExchangeAccount succeeds and to "false" when creation fails or
	 * updateAccounts finds no usable id; getIdExchangeAccount treats anything but exactly "true",
	 * including absence, as not created.
	 */
	public static String EXCHANGE_ACCOUNT_FLAG_CREATED = "createdFlag";
	/**
	 * Set to "true" on successful creation and reset to "false" for each policy on every
	 * EnforcePolicy pass.
	 */
	public static String EXCHANGE_ACCOUNT_FLAG_VALIDATE = "validateFlag";
	
	// Exchange policy property keys
	private static final String POLICY_EXCHANGE_PASSWORD = "policy.exchange.password";
    private static final String POLICY_EXCHANGE_DOMAIN_NAME = "policy.exchange.domain.name";
    private static final String POLICY_EXCHANGE_USER_NAME = "policy.exchange.user.name";
    private static final String POLICY_EXCHANGE_ACCOUNT_NAME = "policy.exchange.account.name";
    private static final String POLICY_EXCHANGE_HOST = "policy.exchange.host";
    private static final String POLICY_EXCHANGE_USE_MIME = "policy.exchange.use.mime";
    private static final String POLICY_EXCHANGE_ALLOW_MOVE = "policy.exchange.allow.move";
    private static final String POLICY_EXCHANGE_ADDRESS_SYNC = "policy.exchange.address.sync";
    private static final String POLICY_EXCHANGE_EMAIL_ADDRESS = "policy.exchange.email.address";
    private static final String POLICY_EXCHANGE_SIGNING_CERTIFICATE = "policy.exchange.signing.certificate";
    private static final String POLICY_EXCHANGE_IDENTITY_CERTIFICATE = "policy.exchange.identity.certificate";
    private static final String POLICY_EXCHANGE_ENCRYPTION_CERTIFICATE = "policy.exchange.encryption.certificate";
    private static final String POLICY_EXCHANGE_MAKE_IDENT_CERT_COMPATIBLE = "policy.exchange.make.ident.cert.compatible";
    private static final String POLICY_EXCHANGE_USE_SSL = "policy.exchange.use.ssl";
	private static final String POLICY_EXCHANGE_USE_ONLY_IN_EMAIL = "policy.exchange.use.only.in.mail";
	private static final String POLICY_EXCHANGE_ACTIVESYNC_HOST = "policy.exchange.activesync.host";
	private static final String POLICY_EXCHANGE_PAST_DAYS_TO_SYNC = "policy.exchange.past.days.to.sync";
	private static final String POLICY_EXCHANGE_EXTERNAL_HOSTED_CMPY_DOMAIN = "policy.exchange.external.hosted.company.domain";
	private static final String POLICY_EXCHANGE_USE_LDAP_SERVER = "policy.exchange.use.LDAP";

    /**
     * Protocol version passed to the full addNewAccount call in createNewExchangeAccount.
     */
    private static final String protocolVersionEAS = "12.1";
    
    /**
     * Decides per policy between updating an existing account and creating one, and resets each
     * policy's validate flag as it goes.
     */
    public void EnforcePolicy(Context context) {
		boolean createExchangeAccount = false;
		boolean createdFlag = false;

		//This properties may not exists yet.
		String exchangeAccountString = null;

		// The policies are fetched before the licence check, so the policy API is queried even
		// when enforcement stops right after.
		List<Policy> exchangeList = APIFactory.getPolicyApi().getExchangePolicies();
		// Exchange policies are only enforced with a valid SAFE licence.
		String sopresult = PropertyStore.getItem("SAFE_LICENCE");
		if(sopresult == null || !sopresult.equals("success")){
			return;
		}
		
		// exchangeAccountString keeps the last non-null created flag seen, so a policy without the
		// flag is judged by an earlier policy's flag; createExchangeAccount likewise stays true
		// for later policies once set.
		for (Policy exchangePolicy : exchangeList) {
			String exchangeAccountCreated = exchangePolicy.getPropertyValue(EXCHANGE_ACCOUNT_FLAG_CREATED);
			if (exchangeAccountCreated != null) {
				exchangeAccountString = exchangeAccountCreated;
			}
			// Any value other than "false" counts as possibly created, and getIdExchangeAccount
			// confirms it: created "true" with accountId "7" yields 7 and an update, while a
			// missing accountId yields -1 and a creation attempt.
			if (exchangeAccountString != null && !exchangeAccountString.equals("false")) {
				long idAccount = getIdExchangeAccount(exchangePolicy, context);
				if (idAccount > 0) {
					//Configure Exchange Account
					updateAccounts(exchangePolicy, context);
				}else{
					createExchangeAccount = true;
				}
			}else{
				createExchangeAccount = true;
			}
			// Runs for every policy, whichever branch was taken above.
			APIFactory.getPolicyApi().updateProperty(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_FLAG_VALIDATE, "false", exchangePolicy.getGuid());

			// only the first policy that needs an account is handled
            if(createExchangeAccount && !createdFlag) {
                        // createdFlag allows one successful handleExchangePolicy call per run;
                        // because that method returns true whenever it completes, only the first
                        // policy reaching here with createExchangeAccount set is handled.
                        if (handleExchangePolicy(exchangePolicy, context)) {
                        	createdFlag = true;
                        }
            }
        }
    }

    /**
     * Removal is just deleteAccounts, so it carries the same licence check and id rules.
     */
    public static void unEnforcePolicy(Policy policy, Context context){
        deleteAccounts(policy, context);
    }
    
    /**
     * Shared by all static methods; every caught exception in this class is logged through it and
     * not rethrown.
     */
    private static Logger logger = Logger.getLogger(ExchangeAccountEnforcement.class);
    
    // Reads the exchange policy settings, fills the account intent and notifies the user.
    private boolean handleExchangePolicy(Policy exchangePolicy, Context context) {
    	String ver = android.os.Build.VERSION.RELEASE;
    	String man = Build.MANUFACTURER;

        	// The policy revision, not its guid, is sent as the "id" extra.
        	int policyId = exchangePolicy.getRevision();
        	
        	String createProp = exchangePolicy.getPropertyValue(EXCHANGE_ACCOUNT_FLAG_CREATED);
        	
        	String enforced = exchangePolicy.getPropertyValue("prop.enforced");

        	// A value of two or more characters always loses its first and last character:
        	// "\"joe\"" becomes "joe", an unquoted "joe" becomes "o", and a single character is
        	// kept.
        	String userName = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_USER_NAME);
        	if (userName == null)
        	{
        		userName = "";
        	}
        	else
        	{
        		// strip the surrounding quotation marks
        		if (userName != null && ! userName.isEmpty() && userName.length() > 1)
        			userName = userName.substring(1, userName.length() - 1);
        	}
        		
        	
        	String accountNameStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_ACCOUNT_NAME);
        	if (accountNameStr == null)
        	{
        		accountNameStr = "";
        	}
        	
        	String passwdStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_PASSWORD);
        	if (passwdStr == null)
        	{
        		passwdStr = "";
        	}
        	
        	String domainNameStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_DOMAIN_NAME);
        	if (domainNameStr == null)
        	{
        		domainNameStr = "";
        	}
        	
        	// Left null when absent; the "server" extra below comes from the ActiveSync host, not
        	// from this value.
        	String hostStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_HOST);
        	if (hostStr == null)
        	{
        		hostStr = null;
        	}
        	
        	// Each flag below is true only when its property reads "true" in any letter case; a
        	// missing or other value leaves false.
        	boolean useMimeFlag = false;
        	
        	String useMimeStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_USE_MIME);
        	if (useMimeStr == null)
        	{
        		useMimeStr = null;
        	}
        	else
        	{
        		useMimeFlag = Boolean.parseBoolean (useMimeStr);
        	}
        	
        	boolean allowMoveFlag = false;
        	
        	String allowMovetStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_ALLOW_MOVE);
        	if (allowMovetStr == null)
        	{
        		allowMovetStr = null;
        	}
        	else
        	{
        		allowMoveFlag = Boolean.parseBoolean (allowMovetStr);
        	}
        	
        	boolean addressSyncFlag = false;
        	
        	String addressSyncStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_ADDRESS_SYNC);
        	if (addressSyncStr == null)
        	{
        		addressSyncStr = null;
        	}
        	else
        	{
        		addressSyncFlag = Boolean.parseBoolean (addressSyncStr);
        	}
        	
        	String emailStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_EMAIL_ADDRESS);
        	if (emailStr == null)
        	{
        		emailStr = "";
        	}
        	
        	boolean compatModeFlag = false;
        	
        	String compatModeStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_MAKE_IDENT_CERT_COMPATIBLE);
        	if (compatModeStr == null)
        	{
        		compatModeStr = null;
        	}
        	else
        	{
        		compatModeFlag = Boolean.parseBoolean (compatModeStr);
        	}
        	
        	boolean useSslFlag = false;
        	
        	String useSslStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_USE_SSL);
        	if (useSslStr == null)
        	{
        		useSslStr = null;
        	}
        	else
        	{
        		useSslFlag = Boolean.parseBoolean (useSslStr);
        	}
        	
        	boolean useOnlyInMailFlag = false;
        	
        	String useOnlyInMailStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_USE_ONLY_IN_EMAIL);
        	if (useOnlyInMailStr == null)
        	{
        		useOnlyInMailStr = null;
        	}
        	else
        	{
        		useOnlyInMailFlag = Boolean.parseBoolean (useOnlyInMailStr);
        	}
        	
        	String activeSyncHostStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_ACTIVESYNC_HOST);
        	if (activeSyncHostStr == null)
        	{
        		activeSyncHostStr = "";
        	}
        	
        	String pastDaysToSyncStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_PAST_DAYS_TO_SYNC);
        	if (pastDaysToSyncStr == null)
        	{
        		pastDaysToSyncStr = "";
        	}
        	
        	boolean useLDAPFlag = false;
        	
        	String useLDAPStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_USE_LDAP_SERVER);
        	if (useLDAPStr == null)
        	{
        		useLDAPStr = null;
        	}
        	else
        	{
        		useLDAPFlag = Boolean.parseBoolean(useLDAPStr);
        	}
        	
        	String externalHostedDomainStr = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_EXTERNAL_HOSTED_CMPY_DOMAIN);
        	if (externalHostedDomainStr == null)
        	{
        		externalHostedDomainStr = "";
        	}
        	
        	// A non-empty "UserName" property takes precedence over the configured user name and
        	// clears the domain in the intent.
        	String defaultUserName = exchangePolicy.getPropertyValue("UserName");
        	if (defaultUserName == null) 
        		defaultUserName = "";
        	
	    	// The extras mirror the parameters of createNewExchangeAccount: server, email, domain,
	    	// username, password, account name, SSL flag and sync lookback.
	    	Intent launchIntent = new Intent();
	    	
	    	launchIntent.putExtra("id", policyId);
	    	launchIntent.putExtra("server", activeSyncHostStr);
	    	launchIntent.putExtra("email", emailStr);
	    	// defaultUserName cannot be null here, so only its length decides between the two
	    	// branches.
	    	if (defaultUserName != null && defaultUserName.length() > 0)
	    	{
	    		launchIntent.putExtra("domain", "");
	    		launchIntent.putExtra("username", defaultUserName);
	    	} else
	    	{
	    		launchIntent.putExtra("domain", domainNameStr);
	    		launchIntent.putExtra("username", userName);
	    	}
	    	launchIntent.putExtra("password", passwdStr);
	    	launchIntent.putExtra("accountName", accountNameStr);
	    	launchIntent.putExtra("sslFlag", useSslFlag);
	    	launchIntent.putExtra("syncLookback", pastDaysToSyncStr);

	    	// The action is the stripped user name, taken before the external-domain rewrite below
	    	// changes userName.
	    	launchIntent.setAction(userName);

	    	// With LDAP, the "ExchangeEmail" property replaces both email and username only when
	    	// its "@" sits at index 2 or later; "ab@host" qualifies, "a@host" and a value without
	    	// "@" do not.
	    	if (useLDAPFlag)
	    	{
		    	String ldapEmail = exchangePolicy.getPropertyValue ("ExchangeEmail");
		    	if (ldapEmail == null)
		    	{
		    		ldapEmail = null;
		    	}
		    	if (ldapEmail != null && ldapEmail.indexOf("@") > 1)
		    	{
			    	launchIntent.putExtra("email", ldapEmail);
			    	launchIntent.putExtra("username", ldapEmail);
			    	launchIntent.putExtra("usedomain", false);
		    	}
	    	} else {
	    		// Without LDAP, a non-empty external domain D and user name turn "CORP\\joe" or
	    		// "joe" into "joe@D", which then replaces both email and username and disables the
	    		// domain.
	    		if (externalHostedDomainStr.length() > 0 && userName.length() > 0)
	    		{
	    			// keep only the part after "DOMAIN\" and append the external domain
	    			String[] tmpWords = userName.split("\\\\");
	    			// split uses a regex, hence the doubled escaping; three or more segments, or
	    			// none, leave userName as it was before the suffix is appended.
	    			if (tmpWords.length == 2)
	    				userName = tmpWords[1];
	    			else if (tmpWords.length == 1)
	    				userName = tmpWords[0];
	    			String userEmailAddress = userName + "@" + externalHostedDomainStr;
			    	launchIntent.putExtra("email", userEmailAddress);
			    	launchIntent.putExtra("username", userEmailAddress);
			    	launchIntent.putExtra("usedomain", false);
	    		}
	    	}
	
			// notify the user about the exchange policy
	        Utils.notify(context, null, context.getString(R.string.app_name),
	                "the message...", NotificationConstants.ID_SET_EXCHANGE);
	        
	        return true;
    }
    
	
    /**
     * Deletes an Exchange Account defined in the policy 
     * @param exchangePolicy
     */
    public static void deleteAccounts(Policy exchangePolicy, Context context){
		// Without the licence marker nothing is deleted and no error is logged.
		String sopresult = PropertyStore.getItem("SAFE_LICENCE");
		if(sopresult == null || !sopresult.equals("success")){
			return;
		}
    	
		try{
    		// Any failure from here on, including a missing service, is logged by the catch at the
    		// end and leaves accounts unchanged.
    		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
    		ExchangeAccountPolicy exchange = edm.getExchangeAccountPolicy();
			//This properties may not exists yet.
			String accountIdString = exchangePolicy.getPropertyValue(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_ID);
			if (accountIdString == null) {
				accountIdString = null;
			}
			
			//If account exists
			if (accountIdString != null) {
				// Only a positive parsed id reaches deleteAccount; 0, negative values and an
				// absent id do nothing, and a non-numeric id ends in the outer catch.
				long id = -1;
				 try{
					  id = Integer.parseInt(accountIdString);
	    	      } catch (ParseException pe) {
	    	    	  logger.error("Error:" + pe);
	    	      }
				if (id>0) {
					exchange.deleteAccount(id);
				}
			}
		} catch (Exception e) {
	        logger.error("Error:" + e);
		}
    	
    }
    
    /**
     * Updates the password and email address to the Exchange Account defined in the policy 
     * @param exchangePolicy
     */
    public static void updateAccounts(Policy exchangePolicy, Context context){
    	String ver = android.os.Build.VERSION.RELEASE;
    	String man = Build.MANUFACTURER;
		String sopresult = PropertyStore.getItem("SAFE_LICENCE");
		if(sopresult == null || !sopresult.equals("success")){
			return;
		}
    	
    	try{
    		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
       	    ExchangeAccountPolicy exchange = edm.getExchangeAccountPolicy();
       	    
       	    // Checks the created flag and the stored id the same way EnforcePolicy does, so this
       	    // method can also be called on its own.
       	    long id = getIdExchangeAccount(exchangePolicy, context);
			if (id > 0) {
				String accountUser = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_USER_NAME);
				if (accountUser == null)
				{
					accountUser = null;
				}
				
				String accountPass = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_PASSWORD);
				if (accountPass == null)
				{
					accountPass = null;
				}
				
				String accountAddress = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_EMAIL_ADDRESS);
				if (accountAddress == null)
				{
					accountAddress = null;
				}
				
				String accountHost = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_ACTIVESYNC_HOST);
				if (accountHost == null)
				{
					accountHost = null;
				}
				
				String accountDomain = exchangePolicy.getPropertyValue (POLICY_EXCHANGE_DOMAIN_NAME);
				if (accountDomain == null)
				{
					accountDomain = null;
				}
				// adds domain to cnf params
				long paramsOfEmailAccount = exchange.setAccountBaseParameters(accountUser, accountDomain, accountAddress, accountHost, id);
				exchange.setPassword(accountPass, paramsOfEmailAccount);
			} else {
				//This properties may not exists yet.
				String createdFlag = null;
				String exchangeAccountCreated = exchangePolicy.getPropertyValue(EXCHANGE_ACCOUNT_FLAG_CREATED);
				if (exchangeAccountCreated != null) {
					createdFlag = exchangeAccountCreated;
				}
				if (createdFlag != null && createdFlag.equals("true")) {
					APIFactory.getPolicyApi().updateProperty(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_FLAG_CREATED, "false", exchangePolicy.getGuid());
				}
			}
    	} catch (Exception e) {
	        logger.error("Error:" + e);
    	}
    }

    /**
     * Obtains the Id of an Exchange Account defined in a given Exchange Policy
     * @param exchangePolicy
     * @param context
     * @return
     */
    public static long getIdExchangeAccount(Policy exchangePolicy, Context context) {
		// Starts at -1 and changes only when the created flag is exactly "true" and accountId
		// parses; "0" therefore returns 0, which callers treat as no account because they test for
		// greater than zero.
		long accountId = -1;
    	try{
    		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
    		// The result is discarded; if the service lookup returned null this call throws, and
    		// the catch keeps -1.
    		edm.getExchangeAccountPolicy();
    		String createdFlag;
    		String exchangeAccountCreated = exchangePolicy.getPropertyValue(EXCHANGE_ACCOUNT_FLAG_CREATED);
			if (exchangeAccountCreated != null) {
					createdFlag = exchangeAccountCreated;
			} else {
				createdFlag = null;
			}
			
			if (createdFlag != null && createdFlag.equals("true")) {
				//If mark as created then search the ID
				String accountIdString = exchangePolicy.getPropertyValue(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_ID);
				if (accountIdString != null) {
					 try{
						  // The int result widens to long; a non-numeric id throws before
						  // assignment and the outer catch keeps -1.
						  accountId = Integer.parseInt(accountIdString);
		    	      } catch (ParseException pe) {
		      				logger.error("Error:" + pe);
		      				accountId = -1;
		    	      }
				}
			}
      	} catch (Exception e) {
			logger.error("Error:" + e);
      	}
    	
    	return accountId;
    }

    /**
     * Removes all the Exchange Accounts via Policies
     * @param context
     */
    public static void removeAllExchangeAccounts(Context context) {

		// Same licence gate as deleteAccounts, checked once before iterating so nothing is fetched
		// without it.
		String sopresult = PropertyStore.getItem("SAFE_LICENCE");
		if(sopresult == null || !sopresult.equals("success")){
			return;
		}
		List<Policy> exchangeList = APIFactory.getPolicyApi().getExchangePolicies();
		for (Policy exchangePolicy : exchangeList) {
			deleteAccounts(exchangePolicy, context);
		}
    }
    
    /**
     * Creates a new Exchange Account using the given parameters and saves its state in the properties of the Exchange execution policy
     * @param policyGuid
     * @param context
     * @param emailAddress
     * @param userDomain
     * @param userName
     * @param serverAddress
     * @param password
     * @param accountName
     * @param useSlash
     * @param maxCalendarAge
     * @return
     */
    public static long createNewExchangeAccount(String policyGuid, Context context, String emailAddress, String userDomain, String userName, String serverAddress, String password, String accountName, Boolean useSlash, String maxCalendarAge) {
    	// Returns the device account id, or -1 on failure; the existing-account path returns early
    	// and writes no policy properties.
    	long accountId = -1;

	    	try{
		    	EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
		    	ExchangeAccountPolicy exchange = edm.getExchangeAccountPolicy();
		    	
		    	// An account already matching user, domain and server is reused, so a repeated
		    	// call does not create a duplicate.
		    	accountId = exchange.getAccountId(userName, userDomain, serverAddress);
		    	
		    	// the account already exists
		    	if (accountId >= 0) {
		    		return accountId;
		    	}
		    	
		    		String protocolVersion = protocolVersionEAS;
					String inbox = null;
					boolean sslCheckStatus = true;
					boolean acceptAllCertificates = false;
					String serverCertificateHash = null;
					boolean allowLoadRemoteImages = false; 
					boolean syncContacts = true;
					
		    		int passwordRequired = -2;
					boolean usePasswordButtonEnabled = false;

					// A null or blank account name falls back to the email address, so the account
					// always has a display name.
					if (accountName == null || accountName.trim().equals(""))
					{
						accountName = emailAddress;
					}
					
					// A null or non-numeric maxCalendarAge throws NumberFormatException, which is
					// logged and leaves the filter at 0.
					int maxCalendarAgeFilter = 0;
					
					try
					{
						maxCalendarAgeFilter = Integer.parseInt (maxCalendarAge);
					} catch (NumberFormatException nfe) {
						logger.error("Error:" + nfe);
					}
					
			    	accountId = exchange.addNewAccount(accountName, emailAddress, userDomain, userName, maxCalendarAgeFilter, 
			    			passwordRequired, usePasswordButtonEnabled, emailAddress, 
			    			protocolVersion, inbox, sslCheckStatus, acceptAllCertificates, 
			    			serverAddress, useSlash, allowLoadRemoteImages, syncContacts, password, serverCertificateHash);
			    	
			    	// When the full call fails, the short form with only email, domain, user,
			    	// server and password is tried once.
			    	if (accountId < 0) {
			    		accountId = exchange.addNewAccount(emailAddress, userDomain, userName, serverAddress, password);
			    	}
		    	
		    	
		    	// On success the server and both flags are stored so getIdExchangeAccount and
		    	// EnforcePolicy see the account; on failure only created is set to "false".
		    	if (accountId >= 0) {
		    		APIFactory.getPolicyApi().updateProperty(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_SERVER, serverAddress, policyGuid);
					APIFactory.getPolicyApi().updateProperty(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_FLAG_CREATED, "true", policyGuid);
					APIFactory.getPolicyApi().updateProperty(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_FLAG_VALIDATE, "true", policyGuid);		    		
		    	} else {
		    		APIFactory.getPolicyApi().updateProperty(ExchangeAccountEnforcement.EXCHANGE_ACCOUNT_FLAG_CREATED, "false", policyGuid);
		    	}

	    	} catch (Exception e) {
	            // An exception, even after an account was added, makes the method return -1 and
	            // skips any property updates not yet made.
	            logger.error("Error:" + e);
	            accountId = -1;
		    }
    	return accountId;
    }

}
