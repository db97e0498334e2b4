/*
 * Raw ArrayAdapter that passes only a context and row layout to its parent.
 */
package dhq.controls;

import android.content.Context;
import android.widget.ArrayAdapter;

public class Adapter_Selectfile extends ArrayAdapter
{

    public Adapter_Selectfile(Context context, int viewResID) {
        super(context, viewResID);
    }
}
