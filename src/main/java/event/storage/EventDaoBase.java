/*
 * Empty interface that EventDao implements; it declares no methods.
 */
package event.storage;

public interface EventDaoBase {

}
