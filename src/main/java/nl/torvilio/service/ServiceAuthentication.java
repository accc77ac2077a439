/*
 * Base for login strategies; session holds the token that ServiceConnection sends with each
 * request and replaces from each reply.
 */
package nl.torvilio.service;

public abstract class ServiceAuthentication {
    public String session;

    public abstract void authenticate(ServiceConnection connection) throws ServiceConnectionException;
}
