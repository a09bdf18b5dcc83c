/*
 * Writes debug log lines. log prints an exception's message only when the app is signed with the
 * standard Android debug certificate, found by comparing each signing certificate's subject with
 * the debug DN. message prints any non-null string with no signature check.
 */
package kr.co.mimetor.happynewyear.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class SmartDebugger {
    private static String TAG="SmartAppDebug";

    private static final X500Principal DEBUG_DN = new X500Principal(
            "CN=Android Debug,O=Android,C=US");

    public static void log(Exception e, Context context) {
        if(isDebuggable(context)) {
            // String.valueOf turns a null message into "null", so Log.d always receives a string.
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
    }

    public static void message(String log) {
        if(log != null) {
            Log.d(TAG, log);
        }
    }

    /**
     * Returns true as soon as one signing certificate's subject equals the debug DN. A failed
     * package lookup or certificate parse leaves the result false. Package info is fetched again
     * on every call to log.
     */
    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for ( int i = 0; i < signatures.length;i++)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //debuggable variable will remain false
        }
        catch (CertificateException e)
        {
            //debuggable variable will remain false
        }
        return debuggable;
    }
}
