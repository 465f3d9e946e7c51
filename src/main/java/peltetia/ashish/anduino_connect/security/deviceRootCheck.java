/*
 * Decides whether the device looks rooted by running six independent probes: an installed
 * superuser package, launching su, running a command through su, test-key build tags, an su file
 * in any PATH directory, and su files at fixed paths. Constructing the class runs the probes and
 * stores the verdict in the shared static flag Anduino_connect.device_rooted; nothing is returned
 * to the caller.
 */
package peltetia.ashish.anduino_connect.security;

import android.content.pm.PackageManager;
import android.os.Build;

import peltetia.ashish.anduino_connect.Anduino_connect;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Objects;

public class deviceRootCheck {

    /**
     * The || chain short-circuits, so the probes run in order and stop at the first one that
     * reports root; the flag is overwritten on every construction.
     */
    public deviceRootCheck() {
        if (root_check_1()||root_check_2()||root_check_3()||root_check_4()||root_check_5()||root_check_6())
            Anduino_connect.device_rooted = true;
        else
            Anduino_connect.device_rooted = false;
    }

    //checks whether the SuperSU package is installed
    private boolean root_check_1()
    {
        String rootApp = "eu.chainfire.supersu";
        PackageManager pm = Anduino_connect.getContextOfApplication().getApplicationContext().getPackageManager();

        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // this return means the package is installed.
            pm.getPackageInfo(rootApp, PackageManager.GET_ACTIVITIES);
            return  true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return  false;
        }
    }
    //checks whether the su command can be started
    private boolean root_check_2()
    {
        Process process = null;
        try {
            // exec throws when no su executable can be started, so a successful launch alone
            // counts as root, whether or not access is granted.
            process = Runtime.getRuntime().exec("su");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The launched process is destroyed in finally so that neither return path leaves an
            // su process running.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {

                }
            }
        }
    }
    //checks whether commands can be run through su
    private boolean root_check_3()
    {
        try {
            Process process = Runtime.getRuntime().exec("su",null,new File("/"));
            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());

            outputStream.writeBytes("pwd\n");

            outputStream.writeBytes("exit\n");
            outputStream.flush();

            // waitFor blocks until the su shell ends after reading exit, so the caller waits on
            // this probe; any exception on the way, including an interrupt, counts as not rooted.
            process.waitFor();
            process.destroy();

            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //checks whether the build is signed with test keys
    private boolean root_check_4()
    {
        String buildTags = Build.TAGS;

        // Build.TAGS may be null, which is treated as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }
    //checks for an su binary in the PATH directories
    private boolean root_check_5()
    {
        try {
            // requireNonNull throws NullPointerException when PATH is unset; it is caught below,
            // and the probe returns false.
            String[] paths = Objects.requireNonNull(System.getenv("PATH")).split(":");
            for (String path : paths) {
                File file = new File(path, "su");
                if (file.exists()) {
                    return true;
                }
            }
        } catch (NullPointerException ignored) {
        }
        return false;
    }
    //checks for su binaries and root apps at well-known locations
    private static boolean root_check_6()
    {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

}
