/*
 * Holds a fixed list of partner app package names in a raw-typed HashSet for membership checks
 * with contains. Matching uses String equality, so case counts. The final modifier only fixes the
 * reference, so the set's contents can still be changed at run time.
 */
package app.facebook;

import java.util.Arrays;
import java.util.HashSet;

public class PartnerPackages {

    public static final HashSet partnerPackages = new HashSet<>(Arrays.asList("com.dti.amx", "com.dti.att", "com.dti.attmx",
            "com.dti.blu","com.dti.bmobile", "com.dti.bouygues", "com.dti.cricket",
            "com.dti.gateway", "com.dti.gionee", "com.dti.intex","com.dti.itel",
            "com.dti.karbonn", "com.dti.lava", "com.dti.lenovo","com.dti.lenovo.tablet",
            "com.dti.maxwest", "com.dti.medion", "com.dti.millicom","com.dti.myPhone",
            "com.dti.hmdglobal", "com.dti.positivo", "com.dti.xw", "com.jio.mobileservices",
            "com.dti.samsung","com.dti.sliide", "com.dti.telefonica", "com.dti.tim",
            "com.dti.tracfone", "com.dti.transsion", "com.dti.uscc","com.dti.unimax",
            "com.LogiaGroup.LogiaDeck", "com.LogiaGroup.LogiaDeck","com.dti.zte"));
}
