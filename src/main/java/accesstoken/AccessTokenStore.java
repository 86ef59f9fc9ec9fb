package accesstoken;

/**
 * A token store that AppConfig keeps as a listener.
 */
public interface AccessTokenStore {
}
