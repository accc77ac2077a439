/*
 * String key names for installation, remote version, token, issue id, username and password
 * settings.
 */
package nl.valvovo.core;

public class IBoxPreference {
	public static final String INSTALLATION = "installation";
	public static final String REMOTE_VERSION = "remote_version";
	public static final String REMOTE_TOKEN = "remote_token";
	public static final String REMOTE_ISSUE_ID = "remote_issueID";
	public static final String TOKEN = "token";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
}
