/*
 * Selects the field ObjItemComparator orders items by within one ObjType.
 */
package dhq.common.data;

public enum EnumObjItemComparator {
	ByName,
	BySize,
	ByModifyTime,
	ByCreateTime
}
