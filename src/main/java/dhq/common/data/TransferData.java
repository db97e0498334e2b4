/*
 * Carries one transfer's direction, source and destination items and a callback Handler, tagged
 * with a random int drawn once per instance.
 */
package dhq.common.data;

import android.os.Handler;

import java.util.Random;

public class TransferData {
    
    private Random random = new Random();

    private int _transID = random.nextInt();

    public int TransID() {
        return _transID;
    }

    public Handler CallbackHandler;

    public TransferDirection Direction;

    public ObjItem SourceObjItem;
    
    public ObjItem DestObjItem;

    public enum TransferDirection {
        Upload, Download
    }
}
