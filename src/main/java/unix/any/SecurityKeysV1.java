package unix.any;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import unix.utils.UnixFile;

public class SecurityKeysV1 extends CollectorV2 {

    /** Collector name to be used as prefix for messages. */
    private final String COLLECTOR_NAME = getClass().getName();

    /** The build release number. */
    private static final int RELEASE = 3;

    private static final String []TABLENAME = {
	"UNIX_PRIVATE_KEYS_V1",
	"UNIX_PRIVATE_SUB_KEYS_V1",
	"UNIX_CIPHERS_V1",
	"UNIX_SSH_SERVER_KEY_BITS_V1",
	"UNIX_KEY_FILE_PERMS_V1",
    };

    /** The collector description. */
    private static final String DESCRIPTION = "Description: The collector collects the properties of "
	    + "security keys and cipher settings."
	    + "\n"
	    + "Default parameters:"
	    + "\n"
	    + "IMPLEMENTATION_TYPE: SSH"
	    + "\n"
	    + "USER: All users in /etc/passwd file"
	    + "\n"
	    + "SCAN_REMOTE: 0 (false), remote user data will not be collected"
	    + "\n"
	    + "SSHD_CONFIG_PATH: /etc/ssh"
	    + "\n"
	    + "COMMAND_PATH: /bin, /usr/bin, /usr/local/bin"
	    + "\n"
	    + "Commands: ssh-keygen, gpg";

    /** The collector parameters. */
    private static final String[] PARAMETERS = { 
	"IMPLEMENTATION_TYPE",
	"USER", 
	"SCAN_REMOTE",
	"SSHD_CONFIG_PATH",
	"COMMAND_PATH"
    };

    /** A list of compatible operating systems. */
    private static final String[] COMPATIBLE_OS = { "AIX", "HP-UX", "LINUX",
	"SUNOS" };

    /** An array that holds all the column definitions for the tables. */
    private static final CollectorTable.Column[][] TABLE_DEFINITION = {
	// TABLE #1
	{
	    // column 1
	    new CollectorTable.Column("USER_NAME", Types.VARCHAR, 32),
	    // column 2
	    new CollectorTable.Column("IMPLEMENTATION_TYPE", Types.VARCHAR, 10),
	    // column 3
	    new CollectorTable.Column("KEY_ID", Types.VARCHAR, 16),
	    // column 4
	    new CollectorTable.Column("FILE_NAME", Types.VARCHAR, 256),
	    // column 5
	    new CollectorTable.Column("ENCRYPTION_TYPE", Types.VARCHAR, 30),
	    // column 6
	    new CollectorTable.Column("KEY_SIZE", Types.INTEGER, 0) },
	// TABLE #2
	{
	    // column 1
	    new CollectorTable.Column("KEY_ID", Types.VARCHAR, 16),
	    // column 2
	    new CollectorTable.Column("PARENT_KEY_ID", Types.VARCHAR, 16),
	    // column 3
	    new CollectorTable.Column("ENCRYPTION_TYPE", Types.VARCHAR, 30),
	    // column 4
	    new CollectorTable.Column("KEY_SIZE", Types.INTEGER, 0) },
	// TABLE #3
	{
	    // column 1
	    new CollectorTable.Column("USER_NAME", Types.VARCHAR, 32),
	    // column 2
	    new CollectorTable.Column("IMPLEMENTATION_TYPE", Types.VARCHAR, 10),
	    // column 3
	    new CollectorTable.Column("CIPHER_NAME", Types.VARCHAR, 25),
	    // column 4
	    new CollectorTable.Column("KEY_SIZE", Types.INTEGER, 0) },
	// TABLE #4
	{
	    // column 1
	    new CollectorTable.Column("SERVER_KEY_BITS", Types.INTEGER, 0), },
	// TABLE #5
	{
	    // column 1
	    new CollectorTable.Column("FILE_NAME", Types.VARCHAR, 256),
	    // column 2
	    new CollectorTable.Column("TEXT_PERMISSIONS", Types.VARCHAR, 10),
	    // column 3
	    new CollectorTable.Column("OCTAL_PERMISSIONS", Types.VARCHAR, 4),
	    // column 4
	    new CollectorTable.Column("OWNER", Types.VARCHAR, 32),
	    // column 5
	    new CollectorTable.Column("GROUP", Types.VARCHAR, 32), }, };

	    private static final int UNIX_PRIVATE_KEYS_V1_SIZE = 6;

	    private static final int UNIX_PRIVATE_SUB_KEYS_V1_SIZE = 4;

	    private static final int UNIX_CIPHERS_V1_SIZE = 4;

	    private static final int UNIX_SSH_SERVER_KEY_BITS_V1_SIZE = 1;

	    /** The default /etc/passwd file. */
	    private static final String DEFAULT_PASSWORD_FILE = "/etc/passwd";

	    /** The switch user command. */
	    private static final String SWITCH_USER_COMMAND = "/bin/su";

	    /** The ssh-keygen command. */
	    private static final String SSH_COMMAND = "ssh-keygen";

	    /** The gpg command. */
	    private static final String GNUPG_COMMAND = "gpg";

	    /** The switch user option for a login environment. */
	    private static final String SWITCH_USER_COMMAND_OPTION = "-";

	    /** The switch user option for the command to run. */
	    private static final String SWITCH_USER_OPTION = "-c";

	    /** The ssh-keygen option for an ssh1 private key. */
	    private static final String SSH1_OPTION = "-l -f";

	    /** The ssh-keygen option for an ssh2 private key. */
	    private static final String SSH2_OPTION = "-e -f";

	    /** The gpg option to retrieve private key list. */
	    private static final String GNUPG_PRIVATE_OPTION = "--list-secret-keys --with-colons";

	    /** The gpg option to edit a key. */
	    private static final String GNUPG_EDIT_KEY_OPTION = "--edit-key";

	    /** The gpg option to execute batch mode. */
	    private static final String GNUPG_BATCH_OPTION = "--batch";

	    /** The gpg option to retrieve preference list. */
	    private static final String GNUPG_PREF_OPTION = "pref";

	    /** The gpg option to quit the batch session. */
	    private static final String GNUPG_QUIT_OPTION = "quit";

	    /** The space token separator. */
	    private static final String COMMAND_TOKEN_SEPARATOR = " ";

	    /** The gnupg implementation type for keys and ciphers. */
	    private static final String GNUPG = "GNUPG";

	    /** The ssh implementation type for keys and ciphers. */
	    private static final String SSH = "SSH";

	    /** The user name recorded for the sshd cipher settings. */
	    private static final String SSH_DEFAULT_CIPHER_SETTING_USERNAME = "default";

	    /** The user name recorded for ssh host keys. */
	    private static final String SSH_PRIVATE_HOST_KEY_USERNAME = "host";

	    /** The ssh configuration file. */
	    private static final String SSHD_CONFIG_FILE = "sshd_config";

	    /** The gnupg default secret ring name. */
	    private static final String GNUPG_SECRET_RING = "/.gnupg/secring.gpg";

	    /** The gnupg secret main key. */
	    private static final String GNUPG_SECRET_MAIN_KEY = "sec";

	    /** The gnupg secret sub key. */
	    private static final String GNUPG_SECRET_SUB_KEY = "ssb";

	    /** The RSA public-key algorithm. */
	    private static final String RSA_ENCRYPTION = "RSA";

	    /** The RSA Encrypt or Sign version 1 public-key algorithm. */
	    private static final String RSA1_ENCRYPTION = "RSA1";

	    /** The DSA and Elgamal public-key algorithm. */
	    private static final String DSA_AND_ELGAMAL_ENCRYPTION = "DSA and Elgamal";

	    /** The Elgamal encrypt only public-key algorithm. */
	    private static final String ELGAMAL_ENCRYPT_ONLY_ENCRYPTION = "Elgamal (encrypt only)";

	    /** The DSA sign only public-key algorithm. */
	    private static final String DSA_SIGN_ONLY_ENCRYPTION = "DSA (sign only)";

	    /** The Elgamal sign and encrypt public-key algorithm. */
	    private static final String ELGAMAL_SIGN_ENCRYPT_ENCRYPTION = "Elgamal (sign and encrypt)";

	    /** The name of the execute method. */
	    private static final String EXECUTE_METHOD_NAME = "executeV2()";

	    /** The common message catalog name. */
	    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	    /** The collector message catalog name. */
	    private final String COLLECTOR_MESSAGE_CATALOG = COLLECTOR_NAME
		    + "Messages";

	    /**
	     * Values are two-element lists [cipher name, bit size as a string]. One list may be shared
	     * by several keys.
	     */
	    private static final Hashtable cipher = new Hashtable(32);

	    // Maps gpg cipher ids and ssh cipher names to a cipher name and key size.
	    static {		
		ArrayList news = new ArrayList(2);
		news.add("NONE");
		news.add("0");
		cipher.put("S0", news);
		cipher.put("none", news);

		news = new ArrayList(2);
		news.add("DES/SK");
		news.add("56");
		cipher.put("S6", news);   						

		news = new ArrayList(2); 
		news.add("DES-CBC");
		news.add("64");
		cipher.put("des-cbc", news);

		news = new ArrayList(2);               
		news.add("3DES");
		news.add("168");                          		
		cipher.put("3des", news);
		cipher.put("S2", news);

		news = new ArrayList(2);                                	
		news.add("3DES-CBC");
		news.add("192");
		cipher.put("3des-cbc", news);

		news = new ArrayList(2);                          
		news.add("AES");
		news.add("128");
		cipher.put("S7", news); 

		news = new ArrayList(2);
		news.add("AES192");
		news.add("192");
		cipher.put("S8", news);

		news = new ArrayList(2);
		news.add("AES256");
		news.add("256");
		cipher.put("S9", news);

		news = new ArrayList();
		news.add("AES128-CBC");
		news.add("128");
		cipher.put("aes128-cbc", news);

		news = new ArrayList(2);
		news.add("AES192-CBC");
		news.add("192");
		cipher.put("aes192-cbc", news);

		news = new ArrayList(2);
		news.add("AES256-CBC");
		news.add("256");
		cipher.put("aes256-cbc", news);

		news = new ArrayList();
		news.add("AES128-CTR");
		news.add("128");
		cipher.put("aes128-ctr", news);

		news = new ArrayList();
		news.add("AES192-CTR");
		news.add("192");
		cipher.put("aes192-ctr", news);

		news = new ArrayList(2);                              	
		news.add("AES256-CTR");
		news.add("256");
		cipher.put("aes256-ctr", news);

		news = new ArrayList(2);                             
		news.add("ARCFOUR");
		news.add("128");
		cipher.put("arcfour", news);

		news = new ArrayList(2);
		news.add("BLOWFISH");
		news.add("128");
		cipher.put("S4", news);
		cipher.put("blowfish", news);

		news = new ArrayList(2);
		news.add("BLOWFISH-CBC");
		news.add("128");
		cipher.put("blowfish-cbc", news);

		news = new ArrayList(2);
		news.add("TWOFISH");
		news.add("128");
		cipher.put("S10", news);

		news = new ArrayList(2);
		news.add("TWOFISH-CBC");
		news.add("256");
		cipher.put("twofish-cbc", news);

		news = new ArrayList(2);
		news.add("TWOFISH128-CBC");
		news.add("128");
		cipher.put("twofish128-cbc", news);

		news = new ArrayList(2);
		news.add("TWOFISH192-CBC");
		news.add("192");
		cipher.put("twofish192-cbc", news);

		news = new ArrayList(2);
		news.add("TWOFISH256-CBC");
		news.add("256");
		cipher.put("twofish256-cbc", news);

		news = new ArrayList(2);
		news.add("CAST5");
		news.add("128");
		cipher.put("S3", news);

		news = new ArrayList(2);
		news.add("CAST128-CBC");
		news.add("128");
		cipher.put("cast128-cbc", news);

		news = new ArrayList(2);
		news.add("SERPENT128-CBC");
		news.add("128");
		cipher.put("serpent128-cbc", news);

		news = new ArrayList(2);
		news.add("SERPENT192-CBC");
		news.add("192");
		cipher.put("serpent192-cbc", news);

		news = new ArrayList(2);
		news.add("SERPENT256-CBC");
		news.add("256");
		cipher.put("serpent256-cbc", news);

		news = new ArrayList(2);
		news.add("IDEA");
		news.add("128");
		cipher.put("S1", news);

		news = new ArrayList(2);
		news.add("SAFER-SK128");
		news.add("128");
		cipher.put("S5", news);
	    }

	    public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	    }

	    public int getReleaseNumber() {
		return RELEASE;
	    }

	    public String getDescription() {
		return DESCRIPTION;
	    }

	    public Vector getParameters() {
		Vector params = new Vector();
		params.addAll(Arrays.asList(PARAMETERS));
		return params;
	    }

	    public CollectorV2.CollectorTable[] getTables() {
		CollectorV2.CollectorTable[] ret =
		    new CollectorV2.CollectorTable[TABLENAME.length];
		for (int i=0; i < TABLENAME.length; i++) {
		    ret[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
		    for (int k = 0; k < TABLE_DEFINITION[i].length; k++) {
			ret[i].addColumn(TABLE_DEFINITION[i][k]);
		    }
		}
		return ret;
	    }

	    /**
	     * Builds all five tables. Parameter and password file errors return a single error
	     * message; failures on single files or commands are logged and skipped.
	     */
	    public Message[] executeV2() {

		// Variable declarations
		Vector uexclude = null;
		Vector commandpath = new Vector(3);
		Vector confpath = new Vector(1);
		boolean allow_remote = false;
		int useSSH = 1;
		int useGNUPG = 0;
		// Selected users mapped to their home directories
		Hashtable homeTable = new Hashtable();
		Set pathset = new TreeSet();

		try {

		    entry(this, EXECUTE_METHOD_NAME);

		    // Initialize message array and vectors
		    Message[] messages = null;
		    Message error = null;
		    Message[] finalmessages = null;

		    // Initialize collector tables' related variables
		    CollectorTable[] userData = getTables();
		    Vector[] datavector = new Vector[TABLENAME.length];
		    messages = new Message[TABLENAME.length];

		    for (int i = 0; i < messages.length; i++) {
			messages[i] = new Message(TABLENAME[i]);
			datavector[i] = userData[i].getColumns();
			String[] temp = new String[datavector[i].size()];
			// code for table description
			for (int j = 0; j < datavector[i].size(); j++) {
			    temp[j] = ((CollectorTable.Column) datavector[i]
			                                                  .elementAt(j)).getName();
			}

			// Row 0 of every table's data vector is the header row of column names. Data rows
			// follow it.
			messages[i].getDataVector().addElement(temp);
		    }

		    // Initialize handlers for tables
		    Vector upkeys_vector = messages[0].getDataVector();
		    Vector supkeys_vector = messages[1].getDataVector();
		    Vector ciphers_vector = messages[2].getDataVector();
		    Vector sshkeylen_vector = messages[3].getDataVector();

		    Vector upperm_vector = messages[4].getDataVector();

		    // Retrieve Parameters
		    Vector implement = this.getParameterValues(PARAMETERS[0]);
		    Vector user = this.getParameterValues(PARAMETERS[1]);
		    Vector scanremote = this.getParameterValues(PARAMETERS[2]);
		    Vector sshdpath = this.getParameterValues(PARAMETERS[3]);
		    Vector cmdpath = this.getParameterValues(PARAMETERS[4]);

		    // Clean up the parameter values
		    removeNullEmptyValues(implement);
		    removeNullEmptyValues(user);
		    removeNullEmptyValues(scanremote);
		    removeNullEmptyValues(sshdpath);
		    removeNullEmptyValues(cmdpath);

		    // scanremote parameter check
		    if (scanremote.size() > 1) {
			error = errorMessage("HCVHC0010E",
				COMMON_MESSAGE_CATALOG,
				"Parameter {0} cannot have more than one value.",
				new Object[] { PARAMETERS[2] });
			finalmessages = new Message[] { error };
			return finalmessages;
		    } else if (scanremote.size() == 1) {
			String temp = scanremote.elementAt(0).toString();
			// Only "0" and "1" are accepted; anything else aborts the run with an error.
			if (temp.equals("0"))
			    allow_remote = false;
			else if (temp.equals("1"))
			    allow_remote = true;
			else {
			    error = errorMessage("HCVHC0009E",
				    COMMON_MESSAGE_CATALOG,
				    "Incorrect values for parameter {0} were specified."
				    , new Object[] { PARAMETERS[2] });
			    finalmessages = new Message[] { error };
			    return finalmessages;
			}
		    }

		    // implementation parameter check
		    if (implement.size() > 0) {
			// Giving any IMPLEMENTATION_TYPE value turns off the SSH default; only the named types
			// (case-insensitive) are then enabled. An unknown value aborts the run.
			useSSH = 0;
		    }
		    for (int i = 0; i < implement.size(); i++) {
			if (((String) implement.get(i)).equalsIgnoreCase(SSH))
			    useSSH = 1;
			else if (((String) implement.get(i))
				.equalsIgnoreCase(GNUPG))
			    useGNUPG = 1;
			else {
			    error = errorMessage("HCVHC0009E",
				    COMMON_MESSAGE_CATALOG,
				    "Incorrect values for parameter {0} were specified."
				    , new Object[] { PARAMETERS[0] });
			    finalmessages = new Message[] { error };
			    return finalmessages;
			}
		    }

		    // the default password file exist:
		    File passwdFile = new File(DEFAULT_PASSWORD_FILE);
		    if (!passwdFile.exists()) {
			error = errorMessage("HCVHC0003E", COMMON_MESSAGE_CATALOG,
				"File {0} does not exist.",
				new Object[] { DEFAULT_PASSWORD_FILE });
			finalmessages = new Message[] { error };
			return finalmessages;
		    }

		    if (user.size() > 0) {
			uexclude = getExcludedUsers(user);
		    }

		    Hashtable userTable = null;

		    try {
			// read the from /etc/passwd
			userTable = getUsers(passwdFile);
		    } catch (FileNotFoundException Fe) {
			stackTrace(Fe, this, EXECUTE_METHOD_NAME);
			error = errorMessage("HCVHC0001E", COMMON_MESSAGE_CATALOG,
				"An error occurred opening the file {0}.",
				new Object[] { DEFAULT_PASSWORD_FILE });
			finalmessages = new Message[] { error };
			return finalmessages;

		    } catch (IOException Ie) {
			stackTrace(Ie, this, EXECUTE_METHOD_NAME);
			error = errorMessage("HCVHC0002E", COMMON_MESSAGE_CATALOG,
				"An error occurred reading the file {0}.",
				new Object[] { DEFAULT_PASSWORD_FILE });
			finalmessages = new Message[] { error };
			return finalmessages;
		    } catch (Exception e) {
			stackTrace(e, this, EXECUTE_METHOD_NAME);
			error = errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,
				"The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",
				new Object[] { COLLECTOR_NAME, EXECUTE_METHOD_NAME,
					e.getClass().getName() });
			finalmessages = new Message[] { error };
			return finalmessages;
		    }

		    if (userTable.size() == 0) {
			logMessage("HCVHC0029W", COMMON_MESSAGE_CATALOG,
				"The file {0} exists but does not contain any valid data.",
				new Object[] { DEFAULT_PASSWORD_FILE });
		    } else {
			String tempuser = "";
			int j = 0;
			String homedir = "";
			boolean isRemote = false;
			Enumeration en = userTable.keys();
			// This branch is chosen on the list sizes before unknown users are dropped. If every
			// listed user is unknown, no user is selected, not all of them.
			if (user != null && user.size() != 0
				|| uexclude != null && uexclude.size() != 0) {
			    // The user parameter is present and
			    // has something in the list

			    // check that all the users existing in the parameters
			    // list actually exists
			    if (user != null)
				for (j = 0; j < user.size(); j++) {
				    tempuser = (String) user.elementAt(j);
				    if (!userTable.containsKey(tempuser)) {
					logMessage("HCVHC0024W",
						COMMON_MESSAGE_CATALOG,
						"The user {0} does not exist.",
						new Object[] { tempuser });
					// j is decremented so the element shifted into this index is checked too.
					user.remove(j);
					j--;
				    }
				}

			    if (uexclude != null) {
				for (j = 0; j < uexclude.size(); j++) {
				    tempuser = (String) uexclude.elementAt(j);
				    if (!userTable.containsKey(tempuser)) {
					logMessage("HCVHC0024W",
						COMMON_MESSAGE_CATALOG,
						"The user {0} does not exist.",
						new Object[] { tempuser });
				    }
				}
			    }

			    while (en.hasMoreElements()) {
				tempuser = ((String) en.nextElement()).trim();
				homedir = ((String) ((ArrayList) userTable.get(tempuser))
					.get(0));
				isRemote = (((Boolean) (((ArrayList) userTable.get(tempuser))
					.get(1))).booleanValue());
				// When any exclusion is given, the inclusion list is ignored and every other user
				// is selected. Remote users are kept only when SCAN_REMOTE is 1.
				if (uexclude != null && uexclude.size() > 0) {
				    // Profile collects data for user not in exclude
				    // list
				    // Check scan_remote parameter value
				    // Only collect data for local user
				    if (!uexclude.contains(tempuser) &&
					    (allow_remote || !isRemote))
					homeTable.put(tempuser, homedir);
				} else if (user != null && user.size() > 0) {
				    // User parameter is present with at least one
				    // element
				    // Check if user is in the list of name
				    // do not exclude remote user :
				    // allow_remote and isRemote are both true
				    if (user.contains(tempuser)) {
					if (allow_remote || !isRemote)
					    homeTable.put(tempuser, homedir);
				    }
				}
			    }
			} else // user parameter is not present or is empty
			{
			    // Collector should ignore all users of the file
			    // /etc/passwd whose value
			    // for field 'Home Directory' is in the remote
			    // file system
			    while (en.hasMoreElements()) {
				tempuser = ((String) en.nextElement()).trim();
				homedir = ((String) ((ArrayList) userTable.get(tempuser))
					.get(0));
				isRemote = (((Boolean) (((ArrayList) userTable.get(tempuser))
					.get(1))).booleanValue());
				if (allow_remote || !isRemote)
				    homeTable.put(tempuser, homedir);
			    }
			}
		    } // general else (not null file)

		    // Add to vector of paths the default ssh configuration path
		    confpath.add("/etc/ssh");

		    // Add the ssh configuration path provided in parameter
		    confpath.addAll(sshdpath);

		    // Add the default command paths to vector of paths
		    commandpath.add("/bin");
		    commandpath.add("/usr/bin");
		    commandpath.add("/usr/local/bin");

		    // Add command paths provided in parameter
		    commandpath.addAll(cmdpath);

		    // Variables related to server key host files
		    ArrayList host_key_list = null;
		    String validPath = null;
		    String ssh_cmd_path = null;

		    // Loop to collect SSH key properties for host
		    if (useSSH == 1) {

			host_key_list = new ArrayList();

			// Check if sshd config file exist
			sshdpath = confpath;
			validPath = getValidPath(sshdpath, SSHD_CONFIG_FILE);

			if (validPath != null) {// file exists
			    File configFile = new File(validPath);
			    try {
				host_key_list = readSSHDConfigFile(ciphers_vector,
					sshkeylen_vector, configFile,
					SSH_DEFAULT_CIPHER_SETTING_USERNAME);
				// Host key paths are collected for the permission table whether or not ssh-keygen
				// is found.
				pathset.addAll(host_key_list);

			    } catch (FileNotFoundException Fe) {
				logMessage("HCVHC0022W", COMMON_MESSAGE_CATALOG,
					"An error occurred opening the file {0}.",
					new Object[] { SSHD_CONFIG_FILE });
			    } catch (IOException Ie) {
				logMessage("HCVHC0023W", COMMON_MESSAGE_CATALOG,
					"An error occurred reading the file {0}.",
					new Object[] { SSHD_CONFIG_FILE });
			    }

			}

			else {
			    // file does not exist
			    logMessage("HCVHC0011W", COMMON_MESSAGE_CATALOG,
				    "File {0} does not exist.",
				    new Object[] { SSHD_CONFIG_FILE });

			}

			String foundpath = getValidPath(commandpath, SSH_COMMAND);

			if (foundpath != null) {
			    ssh_cmd_path = foundpath;
			}

			else {
			    logMessage("HCVHC0057W", COMMON_MESSAGE_CATALOG,
				    "The {0} command was not found.",
				    new Object[] { SSH_COMMAND });
			}

			if (ssh_cmd_path != null) {

			    // Host keys are reported under the user name "host". An exception is logged and
			    // skips that key only.
			    for (int i = 0; i < host_key_list.size(); i++) {
				try {
				    addSSHPrivateKeyRecords(upkeys_vector,
					    ssh_cmd_path,
					    (String) host_key_list.get(i),
					    SSH_PRIVATE_HOST_KEY_USERNAME);
				} catch (Exception ex) {
				    logMessage("HCVHC0044W", COMMON_MESSAGE_CATALOG,
					    "An unexpected error occurred while reading the output from the {1} command. The error message returned was: {0}."
					    , new Object[] { ex.getClass()
						    .getName(), ssh_cmd_path });
				}
			    }
			}
		    }	

		    // path to the gpg command.
		    String gnupg_cmd_path = null;

		    if (useGNUPG == 1) {
			// Check for the switch user command (su)
			File suexist = new File(SWITCH_USER_COMMAND);
			// gpg is only ever run through su as each key owner, so without /bin/su no GnuPG data
			// is collected.
			if (!suexist.exists()) {
			    logMessage("HCVHC0057W", COMMON_MESSAGE_CATALOG,
				    "The {0} command was not found.",
				    new Object[] { SWITCH_USER_COMMAND });
			} else {
			    validPath = getValidPath(commandpath, GNUPG_COMMAND);
			    if (validPath != null) {
				gnupg_cmd_path = validPath;
			    }

			    else {
				logMessage("HCVHC0057W", COMMON_MESSAGE_CATALOG,
					"The {0} command was not found.",
					new Object[] { GNUPG_COMMAND });

			    }
			}
		    }

		    // end of the setup commands

		    // Iterator to process each selected user
		    for (Enumeration e = homeTable.keys(); e.hasMoreElements();) {

			String tempuser = (String) e.nextElement();
			String homedir = (String) homeTable.get(tempuser);

			if (useSSH == 1 && ssh_cmd_path != null) {

			    File dirssh = new File(homedir + "/.ssh");
			    File[] sshkeyfile = null;

			    if (dirssh.exists()) {
				sshkeyfile = dirssh.listFiles();
				// listFiles() is null where .ssh is no directory or can't be listed.
				int n = sshkeyfile == null ? 0 : sshkeyfile.length;
				String filepath = null;

				// add ssh home directory to path set
				pathset.add(homedir + "/.ssh");

				for (int t = 0; t < n; t++) {
				    filepath = sshkeyfile[t].getAbsolutePath();
				    // skip known hosts, authorized keys and public keys
				    if (filepath.indexOf("known_hosts") == -1
					    && filepath.indexOf("authorized_keys") == -1
					    && !filepath.endsWith(".pub")) {

					if (filepath.endsWith("config")) {
					    try {
						addSSHCipherRecords(ciphers_vector,
							filepath, tempuser);
					    } catch (FileNotFoundException Fe) {
						logMessage("HCVHC0022W",
							COMMON_MESSAGE_CATALOG,
							"An error occurred opening the file {0}.",
							new Object[] { filepath });
					    } catch (IOException Ie) {
						logMessage("HCVHC0023W",
							COMMON_MESSAGE_CATALOG,
							"An error occurred reading the file {0}.",
							new Object[] { filepath });
					    }
					} else {
					    try {
						if (addSSHPrivateKeyRecords(
							upkeys_vector, ssh_cmd_path,
							filepath, tempuser)) {
						    // Only files that ssh-keygen -l accepted are listed in the permission
						    // table.
						    pathset.add(filepath);
						}
					    } catch (Exception ex) {
						logMessage(
							"HCVHC0044W",
							COMMON_MESSAGE_CATALOG,
							"An unexpected error occurred while reading the output from the {1} command. The error message returned was: {0}."
							, new Object[] {
								ex.getClass()
								.getName(),
								ssh_cmd_path });
					    }
					}
				    }
				}

			    }

			    else {
				logMessage(SecurityKeysV1Messages.HCVUA0320W,
					COLLECTOR_MESSAGE_CATALOG,
					"Security keys of implementation {0} are not present for user {1}.",
					new Object[] { SSH, tempuser });
			    }
			}

			// code to parse the private keys for gnupg

			if (gnupg_cmd_path != null) {

			    File gnupg_home = new File(homedir
				    + "/.gnupg");

			    if (!gnupg_home.exists()) {
				logMessage(SecurityKeysV1Messages.HCVUA0320W, COLLECTOR_MESSAGE_CATALOG,
					"Security keys of implementation {0} are not present for user {1}.",
					new Object[] { GNUPG, tempuser });
			    } else {

				// local reference for the return set value
				Set tempset = null;

				try {

				    // check if file has zero length
				    File gnupg_keyring = new File(homedir
					    + GNUPG_SECRET_RING);
				    // File.length() is 0 for a missing file as well, so users without secring.gpg
				    // are skipped like those with an empty one.
				    if (gnupg_keyring.length() != 0) {

					// private key list and subkeys
					tempset = addGNUPGPrivateKeyRecords(upkeys_vector,
						supkeys_vector, gnupg_cmd_path,
						tempuser, homedir);

					// add the full path of gnupghome and
					// gnupgkeyring
					pathset.add(homedir
						+ "/.gnupg");
					pathset.add(homedir
						+ GNUPG_SECRET_RING);

					addGNUPGCipherRecords(ciphers_vector,
						gnupg_cmd_path, tempset, tempuser);

				    }
				} catch (Exception ex) {
				    logMessage(
					    "HCVHC0044W",
					    COMMON_MESSAGE_CATALOG,
					    "An unexpected error occurred while reading the output from the {1} command. The error message returned was: {0}."
					    , new Object[] { ex.getClass().getName(),
						    gnupg_cmd_path });
				}

			    }

			} // end if specific to gnupg section

		    } // end of for loop

		    File file;

		    // pathset is a TreeSet, so permission rows come out sorted by path with duplicates
		    // removed.
		    Iterator iter = pathset.iterator();

		    while (iter.hasNext()) {
			file = new File((String) iter.next());
			Object upermsarray[] = UnixFile.getAttributes(file, null, null,
				null, true, allow_remote);
			// Paths for which no attributes are returned add no row.
			if (upermsarray != null)
			    upperm_vector.add(upermsarray);
		    }

		    finalmessages = messages;
		    return finalmessages;

		} catch (Exception t) {
		    stackTrace(t, this, EXECUTE_METHOD_NAME);
		    Message error = errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,
			    "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}.",
			    new Object[] { COLLECTOR_NAME, EXECUTE_METHOD_NAME,
				    t.getClass().getName() });
		    return new Message[] { error };
		} finally {
		    exit(this, EXECUTE_METHOD_NAME);
		}
	    }

	    /**
	     * Reads the sshd configuration, adds cipher rows under the given user name and server key
	     * bit rows, and returns the existing HostKey paths. A warning is logged for each of
	     * HostKey, ServerKeyBits and Ciphers not found.
	     */
	    private ArrayList readSSHDConfigFile(Vector cvect, Vector skeyvect,
		    File configFile, String user) throws FileNotFoundException,
		    IOException {
		BufferedReader configbr = null;
		boolean found_hostkey = false;
		boolean found_serverkey = false;
		boolean found_ciphers = false;
		ArrayList host_key = new ArrayList();
		Set ciphernames = new HashSet();
		Object oarray[] = null;
		try {
		    entry(this, "readSSHDConfigFile()");
		    configbr = new BufferedReader(new FileReader(configFile));
		    String line;
		    String temp;

		    while ((line = configbr.readLine()) != null) {
			temp = line.trim();
			if (temp.length() == 0 || temp.startsWith("#")) {
			    continue;
			}

			// Keywords are matched as substrings, so tokens that merely contain them also match.
			if (temp.indexOf("HostKey") != -1
				|| temp.indexOf("Ciphers") != -1
				|| temp.indexOf("ServerKeyBits") != -1) {
			    StringTokenizer conftok = new StringTokenizer(temp);
			    String t = "";

			    while (conftok.hasMoreTokens()) {
				t = conftok.nextToken().trim();

				if (t.indexOf("HostKey") >= 0) {
				    // store the host key files that exist
				    found_hostkey = true;
				    if (conftok.hasMoreTokens()) {
					String token = conftok.nextToken()
						.trim();
					File token_path = new File(token);

					if (token_path.exists()) {
					    // Only host key paths that exist are returned. The caller queries them
					    // with ssh-keygen and lists them in the permission table.
					    host_key.add(token);
					}
				    }
				}

				else if (t.indexOf("ServerKeyBits") >= 0) {
				    // start of the code for getting the
				    // sshkeylen table
				    found_serverkey = true;
				    oarray = new Object[UNIX_SSH_SERVER_KEY_BITS_V1_SIZE];
				    if (conftok.hasMoreTokens()) {
					String token = conftok.nextToken()
						.trim();
					try {
					    oarray[0] = Integer.valueOf(token);
					} catch (NumberFormatException Ne) {

					}
				    }

				    // A row is added even when the value is missing or not an integer; its only
				    // column is then null.
				    skeyvect.add(oarray);
				}
				// end of the code for getting the skeylen table

				// start of code to deal with cipher
				else if (t.indexOf("Ciphers") >= 0) {
				    found_ciphers = true;
				    // Need to recalculate the index of the
				    // string
				    conftok = new StringTokenizer(temp);
				    while (conftok.hasMoreTokens()) {
					t = conftok.nextToken().trim();
					if(t.indexOf("Ciphers") >= 0){
					    if(conftok.hasMoreTokens()){
						// Takes the text after the first "Ciphers" plus one separator character
						// and splits it on commas. For example, "Ciphers aes128-ctr,aes256-ctr"
						// yields aes128-ctr and aes256-ctr.
						String temp2 = temp.substring
						(temp.indexOf("Ciphers") + "Ciphers".length() +1,temp.length());							
						// use the exact position of
						// the cipher string

						conftok = new StringTokenizer(temp2.trim(),",");
						while(conftok.hasMoreTokens()) {
						    String cs = conftok.nextToken().trim();
						    ciphernames.add(cs);
						}
					    }     
					}
				    }
				}

				// end of code to deal with cipher

			    }
			}
		    }
		    // Cipher rows are written once the whole file is read, one for each name.
		    for (Iterator it = ciphernames.iterator(); it
			    .hasNext();) {
			String currkey = (String) it.next();
			ArrayList results = (ArrayList) cipher
				.get(currkey);
			if (results != null) {
			    Object[] oarray2 = new Object[UNIX_CIPHERS_V1_SIZE];
			    oarray2[0] = user;
			    oarray2[1] = SSH;
			    oarray2[2] = results.get(0);
			    try {
				oarray2[3] = Integer.valueOf((String) results
					.get(1));
			    } catch (NumberFormatException ne3) {
			    }
			    cvect.addElement(oarray2);
			} else {
			    // Cipher names absent from the cipher table produce a warning and no row.
			    // The lookup is case-sensitive.
			    logMessage(
				    "HCVHC0028W",
				    COMMON_MESSAGE_CATALOG,
				    "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}."
				    , new Object[] { configFile,
					    currkey });
			}
		    }
		    if (!found_hostkey) {
			logMessage(
				"HCVHC0035W",
				COMMON_MESSAGE_CATALOG,
				"The file {0} exists but does not contain the required entry: {1}."
				, new Object[] { SSHD_CONFIG_FILE, "HostKey" });
		    }

		    if (!found_serverkey) {
			logMessage(
				"HCVHC0035W",
				COMMON_MESSAGE_CATALOG,
				"The file {0} exists but does not contain the required entry: {1}."
				, new Object[] { SSHD_CONFIG_FILE,
					"ServerKeyBits" });
		    }

		    if (!found_ciphers) {
			logMessage(
				"HCVHC0035W",
				COMMON_MESSAGE_CATALOG,
				"The file {0} exists but does not contain the required entry: {1}."
				, new Object[] { SSHD_CONFIG_FILE, "Ciphers" });
		    }

		    return host_key;
		} finally {
		    closeStream(configbr);
		    exit(this, "readSSHDConfigFile()");
		} 
	    }

	    /**
	     * Adds SSH cipher rows for a user's client config file. The set removes repeated names
	     * before rows are written.
	     */
	    private void addSSHCipherRecords(Vector cvect, String path, String user)
	    throws FileNotFoundException, IOException {
		
		BufferedReader configbr = null;
		Object[] oarray2 = null;
		Set ciphernames = new HashSet();
		entry(this, "addSSHCipherRecords()");

		configbr = new BufferedReader(new FileReader(path));
		String line;
		String temp;

		while ((line = configbr.readLine()) != null) {
		    temp = line.trim();
		    if (temp.length() == 0 || temp.startsWith("#")) {
			continue;
		    }

		    if (temp.indexOf("Cipher") != -1) {
			StringTokenizer conftok = new StringTokenizer(temp);
			String t = "";

			while (conftok.hasMoreTokens()) {
			    t = conftok.nextToken().trim();

			    // start of code to deal with cipher
			    if (t.indexOf("Cipher") >= 0) {
				// Need to recalculate the index of the
				// string
				conftok = new StringTokenizer(temp);
				while (conftok.hasMoreTokens()) {
				    t = conftok.nextToken().trim();
				    if(t.indexOf("Cipher") >= 0){
					if(conftok.hasMoreTokens()){
					    // "Cipher".length() + 1 is 7, which is the space after "Ciphers" or the
					    // first name character after "Cipher ". After trim, both "Ciphers 3des"
					    // and "Cipher 3des" yield 3des.
					    String temp2 = temp.substring
					    (temp.indexOf("Cipher") + "Cipher".length() +1,temp.length());							
					    // use the exact position of
					    // the cipher string

					    conftok = new StringTokenizer(temp2.trim(),",");
					    while(conftok.hasMoreTokens()) {
						String cs = conftok.nextToken().trim();
						ciphernames.add(cs);
					    }
					}     
				    }
				}
			    } // for if contains cipher
			} // conftok
		    }
		}
		for (Iterator it = ciphernames.iterator(); it.hasNext();) {
		    String currkey = (String) it.next();
		    ArrayList results = (ArrayList) cipher.get(currkey);
		    if (results != null) {
			oarray2 = new Object[UNIX_CIPHERS_V1_SIZE];
			oarray2[0] = user;
			oarray2[1] = SSH;
			oarray2[2] = results.get(0);
			try {
			    oarray2[3] = Integer.valueOf((String) results
				    .get(1));
			} catch (NumberFormatException ne3) {
			}
			cvect.addElement(oarray2);
		    } else {
			logMessage(
				"HCVHC0028W",
				COMMON_MESSAGE_CATALOG,
				"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}."
				, new Object[] { path , currkey });
		    }
		}
		closeStream(configbr);
		exit(this, "addSSHCipherRecords()");
	    }

	    /**
	     * For each user id, runs gpg --edit-key pref as that user and adds one cipher row per
	     * preferred cipher id.
	     */
	    private void addGNUPGCipherRecords(Vector cvect, String cmd,
		    Set cipherkeys, String user) throws IOException, Exception {
		String cmd1;
		String[] command;
		Process proc;
		BufferedReader b = null;
		StringBuffer sb = new StringBuffer();
		String cname;
		Object[] oarray = null;
		Set cipherids = new HashSet();
		ArrayList results;
		String algtext;
		try {
		    entry(this, "addGNUPGCipherRecords()");
		    for (Iterator it = cipherkeys.iterator(); it.hasNext();) {
			cname = (String) it.next();
			// gpg command run as the key owner
			cmd1 = shellQuote(cmd) + COMMAND_TOKEN_SEPARATOR
			+ GNUPG_BATCH_OPTION + COMMAND_TOKEN_SEPARATOR
			+ GNUPG_EDIT_KEY_OPTION + COMMAND_TOKEN_SEPARATOR
			+ shellQuote(cname) + COMMAND_TOKEN_SEPARATOR
			+ GNUPG_PREF_OPTION + COMMAND_TOKEN_SEPARATOR
			+ GNUPG_QUIT_OPTION;
			// Start gpg editing process.
			command = new String[] { "/bin/sh", "-c", "LANG=C "
			+ SWITCH_USER_COMMAND + COMMAND_TOKEN_SEPARATOR
			+ SWITCH_USER_COMMAND_OPTION + COMMAND_TOKEN_SEPARATOR
			+ shellQuote(user) + COMMAND_TOKEN_SEPARATOR
			+ SWITCH_USER_OPTION + COMMAND_TOKEN_SEPARATOR
			+ shellQuote(cmd1) + COMMAND_TOKEN_SEPARATOR + "2>&1" };
			// Closes the reader of the previous key's process before a new one is started.
			closeStream(b);
			sb.setLength(0);
			proc = Runtime.getRuntime().exec(command);
			b = new BufferedReader(new InputStreamReader(proc
				.getInputStream()));
			String line;
			String temp;
			while ((line = b.readLine()) != null) {

			    temp = line.trim();
			    if (temp.length() == 0) {
				continue;
			    }
			    sb.append(" ").append(temp);
			    // Only gpg's preference line, the one holding [mdc], is scanned. Its tokens
			    // starting with S are cipher ids looked up in the cipher table.
			    if (temp.indexOf("[mdc]") != -1) {
				StringTokenizer preftok = new StringTokenizer(
					temp);
				String token = "";
				while (preftok.hasMoreTokens()) {
				    token = preftok.nextToken();
				    if (token.startsWith("S"))
					cipherids.add(token);
				}
			    }
			}

			for (Iterator cipherit = cipherids.iterator(); cipherit
			.hasNext();) {
			    String currkey = (String) cipherit.next();
			    oarray = new Object[UNIX_CIPHERS_V1_SIZE];
			    results = (ArrayList) cipher.get(currkey);
			    // Cipher ids absent from the cipher table, such as the Camellia ones, add no row.
			    if (results == null) {
				continue;
			    }
			    algtext = (String) results.get(0);
			    String truekeysize = (String) results.get(1);
			    oarray[0] = user;
			    oarray[1] = GNUPG;
			    oarray[2] = algtext;
			    try {
				oarray[3] = Integer.valueOf(truekeysize);
			    } catch (NumberFormatException ne1) {
			    }
			    cvect.addElement(oarray);
			}
			// Keep only the ciphers of the next key
			cipherids.clear();
			
			int x = proc.waitFor();
			if (x != 0) {
			    logMessage(
				    "HCVHC0043W",
				    COMMON_MESSAGE_CATALOG,
				    "An unexpected error occurred while running the {1} command. The error message returned was: {0}."
				    , new Object[] { sb.toString().trim(), cmd });
			}

		    }
		} finally {
		    closeStream(b);
		    exit(this, "addGNUPGCipherRecords()");
		}
	    }

	    /**
	     * Adds SSH private key rows for one file, using ssh-keygen -l first and then -e.
	     */
	    private boolean addSSHPrivateKeyRecords(Vector vect, String cmd,
		    String f, String user) throws IOException, Exception {
		Process p;
		BufferedReader br = null;
		String[] cmdarray;
		Object[] oarray = null;
		boolean accepted = true;
		try {
		    entry(this, "addSSHPrivateKeyRecords()");
		    // This method is used for both ssh1 and ssh2 private keys
		    String command = shellQuote(cmd)
		    + COMMAND_TOKEN_SEPARATOR + SSH1_OPTION
		    + COMMAND_TOKEN_SEPARATOR + shellQuote(f);
		    // LANG=C fixes the ssh-keygen output language so the token positions parsed below stay
		    // stable.
		    cmdarray = new String[] { "/bin/sh", "-c",
			    "LANG=C " + command };
		    p = Runtime.getRuntime().exec(cmdarray);
		    br = new BufferedReader(
			    new InputStreamReader(p.getInputStream()));
		    String line;
		    String temp;

		    while ((line = br.readLine()) != null) {
			temp = line.trim();
			if (temp.length() == 0) {
			    continue;
			}
			// eliminate all additional information except number of
			// bits
			StringTokenizer bits = new StringTokenizer(temp);
			// The first token of the -l output line is the bit count, e.g. 2048 for "2048
			// SHA256:... (RSA)".
			String k = bits.nextToken();
			// table population
			oarray = new Object[UNIX_PRIVATE_KEYS_V1_SIZE];
			oarray[0] = user;
			oarray[1] = SSH;
			oarray[3] = f;
			oarray[4] = RSA1_ENCRYPTION;
			try {
			    oarray[5] = Integer.valueOf(k);
			} catch (NumberFormatException ne2) {
			}
		    }
		    int x = p.waitFor();
		    if (x != 0) {
			// The return value is false only when ssh-keygen -l exits non-zero. The caller adds a
			// user's file to the permission set only on true, and the -e query runs only after -l
			// succeeded.
			accepted = false;
		    } else {
			// Start ssh2 queries
			String command2 = shellQuote(cmd)
			+ COMMAND_TOKEN_SEPARATOR + SSH2_OPTION
			+ COMMAND_TOKEN_SEPARATOR + shellQuote(f);
			cmdarray = new String[] { "/bin/sh", "-c",
				"LANG=C " + command2 };
			closeStream(br);
			Process p2 = Runtime.getRuntime().exec(cmdarray);
			br = new BufferedReader(new InputStreamReader(p2
				.getInputStream()));

			while ((line = br.readLine()) != null) {
			    temp = line.trim();
			    if (temp.length() == 0) {
				continue;
			    }
			    if (temp.startsWith("Comment:")) {
				StringTokenizer commenttok = new StringTokenizer(temp);
				if (commenttok.countTokens() >= 3) {
				    String st = "";
				    st = commenttok.nextToken();
				    st = commenttok.nextToken();
				    // The -e output has a line such as: Comment: "2048-bit RSA, converted ..." The
				    // second token "2048-bit is cut from index 1 up to the '-', giving 2048. The
				    // third token RSA, is cut before the ',', giving RSA. A token without '-' or
				    // ',' throws StringIndexOutOfBoundsException out of this method.
				    String size = st.substring(1, st.indexOf("-"));
				    st = commenttok.nextToken();
				    String type = st.substring(0, st.indexOf(","));
				    oarray = new Object[UNIX_PRIVATE_KEYS_V1_SIZE];
				    // KEY_ID (index 2) is left null in SSH key rows, and KEY_SIZE stays null when
				    // the size is not numeric.
				    oarray[0] = user;
				    oarray[1] = SSH;
				    oarray[3] = f;
				    oarray[4] = type;
				    try {
					oarray[5] = Integer.valueOf(size);
				    } catch (NumberFormatException ne) {
				    }
				    vect.add(oarray);
				}
			    }
			}
			x = p2.waitFor();
			if (x != 0) {
			    vect.add(oarray);
			}

		    }
		    return accepted;
		} finally {
		    closeStream(br);
		    exit(this, "addSSHPrivateKeyRecords()");
		}
	    }

	    /**
	     * Lists a user's secret keys in gpg colon format. sec lines go to the private key table
	     * and ssb lines to the subkey table. Returns the set of main-key user ids.
	     */
	    private Set addGNUPGPrivateKeyRecords(Vector vect, Vector svect, String cmd,
		    String user, String homedir) throws IOException, Exception {
		BufferedReader b;
		Object[] oarray = null;
		int algnum = 0;
		Vector strings;
		String tempmainkeyid = null;
		String encr_type;
		String userid;
		Set tset = new HashSet();
		entry(this, "addGNUPGPrivateKeyRecords()");
		// List the secret keys in colon format as the key owner
		String[] cmd1 = { "/bin/sh", "-c", "LANG=C " + SWITCH_USER_COMMAND
		+ COMMAND_TOKEN_SEPARATOR + SWITCH_USER_COMMAND_OPTION
		+ COMMAND_TOKEN_SEPARATOR + shellQuote(user)
		+ COMMAND_TOKEN_SEPARATOR + SWITCH_USER_OPTION
		+ COMMAND_TOKEN_SEPARATOR + shellQuote(shellQuote(cmd)
		+ COMMAND_TOKEN_SEPARATOR + GNUPG_PRIVATE_OPTION) };

		// The shell argument is quoted twice. The inner shellQuote keeps the gpg path one word for
		// the login shell that su starts. The outer one makes the whole "gpg --list-secret-keys
		// --with-colons" string a single argument to su -c. For a path /usr/bin/gpg, su receives
		// '/usr/bin/gpg' --list-secret-keys --with-colons.
		Process proc = Runtime.getRuntime().exec(cmd1);

		b = new BufferedReader(new InputStreamReader(proc
			.getInputStream()));

		String line;
		String temp;

		while ((line = b.readLine()) != null) {
		    temp = line.trim();
		    if (temp.length() == 0) {
			continue;
		    }
		    if (temp.startsWith(GNUPG_SECRET_MAIN_KEY)
			    || temp.startsWith(GNUPG_SECRET_SUB_KEY)) {
			strings = getAllTokens(temp, ":");
			// Lines with fewer than 10 colon-separated fields are skipped, since field index 9 is
			// read below.
			if (strings.size() < 10) {
			    continue;
			}
			String size = (String) strings.get(2);
			String etnum = (String) strings.get(3);
			String keyid = (String) strings.get(4);
			// Convert string number to int
			try {
			    // If parsing fails, algnum keeps the value from the previous key line.
			    algnum = Integer.parseInt(etnum);
			} catch (NumberFormatException ne4) {
			}
			if (temp.startsWith(GNUPG_SECRET_MAIN_KEY)) {
			    encr_type = getEncrTypeString(algnum,
				    GNUPG_SECRET_MAIN_KEY);
			    // Field 10 is the user id. The text before '<' is kept, so "Name <mail>" becomes
			    // "Name". This value is what addGNUPGCipherRecords passes to gpg --edit-key.
			    userid = (String) strings.get(9);
			    if (userid.indexOf("<") != -1) {
				userid = userid.substring(0, userid
					.indexOf("<")).trim();
			    }

			    tset.add(userid);
			    tempmainkeyid = keyid;

			    oarray = new Object[UNIX_PRIVATE_KEYS_V1_SIZE];
			    // object table, 6 entries
			    oarray[0] = user;
			    oarray[1] = GNUPG;
			    oarray[2] = keyid;
			    oarray[3] = homedir + GNUPG_SECRET_RING;
			    oarray[4] = encr_type;
			    try {
				oarray[5] = Integer.valueOf(size);
			    } catch (NumberFormatException ne2) {
			    }
			    vect.addElement(oarray);
			} else {
			    encr_type = getEncrTypeString(algnum,
				    GNUPG_SECRET_SUB_KEY);
			    // object table, 4 entries
			    oarray = new Object[UNIX_PRIVATE_SUB_KEYS_V1_SIZE];
			    oarray[0] = keyid;
			    // A subkey is linked to the most recent sec line. A subkey seen before any sec
			    // line gets a null parent.
			    oarray[1] = tempmainkeyid;
			    oarray[2] = encr_type;
			    try {
				oarray[3] = Integer.valueOf(size);
			    } catch (NumberFormatException ne3) {
			    }
			    svect.addElement(oarray);
			}

		    }
		}

		closeStream(b);
		exit(this, "addGNUPGPrivateKeyRecords()");
		return tset;
	    }

	    /**
	     * Returns the full path of name in the first listed directory that holds it, or null.
	     */
	    private String getValidPath(Vector path, String name) {
		File spath;
		String s = null;
		String temppath;
		try {
		    entry(this, "getValidPath()");
		    for (int i = 0; i < path.size(); i++) {
			temppath = (String) path.get(i);
			// eliminate the extra slash if present
			if (temppath.endsWith("/"))
			    temppath = temppath.substring(0, temppath
				    .lastIndexOf("/"));
			spath = new File(temppath);
			if (!spath.exists()) {
			    logMessage("HCVHC0053W", COMMON_MESSAGE_CATALOG,
				    "The {0} directory does not exist.",
				    new Object[] { temppath });
			} else {
			    // Directories are searched in vector order and the first one containing the name
			    // wins. A missing directory is logged and skipped.
			    s = temppath + "/" + name;
			    File fs = new File(s);
			    if (fs.exists()) {
				return s;
			    }
			}
		    }
		    // No directory contains the file
		    s = null;
		} finally {
		    exit(this, "getValidPath()");
		}
		return s;
	    }

	    private void removeNullEmptyValues(Vector values) {
		String f1 = null;
		try {
		    entry(this, "removeNullEmptyValues()");
		    for (int s = 0; s < values.size(); s++) {
			f1 = (String) values.elementAt(s);
			if (f1 == null || f1.trim().length() == 0) {
			    // s is decremented so the element shifted into this index is checked too.
			    values.remove(s);
			    s--;
			}
		    }
		} finally {
		    exit(this, "removeNullEmptyValues()");
		}
	    }

	    private Vector getAllTokens(String temp, String separ) {
		int t2 = 0;
		Vector vect = new Vector();
		String b = null;
		int t1;

		try {
		    entry(this, "getAllTokens()");
		    // Empty fields between separators are kept
		    while ((t1 = temp.indexOf(separ, t2)) >= 0) {
			b = temp.substring(t2, t1);
			vect.add(b);
			t2 = t1 + 1;
		    }
		    vect.add(temp.substring(t2));
		} finally {
		    exit(this, "getAllTokens()");
		}

		return vect;
	    }

	    private Vector getExcludedUsers(Vector values) {
		Vector output = new Vector();
		String f1 = null;
		try {
		    entry(this, "getExcludedUsers()");
		    for (int s = 0; s < values.size(); s++) {
			f1 = (String) values.elementAt(s);
			// Moves "!"-prefixed entries from the given vector into the result without the "!".
			// For example, [root, !bob] leaves [root] and returns [bob]. The caller's USER vector
			// is therefore changed in place.
			if (f1.startsWith("!")) {
			    output.addElement(f1.substring(1));
			    values.remove(f1);
			    s--;
			}
		    }
		} finally {
		    exit(this, "getExcludedUsers()");
		}
		return output;
	    }

	    /*
	     * Reads the users of the password file, mapped to their home
	     * directory and whether it is on a remote file system.
	     */
	    private Hashtable getUsers(File file) throws FileNotFoundException,
	    IOException, Exception {

		String dc = ":";
		BufferedReader br = null;
		Vector v;
		Hashtable ht;
		ArrayList al;
		String r = null;
		int h = 0;
		boolean ir = false;

		try {
		    entry(this, "getUsers()");

		    // Gets the mounted remote file system
		    String[] mfs = null;
		    try {
			mfs = UnixFile.getMountedRemoteFileSystems();
		    } catch (LocalizedException le) {
			// Unable to execute "mount" command
			logMessage("HCVHC0060W", COMMON_MESSAGE_CATALOG,
				"An error occurred attempting to retrieve the list of mounted filesystems.");
		    }
		    if (mfs == null)
			mfs = new String[0];

		    ht = new Hashtable();

		    // Opening the file buffered reader
		    br = new BufferedReader(new FileReader(file));
		    String line;
		    String temp;

		    while ((line = br.readLine()) != null) {
			ir = false;
			temp = line.trim();
			// Blank, comment (#) and +/- lines are not read as users.
			if (temp.length() == 0 || temp.startsWith("+")
				|| temp.startsWith("-") || temp.startsWith("#")) {
			} else {
			    v = getAllTokens(temp, dc);
			    // Should contain 7 entries
			    if (v.size() != 7) {
				logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG,
					"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}."
					, new Object[] { DEFAULT_PASSWORD_FILE,
						temp });
				continue;
			    }

			    // field 0 is the user name
			    r = (String) v.elementAt(0);
			    temp = (String) v.elementAt(5);
			    // A home directory whose path starts with any mounted remote file system is
			    // flagged remote. If the mount list could not be read, every user counts as local.
			    for (h = 0; h < mfs.length; h++) {
				// temp stores the current home directory
				if (temp.startsWith(mfs[h].trim()))
				    ir = true;
			    }

			    al = new ArrayList(2);
			    al.add(temp);
			    al.add(new Boolean(ir));
			    ht.put(r, al);
			}
		    }
		    return ht;
		} finally {
		    closeStream(br);
		    exit(this, "getUsers()");
		}
	    }

	    private String getEncrTypeString(int num, String keytype) {
		switch (num) {
		case 1:
		    return RSA_ENCRYPTION;
		case 17:
		    return DSA_SIGN_ONLY_ENCRYPTION;
		case 16:
		    // The key type is compared by reference, so callers must pass the
		    // GNUPG_SECRET_MAIN_KEY constant itself rather than an equal string. Ids not listed
		    // return null, which leaves ENCRYPTION_TYPE empty.
		    if (keytype == GNUPG_SECRET_MAIN_KEY) {
			return DSA_AND_ELGAMAL_ENCRYPTION;
		    } else {
			return ELGAMAL_ENCRYPT_ONLY_ENCRYPTION;
		    }
		case 20:
		    return ELGAMAL_SIGN_ENCRYPT_ENCRYPTION;
		default:
		    return null;
		}
	    }

	    /** Quotes a value as a single shell word. */
	    private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so the shell sees one literal word. For example, a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	    }

	    /**
	     * Close errors are ignored; a null reader is allowed.
	     */
	    private void closeStream(BufferedReader buffer) {
		try {
		    if (null != buffer) {
			buffer.close();
		    }
		} catch (Exception e) {
		}
	    }

}
