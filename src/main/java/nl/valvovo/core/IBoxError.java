/*
 * Carries a single numeric error code and defines the codes used to report which step of loading
 * or networking failed.
 */
package nl.valvovo.core;

public class IBoxError {
	
	public static final int unknown = 0;
	/**
	 * Codes are numbered one after another from unknown, so unknown is 0, registerFailed is 1 and
	 * accessDenied is 13; inserting a name shifts every code after it.
	 */
	public static final int registerFailed = unknown + 1;
	public static final int updateTokenFailed = registerFailed + 1;
	public static final int updateIssueFailed = updateTokenFailed + 1;
	public static final int statusFailed = updateIssueFailed + 1;
	public static final int networkFailed = statusFailed + 1;
	public static final int indexFailed = networkFailed + 1;
	public static final int loginFailed = indexFailed + 1;
	public static final int logoutFailed = loginFailed + 1;
	public static final int rootFailed = logoutFailed + 1;
	public static final int resourceFailed = rootFailed + 1;
	public static final int nodeFailed = resourceFailed + 1;
	public static final int brokerError = nodeFailed + 1;
	public static final int accessDenied = brokerError + 1;
	
	/**
	 * This default is always replaced by the constructor argument.
	 */
	private int code = IBoxError.unknown;
	
	public IBoxError(int code) {
		
		this.code = code;
	}
	
	public int getCode() {
		
		return code;
	}

}
