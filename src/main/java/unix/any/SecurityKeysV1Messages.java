/*
 * Supplies the collector's user-facing text as a resource bundle: a description of its default
 * parameters and one warning message, each stored under a constant key that callers use for
 * lookups.
 */
package unix.any;

import java.util.ListResourceBundle;

public class SecurityKeysV1Messages extends ListResourceBundle {

	private static final String COPYRIGHT = "Example Confidential OCO Source Materials 5724-F82 (C) Copyright Example Corp. 2004 " + "The source code for this program is not published or otherwise "
			+ "divested of its trade secrets, irrespective of what has been " + "deposited with the U.S. Copyright Office.";

	/**
	 * Messages associated with this class bundle
	 */
	public static final String CLASS_NAME = "unix.any.SecurityKeysV1Messages";
	public static final String description = "description";
	/**
	 * The matching text has two placeholders: {0} for the implementation name and {1} for the
	 * user.
	 */
	public static final String HCVUA0320W = "HCVUA0320W";

	/**
	 * Returns the shared static table itself, which the bundle reads to answer key lookups.
	 */
	public Object[][] getContents() {
		return contents_;
	}

	/**
	 * Each row is a key and its text.
	 */
	private static final Object[][] contents_ = {
			{
					description,
					"Description: The collector collects the properties of security keys and cipher settings.\n"
							+ "Default parameters:\n" + "IMPLEMENTATION_TYPE: SSH\n" + "USER: All users in /etc/passwd file\n" + "SCAN_REMOTE: 0 (false), remote user data will not be collected\n"
							+ "COMMAND_PATH: /bin, /usr/bin, /usr/local/bin\n" + "Commands: ssh-keygen, gpg" },
			{ HCVUA0320W, "HCVUA0320W Security keys of implementation {0} are not present for user {1}." }

	};
}
