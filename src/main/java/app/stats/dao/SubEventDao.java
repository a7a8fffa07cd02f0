package app.stats.dao;

/**
 * Declares no methods. The queries exist only on SubEventDao_Impl, so callers need that type.
 */
public interface SubEventDao {

}
