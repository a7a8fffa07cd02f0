package app.stats.dao;

/**
 * Declares no methods, so this type by itself exposes no queries.
 */
public interface IapDao {
}
