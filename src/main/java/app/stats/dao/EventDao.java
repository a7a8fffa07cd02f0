package app.stats.dao;

/**
 * Declares no methods. The queries exist only on EventDao_Impl, so callers need that type.
 */
public interface EventDao {

}
