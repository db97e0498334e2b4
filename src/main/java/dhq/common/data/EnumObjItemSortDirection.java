/*
 * Picks descending or ascending order for ObjItemComparator, including folder versus file
 * grouping.
 */
package dhq.common.data;

public enum EnumObjItemSortDirection {
	Desc,
	Asc
}
