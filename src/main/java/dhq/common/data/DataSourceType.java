/*
 * Marks whether an item lives in cloud storage or local storage.
 */
package dhq.common.data;

public enum DataSourceType {
	CloudStorage,
	LocalStorage
}
