/*
 * Keeps process-wide static registries of licenses: boundLicense maps a key to one license,
 * freeLicense maps a key to a queue of unbound licenses, and selectedLicense holds the current
 * choice. removeFromFreeSet and putBackToFreeSet take one license out of a key's queue and return
 * one to it, while getFromAll looks a key up in the free queues first and then in the bound map.
 * getLicenses rebuilds the parallel entries and entryValues arrays from the selection, the free
 * queues and the bound map. isContinuous derives a recording mode from the selected license.
 */
package dhq.common.util;

import dhq.common.data.LicenseObj;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LicenseBindManager {

    /**
     * Parallel arrays: entries[i] is the label shown for value entryValues[i]; both are replaced
     * on every getLicenses call.
     */
    public static String[] entries;
    public static String[] entryValues;
    public static Map<String,LicenseObj> boundLicense=new ConcurrentHashMap<String, LicenseObj>();
    public static Map<String, ConcurrentLinkedQueue<LicenseObj>> freeLicense=new ConcurrentHashMap<String, ConcurrentLinkedQueue<LicenseObj>>();

    public static LicenseObj selectedLicense = null;
    public static String lastSelectedLicenseKey = "";
    /**
     * Scratch lists that getLicenses clears and refills before copying them into the arrays.
     */
    static ArrayList<String> ketStrS = new ArrayList<>();
    static ArrayList<String> vatStrS = new ArrayList<>();

    public static void removeFromFreeSet(String key)
    {
        ConcurrentLinkedQueue<LicenseObj> d= freeLicense.get(key);
        // A queue of 3 drops its head and keeps 2, while a queue of 1, or an empty one, removes
        // the whole key, so this path leaves no empty queue behind.
        if(d != null && d.size()>1)
        {
            d.poll();
        }
        else
        {
            freeLicense.remove(key);
        }
    }

    /**
     * Copies each listed field from source to target one by one, so target takes on the source's
     * plan, camera and binding state; any field not listed keeps its old value.
     */
    public static void DeepCopyToOther(LicenseObj sourceObj, LicenseObj targetObj)
    {
        targetObj.mType = sourceObj.mType;
        targetObj.bindCameraName = sourceObj.bindCameraName;
        targetObj.cameraID = sourceObj.cameraID;
        targetObj.enabled = sourceObj.enabled;
        targetObj.licenseKeyID = sourceObj.licenseKeyID;
        targetObj.licenseKey = sourceObj.licenseKey;
        targetObj.orderID = sourceObj.orderID;
        targetObj.createTime = sourceObj.createTime;
        targetObj.modifyTime = sourceObj.modifyTime;
        targetObj.hardwareID = sourceObj.hardwareID;
        targetObj.mFTPName = sourceObj.mFTPName;
        targetObj.mFTPPwd = sourceObj.mFTPPwd;
        targetObj.mStoreType = sourceObj.mStoreType;
        targetObj.clipDuration = sourceObj.clipDuration;
        targetObj.retention = sourceObj.retention;
        targetObj.uploadFrequency = sourceObj.uploadFrequency;
        targetObj.resolution_img = sourceObj.resolution_img;
        targetObj.frameRate_img = sourceObj.frameRate_img;
        targetObj.isMotionOn_img = sourceObj.isMotionOn_img;
        targetObj.isFreePlan_img = sourceObj.isFreePlan_img;
        targetObj.resolution_video = sourceObj.resolution_video;
        targetObj.frameRate_video = sourceObj.frameRate_video;
        targetObj.isMotionOn_video = sourceObj.isMotionOn_video;
        targetObj.isFreePlan_video = sourceObj.isFreePlan_video;
        targetObj.isTempPlan_all = sourceObj.isTempPlan_all;
        targetObj.isFreePlan_all = sourceObj.isFreePlan_all;
        targetObj.hasBound = sourceObj.hasBound;
    }

    public static void putBackToFreeSet(LicenseObj lo)
    {
        // Queues are keyed by lo.getKey(); the first license returned under a new key creates that
        // key's queue.
        ConcurrentLinkedQueue<LicenseObj> d= freeLicense.get(lo.getKey());
        if(d != null)
        {
            d.offer(lo);
        }
        else {
            d = new ConcurrentLinkedQueue<LicenseObj>();
            d.offer(lo);
            freeLicense.put(lo.getKey(), d);
        }
    }

    /**
     * peek leaves the license in the free queue; null comes back only when the key is neither free
     * nor bound.
     */
    public static LicenseObj getFromAll(String type)
    {
        LicenseObj licenseObj=null;

        ConcurrentLinkedQueue<LicenseObj> d= freeLicense.get(type);
        if(d == null)
        {
            licenseObj= boundLicense.get(type);
        }
        else
        {
            licenseObj=d.peek();
        }

        return licenseObj;
    }

    public static void getLicenses()
    {
        ketStrS.clear();
        vatStrS.clear();

        // The selected license comes first, with its key as both label and value.
        if(selectedLicense != null)
        {
            ketStrS.add(selectedLicense.getKey());
            vatStrS.add(selectedLicense.getKey());
        }

        for(String lic : freeLicense.keySet())
        {
            ConcurrentLinkedQueue<LicenseObj> d= freeLicense.get(lic);
            if(d==null)
            {
                continue;
            }
            LicenseObj lo=d.peek();
            // A key with several free copies shows a count, such as "KEY [3 licenses]", but its
            // value is still the bare key.
            if(d.size()>1)
            {
                ketStrS.add(lo.getKey()+" ["+d.size()+" licenses]");
            }
            else
            {
                ketStrS.add(lo.getKey());
            }
            vatStrS.add(lo.getKey());
        }

        for(String lic : boundLicense.keySet())
        {
            LicenseObj lo =boundLicense.get(lic);
            // The check is against labels, so a bound license is skipped when its camera name
            // already appears as a label; otherwise its key becomes the label and its camera name
            // the value.
            if(ketStrS.contains(lo.bindCameraName))
            {
                continue;
            }
            else
            {
                ketStrS.add(lo.getKey());
                vatStrS.add(lo.bindCameraName);
            }
        }

        entries = new String[ketStrS.size()];
        ketStrS.toArray(entries);

        entryValues = new String[vatStrS.size()];
        vatStrS.toArray(entryValues);
    }

    public static boolean isContinuous()
    {
        if(selectedLicense!=null)
        {
            // && binds before ||: type "1" looks only at the video motion flag and other types
            // look only at the image flag. For example, type "1" with isMotionOn_video false gives
            // true.
            if((!selectedLicense.isMotionOn_img && !selectedLicense.mType.equalsIgnoreCase("1")) ||
                    !selectedLicense.isMotionOn_video && selectedLicense.mType.equalsIgnoreCase("1"))
            {
                return true;
            }
        }

        return false;
    }
}
