package app.device;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DeviceChecker extends BaseChecker {

    /**
     * Null when the options carry no level, and then the level-gated check in runAllChecks is
     * skipped.
     */
    public final Integer apiLevel;
    public final boolean keepNames;

    public DeviceChecker(DeviceSettings settings, CheckSink sink, EnvironmentConfig config) {
        super(settings, sink, config);
        this.apiLevel = config.getOptions().getApiLevel();
        this.keepNames = settings.keepNames();
    }

    @Override
    public void performCheck(Context ctx) {
        runChecks(ctx);
    }

    public void runChecks(Context context) {
        PackageManager pm = context.getPackageManager();
        // All checks run inside execute, and whatever it returns is stored through setResult.
        setResult(execute(() -> runAllChecks(context, pm)));
    }

    /**
     * Each group uses non-short-circuit |=, so every check runs and reports its own finding even
     * after an earlier one in the same group has hit. Adding a check only needs another |= line in
     * the right group.
     */
    private CheckResult runAllChecks(Context ctx, PackageManager pm) {
        boolean systemFound = false;
        boolean appFound = false;
        boolean managerFound = false;
        boolean toolFound = false;

        systemFound |= checkBuildTags();
        systemFound |= checkPackageSources(ctx);
        systemFound |= checkPropertyEquals(StringDecoder.decode("1A40684AD697F2280F"), StringDecoder.decodeBytes(StringDecoder.fromHex("58")));
        systemFound |= checkDangerousFiles();
        systemFound |= checkSuBinaries();
        systemFound |= checkPathEnvironment();

        // apiLevel is a boxed Integer, so the null test must come first; unboxing a null would
        // throw. A null level, or any level other than 2 or 3, skips this check.
        if (apiLevel != null && (apiLevel == 2 || apiLevel == 3)) {
            systemFound |= checkPropertyExists(StringDecoder.decodeBytes(StringDecoder.fromHex("1B5A")));
        }

        systemFound |= checkSystemFileMissing();
        systemFound |= checkWritableSystemPaths();

        // Passing false selects the non-strict lists and report rather than reportStrict.
        appFound |= checkRunningProcesses(ctx, false);
        appFound |= checkBuildProps(false);
        appFound |= checkInstalledPackages(pm, false);
        appFound |= checkUsageStats(ctx, false);

        if (StringMatcher.equal("0A4E3550D0", StringDecoder.decodeBytes(StringDecoder.fromHex("0A4E3550D0")))) {
            appFound |= checkSuspiciousApps(pm);
        }

        managerFound |= checkNativeFlag();
        managerFound |= checkBuildTagPath(StringDecoder.decodeBytes(StringDecoder.fromHex("1B5A")));
        managerFound |= checkManagerPackages();

        if (StringMatcher.equal("0A4E3550D0", StringDecoder.decodeBytes(StringDecoder.fromHex("0A4E3550D0")))) {
            toolFound |= checkFileInPaths(StringDecoder.decodeBytes(StringDecoder.fromHex("0A5A3540D19BFF")));
            toolFound |= checkPropertyExists(StringDecoder.decodeBytes(StringDecoder.fromHex("0A5A3540D19BFF")));
            toolFound |= checkBuildTagPath(StringDecoder.decodeBytes(StringDecoder.fromHex("0A5A3540D19BFF")));
            toolFound |= checkPropertyValue();
        }

        if (StringMatcher.equal("0A4E3550D0", StringDecoder.decodeBytes(StringDecoder.fromHex("0A4E3550D0")))) {
            toolFound |= neverDetected();
        }

        // Each flag is true when nothing was found in its group; the first covers systemFound and appFound
        return new CheckResult(!(systemFound | appFound), !managerFound, !toolFound);
    }

    // ===== Core checks =====

    public final boolean checkPropertyEquals(String property, String expected) {
        // The key is a fixed decoded prefix followed by property. A null value never matches.
        String value = SystemProperties.get(StringDecoder.decode("0F4A3249C19BF77A") + property);
        boolean match = value != null && value.equals(expected);
        if (match) {
            report(StringDecoder.decodeBytes(StringDecoder.fromHex("015C1540C080E2373A70999B1297842FC6EF165A9F3BBC")),
              property + StringDecoder.decodeBytes(StringDecoder.fromHex("481566")) + expected);
        }
        return match;
    }

    public final boolean checkWritableSystemPaths() {
        for (String path : CheckTargets.writablePaths) {
            // Stops at the first writable path, so only that path is reported.
            if (new File(path).canWrite()) {
                report(StringDecoder.decode("095D237FDC98E33F1871A1991E919134EFFB"), path);
                return true;
            }
        }
        return false;
    }

    public final boolean checkSystemFileMissing() {
        File f = new File(StringDecoder.decode("474A325A9C87E2391F709F9F0ECA9F22E2FD0649871CFDB35C96"));
        boolean missing = !f.exists();
        if (missing) {
            report(StringDecoder.decodeBytes(StringDecoder.fromHex("015C094DD2B7E2281E6B908214848433CEF710489A01B4")),
              StringDecoder.decodeBytes(StringDecoder.fromHex("474A325A9C87E2391F709F9F0ECA9F22E2FD0649871CFDB35C96")));
        }
        return missing;
    }

    public final boolean checkPropertyExists(String property) {
        boolean exists = propertyExists(property);
        if (exists) {
            report(StringDecoder.decode("0B4E287CCB91E42F1E67B5841A889138E7"), property);
        }
        return exists;
    }

    public final boolean checkPropertyValue() {
        String val = SystemProperties.get(StringDecoder.decode("0F4A3249C19BF77A186DD88F12878531E4FF015796"));
        // The value is trimmed first, so surrounding whitespace still matches.
        if (val != null && StringMatcher.equal("59", val.trim())) {
            report(StringDecoder.decodeBytes(StringDecoder.fromHex("0B47235AD8A4F5351A67849F0EA19534F6F9045A9103B6")),
              StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")));
            return true;
        }
        return false;
    }

    public final boolean neverDetected() {
        return false;
    }

    public final boolean checkPathEnvironment() {
        String pathEnv = System.getenv(StringDecoder.decode("386E1271"));
        if (pathEnv == null) return false;
        // Stops at the first directory in the list that contains the file. The order of entries in
        // the variable decides which directory is reported.
        for (String dir : pathEnv.split(StringDecoder.decodeBytes(StringDecoder.fromHex("52")))) {
            File f = new File(dir, StringDecoder.decodeBytes(StringDecoder.fromHex("1B5A")));
            if (f.exists()) {
                report(StringDecoder.decodeBytes(StringDecoder.fromHex("015C154CFC9AD73B1E6A")), dir);
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the lookup is treated as the property being absent.
     */
    public final boolean propertyExists(String property) {
        try {
            return SystemProperties.find(property) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean checkSuBinaries() {
        for (String name : CheckTargets.binaryNames) {
            // Stops at the first name found in any directory. Later names are not checked or
            // reported.
            if (checkFileInPaths(name)) return true;
        }
        return false;
    }

    public final boolean checkFileInPaths(String fileName) {
        for (String dir : CheckTargets.binaryDirs) {
            // The directory and the name are joined with no separator, so every entry in
            // binaryDirs must end with one.
            File f = new File(dir + fileName);
            if (f.exists()) {
                report(StringDecoder.decode("095D237BDA9AE628036785BB05808333EDEA"), dir + fileName);
                return true;
            }
        }
        return false;
    }

    public final boolean checkManagerPackages() {
        // || stops at the first matching property, so at most one of these four is reported.
        return checkPropertyEquals(StringDecoder.decode("01412F4D9D87F139446F978C1E969B09F3F810"), StringDecoder.decodeBytes(StringDecoder.fromHex("1B5B2949C391E3")))
                || checkPropertyEquals(StringDecoder.decodeBytes(StringDecoder.fromHex("01412F4D9D87F139446F978C1E969B09F3F8105F")), StringDecoder.decodeBytes(StringDecoder.fromHex("1B5B2949C391E3")))
                || checkPropertyEquals(StringDecoder.decodeBytes(StringDecoder.fromHex("01412F4D9D87F139446F978C1E969B09F0FB114D9A0CB6")), StringDecoder.decodeBytes(StringDecoder.fromHex("1B5B2949C391E3")))
                || checkPropertyEquals(StringDecoder.decodeBytes(StringDecoder.fromHex("184A344ADA87F37407639182048EDE3EEAFA06")), StringDecoder.decodeBytes(StringDecoder.fromHex("59")));
    }

    public final boolean checkBuildTags() {
        String tags = Build.TAGS;
        // This is a substring test on the tags. Null tags count as no match.
        boolean dev = tags != null && tags.contains(StringDecoder.decode("1C4A354D9E9FE22319"));
        if (dev) {
            report(StringDecoder.decode("095D236DD687F3110F7B85AE1984923AE6FA"), tags);
        }
        return dev;
    }

    public final boolean checkDangerousFiles() {
        for (String path : CheckTargets.files) {
            File f = new File(path);
            if (f.exists()) {
                report(StringDecoder.decode("095D237FDA98E2293A709398128B84"), path);
                return true;
            }
        }
        return false;
    }

    public final boolean checkNativeFlag() {
        if (PackageTools.isDetected()) {
            report(StringDecoder.decode("1A40294DFD95F3331C67"), StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")));
            return true;
        }
        return false;
    }

    public final boolean checkPackageSources(Context ctx) {
        String[] packages = PackageTools.getPackages();
        // A null package list ends the check with no report. It is not treated as a finding.
        if (packages == null) return false;
        String[] paths = collectSourceDirs(ctx, packages);
        boolean sus = PackageTools.checkPaths(paths);
        if (sus) {
            report(StringDecoder.decode("095D2378C39FF41B1C639F8716879C33"), StringDecoder.decodeBytes(StringDecoder.fromHex("064E3250C591")));
        }
        return sus;
    }

    /**
     * Packages that cannot be resolved are dropped, so the result may be shorter than the input.
     * Input order is kept.
     */
    public final String[] collectSourceDirs(Context ctx, String[] packages) {
        ArrayList<String> list = new ArrayList<>();
        for (String pkg : packages) {
            ApplicationInfo info = getAppInfo(ctx, pkg);
            if (info != null) list.add(info.sourceDir);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns null when the package is not installed, so callers must test for null.
     */
    public final ApplicationInfo getAppInfo(Context ctx, String pkg) {
        try {
            return ctx.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * In strict mode only strictPackages is searched, and the hit goes through reportStrict.
     * Otherwise packages plus one extra substring are searched, and the hit goes through report.
     * Matching is by substring, not equality. When keepNames is false, a fixed placeholder
     * replaces the process name.
     */
    public final boolean checkRunningProcesses(Context ctx, boolean strict) {
        String reason = StringDecoder.decode("015C144CDD9AEE340D5183BB058A9333F0ED0648B20CA7A0438F1C80D4BFEE1A0F4A34");
        ActivityManager am = (ActivityManager) ctx.getSystemService(StringDecoder.decodeBytes(StringDecoder.fromHex("094C3250C59DF323")));
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo proc : procs) {
            String name = proc.processName;
            if (name == null) continue;
            if (strict) {
                for (String bad : CheckTargets.strictPackages) {
                    if (name.contains(bad)) {
                        reportStrict(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : name);
                        return true;
                    }
                }
            } else {
                for (String bad : CheckTargets.packages) {
                    if (name.contains(bad)) {
                        report(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : name);
                        return true;
                    }
                }
                if (name.contains(StringDecoder.decodeBytes(StringDecoder.fromHex("054E2150C09F")))) {
                    report(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : name);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkInstalledPackages(PackageManager pm, boolean strict) {
        String reason = StringDecoder.decode("004E356BDC9BF3330465A68A148E9131E6ED2A55801BB2A559830C");
        if (strict) {
            for (String pkg : CheckTargets.strictPackages) {
                try {
                    // getApplicationInfo throws NameNotFoundException for a package that is not
                    // installed. Reaching the next line therefore means the package is present. A
                    // missing package falls through to the empty catch and the loop moves on.
                    pm.getApplicationInfo(pkg, 0);
                    reportStrict(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : pkg);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        } else {
            for (String pkg : CheckTargets.packages) {
                try {
                    pm.getApplicationInfo(pkg, 0);
                    report(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : pkg);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return false;
    }

    public final boolean checkUsageStats(Context ctx, boolean strict) {
        String reason = StringDecoder.decode("015C144CDD9AEE340D5183BB058A9333F0ED0648A01BB2BD46AB0997F8B9E509");
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(StringDecoder.decodeBytes(StringDecoder.fromHex("1D5C275ED687F33B1E71")));
        if (usm == null) return false;
        long now = System.currentTimeMillis();
        // The window is 100,000,000 ms, about 27.8 hours, so it reaches a little past one day of
        // daily buckets.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 100000000, now);
        if (stats == null) return false;
        for (UsageStats st : stats) {
            String pkg = st.getPackageName();
            if (pkg == null) continue;
            if (strict) {
                for (String bad : CheckTargets.strictPackages) {
                    if (pkg.contains(bad)) {
                        reportStrict(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : pkg);
                        return true;
                    }
                }
            } else {
                for (String bad : CheckTargets.packages) {
                    if (pkg.contains(bad)) {
                        report(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : pkg);
                        return true;
                    }
                }
                if (pkg.contains(StringDecoder.decodeBytes(StringDecoder.fromHex("054E2150C09F")))) {
                    report(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : pkg);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkBuildProps(boolean strict) {
        String reason = StringDecoder.decode("015C144CDD9AEE340D5183BB058A9333F0ED0648A33C");
        String[] props = new String[]{
                StringDecoder.decodeBytes(StringDecoder.fromHex("185C")),
                StringDecoder.decodeBytes(StringDecoder.fromHex("185C6614F2")),
                StringDecoder.decodeBytes(StringDecoder.fromHex("185C6614D6"))
        };
        for (String prop : props) {
            String val = SystemProperties.get(prop);
            if (val == null) continue;
            if (strict) {
                for (String bad : CheckTargets.strictPackages) {
                    if (val.contains(bad)) {
                        // The ternary here is the opposite way round from the process, package and
                        // usage checks. With keepNames set, the property and the matched entry are
                        // reported. Otherwise only the property name is reported, never a
                        // placeholder.
                        reportStrict(reason, keepNames ? prop + StringDecoder.decodeBytes(StringDecoder.fromHex("48")) + bad : prop);
                        return true;
                    }
                }
            } else {
                for (String bad : CheckTargets.packages) {
                    if (val.contains(bad)) {
                        report(reason, keepNames ? prop + StringDecoder.decodeBytes(StringDecoder.fromHex("48")) + bad : prop);
                        return true;
                    }
                }
                if (val.contains(StringDecoder.decodeBytes(StringDecoder.fromHex("054E2150C09F")))) {
                    report(reason, keepNames ? prop + StringDecoder.decodeBytes(StringDecoder.fromHex("48")) + StringDecoder.decodeBytes(StringDecoder.fromHex("054E2150C09F")) : prop);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkBuildTagPath(String fileName) {
        for (String prefix : CheckTargets.prefixes) {
            // Only the presence of a value counts, not its content. The key is the prefix, a
            // separator, then fileName.
            String val = SystemProperties.get(prefix + StringDecoder.decode("48") + fileName);
            if (val != null) {
                report(StringDecoder.decodeBytes(StringDecoder.fromHex("0B4E287CCB91E42F1E67B5841A889138E7CB10529D0884A15C8500")),
                  prefix + StringDecoder.decodeBytes(StringDecoder.fromHex("48")) + fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * A package is reported only if it passes every filter below: it is not a system app, it has
     * exactly 2 activities, 2 services, 1 receiver and 1 provider, it requests all nine
     * permissions in the set, and its APK size falls in one of two ranges. An exception while
     * inspecting one package skips only that package.
     */
    public final boolean checkSuspiciousApps(PackageManager pm) {
        List<ResolveInfo> list;
        try {
            Intent intent = new Intent(StringDecoder.decode("0941224BDC9DE374036C828E1991DE37E0EA0A549D419E887CA8"));
            // A failed query or a null result counts as nothing found, not as an error.
            list = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (list == null) return false;
        } catch (Exception e) {
            return false;
        }
        for (ResolveInfo info : list) {
            try {
                PackageInfo pi = pm.getPackageInfo(
                        info.activityInfo.packageName,
                        PackageManager.GET_PERMISSIONS |
                                PackageManager.GET_ACTIVITIES |
                                PackageManager.GET_SERVICES |
                                PackageManager.GET_RECEIVERS |
                                PackageManager.GET_PROVIDERS);
                if (pi == null) continue;
                ApplicationInfo app = pi.applicationInfo;
                if (app == null) continue;
                // System apps are excluded before any of the costlier component and permission
                // tests run.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                // A null array means no components of that kind. Skipping here is consistent,
                // because the exact counts on the next line require at least one of each.
                if (pi.activities == null || pi.services == null || pi.receivers == null || pi.providers == null) continue;
                if (!(pi.activities.length == 2 && pi.services.length == 2 && pi.receivers.length == 1 && pi.providers.length == 1)) continue;
                HashSet<String> need = new HashSet<>(Arrays.asList(
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D72BD3B969B7BA33C")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D7DBC3D968E67A93DB7DD81D33E3A790F7AF6")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D6EA02A8C8B7CA925BCCD8CC938")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D6AA62A81906AA724B5C68EC138236E017CE0")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D7AB02C969A66B926BCCD89CF292370156DF2A0C2")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D73BA2B96967AB02DABD59FD9243F66087DFCA3D4")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D6EA02A8C8F7CA82FBCCB8ED232267B")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D6EA32B929D70B938B8DA95C13C2D7C196EFAA0CF153F56A9BE24A0A209C2DD3772BC21")),
                        StringDecoder.decodeBytes(StringDecoder.fromHex("0941224BDC9DE3741A6784861E96833FECF04D69B63E868C66B237B0D78DD43A24631969F2B7CC1B2D47A5"))
                ));
                // The length test is a cheap early reject before the HashSet is built. containsAll
                // then needs every entry of the set, and extra permissions do not matter.
                if (pi.requestedPermissions == null || pi.requestedPermissions.length < need.size()) continue;
                if (!new HashSet<>(Arrays.asList(pi.requestedPermissions)).containsAll(need)) continue;
                long sz = new File(app.sourceDir).length() / 1024;
                // The size is in whole KiB after integer division. For example, 41,000 bytes gives
                // 40 and passes, while 41,984 bytes gives 41 and fails. The second range, 9*1024
                // to 20*1024, is 9,216 to 20,480 KiB. A missing file has length 0, so it never
                // passes.
                if (!((sz >= 20 && sz <= 40) || (sz >= 9 * 1024 && sz <= 20 * 1024))) continue;
                String reason = StringDecoder.decodeBytes(StringDecoder.fromHex("004E3574D293EE290151829E15"));
                report(reason, !keepNames ? StringDecoder.decodeBytes(StringDecoder.fromHex("1C5D335C")) : pi.packageName);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }
}
