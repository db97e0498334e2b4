/*
 * Orders ObjItems first by ObjType and then by the chosen field, reversing both steps for Desc. In
 * Asc, folders (type 0) come before files; in Desc, files come first.
 */
package dhq.common.data;

import java.util.Comparator;

public class ObjItemComparator implements Comparator<ObjItem>
{
	private EnumObjItemComparator enumComparator;
	private EnumObjItemSortDirection enumSortDir;
	
	public ObjItemComparator(EnumObjItemComparator _enumComparator, EnumObjItemSortDirection _enumSortDir)
	{
		enumComparator = _enumComparator;
		enumSortDir = _enumSortDir;
	}
	public int compare(ObjItem objItemA, ObjItem objItemB) 
	{
		int sort = 0;
		int flag = objItemA.ObjType - objItemB.ObjType;
		if(flag != 0)
		{
			// E.g. if A is a file (1) and B is a folder (0), flag is 1, so Desc returns -1 and
			// puts the file first, while Asc returns 1.
			if((enumSortDir == EnumObjItemSortDirection.Desc && flag > 0) || (enumSortDir == EnumObjItemSortDirection.Asc && flag < 0))
				sort = -1;
			else
				sort = 1;
		}
		else
		{ 
			// Stays 0 if no branch matches; BySize compares sizes rather than subtracting them, so
			// a large long difference cannot overflow an int.
			int compareRet = 0;
			if(enumComparator == EnumObjItemComparator.ByName)
				compareRet = objItemA.ObjName.compareToIgnoreCase(objItemB.ObjName);
			else if(enumComparator == EnumObjItemComparator.ByModifyTime)
			{
				compareRet = objItemA.ModifyTime.compareTo(objItemB.ModifyTime);
			}
			else if(enumComparator == EnumObjItemComparator.ByCreateTime)
			{
				compareRet = objItemA.CreateTime.compareTo(objItemB.CreateTime);
			}
			else if(enumComparator == EnumObjItemComparator.BySize)
				if (objItemA.ObjSize>objItemB.ObjSize)
					compareRet=10;
					else if (objItemA.ObjSize<objItemB.ObjSize)
						compareRet=-10;
					else
						compareRet=0;
			// Reduces the raw comparison to -1, 0 or 1, swapping the signs for Desc.
			if(enumSortDir == EnumObjItemSortDirection.Asc)
				if(compareRet>0)
				   sort = 1;
				else if(compareRet<0)
				   sort = -1;
				else
				   sort = 0;
			else
			   if(compareRet < 0)
			     sort = 1;
			   else if(compareRet > 0)
				sort = -1;
			   else
				sort = 0;
		}
	    return sort;
	}
}
