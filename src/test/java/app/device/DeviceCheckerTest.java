/*
 * Tests DeviceChecker under Robolectric by pointing the public CheckTargets arrays at temporary
 * paths and serving properties, packages, processes and usage stats through Robolectric shadows.
 * Each test builds a checker through checker(), whose sink records every finding's detail in
 * found, prefixed "strict:" for strict findings, so each expected list fixes both the order and
 * the mode of the findings. The setup swaps the target arrays and creates SYSTEM_FILE, and the
 * teardown restores the arrays and deletes the file, so no test sees another's state. Names the
 * checker takes from StringDecoder appear here as upper-case hex text, because decode returns its
 * input in exactly that form.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * The hidden names are served as their hex text, as the stand-in StringDecoder hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckerTest {

    /**
     * Key prefix for the properties the checker reads with it; tests build full keys as PREFIX
     * plus a suffix.
     */
    private static final String PREFIX = "0F4A3249C19BF77A";
    /**
     * Has no slash, so the File calls resolve it against the working directory.
     */
    private static final String SYSTEM_FILE = "474A325A9C87E2391F709F9F0ECA9F22E2FD0649871CFDB35C96";
    /**
     * The detail expected wherever the checker withholds a name or a value.
     */
    private static final String PLACEHOLDER = "1C5D335C";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for every test, so these fields hold the real arrays each time,
     * ready for restoreTargets.
     */
    private final String[] binaryDirs = CheckTargets.binaryDirs;
    private final String[] files = CheckTargets.files;
    private final String[] writablePaths = CheckTargets.writablePaths;
    /**
     * One entry per finding, in the order the sink received them, kept across repeated runs within
     * a test.
     */
    private final List<String> found = new ArrayList<>();
    private Application app;
    private Context ctx;

    @Before
    public void pointTargetsAtTemporaryPaths() throws IOException {
        String root = tmp.getRoot().getPath();
        // Two new empty folders, each ending in "/" like the real entries, so a binary's path is
        // folder plus name.
        CheckTargets.binaryDirs = new String[]{tmp.newFolder().getPath() + "/", tmp.newFolder().getPath() + "/"};
        // Neither file exists until a test creates it.
        CheckTargets.files = new String[]{root + "/a", root + "/b"};
        // Paths that don't exist; fileChecksReportTheFirstExistingPath points one at the temporary
        // root to make it a writable folder.
        CheckTargets.writablePaths = new String[]{root + "/c", root + "/d"};
        // With the file in place the missing-file check finds nothing, which the clean full run
        // relies on.
        new File(SYSTEM_FILE).createNewFile();
        app = RuntimeEnvironment.getApplication();
        // Maps the two service names the checker asks for onto the real activity and usage-stats
        // services; every other name passes through unchanged.
        ctx = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return super.getSystemService(name.equals("094C3250C59DF323") ? Context.ACTIVITY_SERVICE
                        : name.equals("1D5C275ED687F33B1E71") ? Context.USAGE_STATS_SERVICE : name);
            }
        };
    }

    @After
    public void restoreTargets() {
        CheckTargets.binaryDirs = binaryDirs;
        CheckTargets.files = files;
        CheckTargets.writablePaths = writablePaths;
        new File(SYSTEM_FILE).delete();
    }

    /**
     * Null level leaves the level-gated check off.
     */
    private DeviceChecker checker(boolean keepNames, Integer level) {
        return new DeviceChecker(new DeviceSettings(keepNames),
                (reason, detail, strict) -> found.add((strict ? "strict:" : "") + detail),
                new EnvironmentConfig(new EnvironmentConfig.Options(level)));
    }

    private static void prop(String key, String value) {
        // Robolectric serves this value to the reflective android.os.SystemProperties.get call
        // that SystemProperties.find makes.
        ShadowSystemProperties.override(key, value);
    }

    /**
     * A null sourceDir is allowed for tests that never read the APK path.
     */
    private static PackageInfo packageInfo(String pkg, String sourceDir) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = sourceDir;
        return pi;
    }

    private void install(PackageInfo pi) {
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Comparing lists rather than three booleans makes a failure show all three flags at once.
     */
    private void assertFlags(DeviceChecker c, boolean system, boolean manager, boolean tool) {
        CheckResult result = c.getResult();
        assertEquals(Arrays.asList(system, manager, tool),
                Arrays.asList(result.systemClean, result.managerClean, result.toolClean));
    }

    @Test
    public void fullRunStoresTheResultAndAFindingClearsOnlyItsGroup() {
        DeviceChecker c = checker(true, null);
        c.performCheck(ctx);
        assertFlags(c, true, true, true);
        assertEquals(List.of(), found);

        // A single property finding clears managerClean only; the detail is the key, then 481566,
        // then the value, joined with no spaces.
        prop(PREFIX + "01412F4D9D87F139446F978C1E969B09F3F810", "1B5B2949C391E3");
        c.performCheck(ctx);
        assertFlags(c, true, false, true);
        // found holds one entry because the first, clean run added nothing.
        assertEquals(List.of("01412F4D9D87F139446F978C1E969B09F3F810" + "481566" + "1B5B2949C391E3"), found);
    }

    @Test
    public void levelGateRunsThePropertyCheckOnlyAtLevelTwoOrThree() {
        prop("1B5A", "1");
        // Neither null nor 4 runs the gated check, so the set property goes unseen and found stays
        // empty.
        for (Integer level : new Integer[]{null, 4}) {
            DeviceChecker c = checker(true, level);
            c.performCheck(ctx);
            assertFlags(c, true, true, true);
        }
        DeviceChecker c = checker(true, 2);
        c.performCheck(ctx);
        assertFlags(c, false, true, true);
        // At level 2 the finding clears systemClean and its detail is the bare key.
        assertEquals(List.of("1B5A"), found);
    }

    @Test
    public void keepNamesFalseReportsThePlaceholderAndTheBuildPropAlone() {
        install(packageInfo("eu.chainfire.supersu", null));
        prop("185C6614F2", "x com.kingroot.kinguser y");
        // The hiding checker reports PLACEHOLDER for the package and only the key for the
        // property; the naming checker adds the package name and key plus 48 plus the matched
        // name.
        DeviceChecker hiding = checker(false, null);
        assertTrue(hiding.checkInstalledPackages(app.getPackageManager(), false));
        assertTrue(hiding.checkBuildProps(false));
        DeviceChecker naming = checker(true, null);
        assertTrue(naming.checkInstalledPackages(app.getPackageManager(), false));
        assertTrue(naming.checkBuildProps(false));
        assertEquals(List.of(PLACEHOLDER, "185C6614F2", "eu.chainfire.supersu", "185C6614F2" + "48" + "com.kingroot.kinguser"), found);
    }

    @Test
    public void fileChecksReportTheFirstExistingPath() throws IOException {
        DeviceChecker c = checker(true, null);
        // Put in the second folder so the check must look past the first.
        String binary = CheckTargets.binaryDirs[1] + "busybox";
        new File(binary).createNewFile();
        new File(CheckTargets.files[1]).createNewFile();
        // Changes the array created in setup, so the teardown's restore still covers it.
        CheckTargets.writablePaths[1] = tmp.getRoot().getPath();
        // Removing the file makes checkSystemFileMissing fire, with the file's name as its detail.
        new File(SYSTEM_FILE).delete();
        assertTrue(c.checkSuBinaries());
        assertTrue(c.checkDangerousFiles());
        assertTrue(c.checkWritableSystemPaths());
        assertTrue(c.checkSystemFileMissing());
        // Expected to find nothing here and add no entry.
        assertFalse(c.checkPathEnvironment());
        assertEquals(List.of(binary, CheckTargets.files[1], CheckTargets.writablePaths[1], SYSTEM_FILE), found);
    }

    @Test
    public void propertyChecksTrimMatchAndStopAtTheFirstManagerProperty() {
        DeviceChecker c = checker(true, null);
        prop(PREFIX + "AB", "X");
        // Padded value for the trimming named in the test; checkPropertyValue is expected to
        // report PLACEHOLDER, not the value.
        prop(PREFIX + "186DD88F12878531E4FF015796", " 59 ");
        prop("ro.boot48AB", "1");
        prop("AB", "1");
        assertTrue(c.checkPropertyEquals("AB", "X"));
        // An unset key is expected not to match, even against an empty value.
        assertFalse(c.checkPropertyEquals("CD", ""));
        assertTrue(c.checkPropertyValue());
        // The reported key is ro.boot plus 48 plus the argument, as the ro.boot48AB property set
        // above shows.
        assertTrue(c.checkBuildTagPath("AB"));
        assertTrue(c.checkPropertyExists("AB"));
        assertFalse(c.checkPropertyExists("CD"));
        // Two manager properties are set, but only the first one's finding is expected, so
        // checkManagerPackages stops at its first match.
        prop(PREFIX + "01412F4D9D87F139446F978C1E969B09F3F8105F", "1B5B2949C391E3");
        prop(PREFIX + "184A344ADA87F37407639182048EDE3EEAFA06", "59");
        assertTrue(c.checkManagerPackages());
        assertEquals(List.of("AB481566X", PLACEHOLDER, "ro.boot48AB", "AB",
                "01412F4D9D87F139446F978C1E969B09F3F8105F" + "481566" + "1B5B2949C391E3"), found);
    }

    @Test
    public void buildTagsMatchASubstringAndNullTagsNever() {
        DeviceChecker c = checker(true, null);
        // The marker sits after a comma, so a substring match is needed to find it.
        ShadowBuild.setTags("release-keys,1C4A354D9E9FE22319");
        assertTrue(c.checkBuildTags());
        // Null tags are expected to give false without adding a finding.
        ShadowBuild.setTags(null);
        assertFalse(c.checkBuildTags());
        assertEquals(List.of("release-keys,1C4A354D9E9FE22319"), found);
    }

    @Test
    public void packageChecksSearchOnlyTheStrictListInStrictMode() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(
                new RunningAppProcessInfo("app.054E2150C09F", 1, null),
                new RunningAppProcessInfo("org.lsposed.manager", 2, null)));
        for (String pkg : new String[]{"com.topjohnwu.magisk", "com.amphoras.hidemyroot"}) {
            // A time span from 0 to Long.MAX_VALUE covers any window the checker queries.
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                            .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).build());
        }
        // magisk is on the normal list, so the strict installed-package search below ignores it
        // and reports only substrate.
        install(packageInfo("com.topjohnwu.magisk", null));
        install(packageInfo("com.saurik.substrate", null));
        prop("185C", "com.devadvance.rootcloak");
        DeviceChecker c = checker(true, null);
        assertTrue(c.checkRunningProcesses(ctx, false));
        assertTrue(c.checkRunningProcesses(ctx, true));
        assertTrue(c.checkUsageStats(ctx, false));
        assertTrue(c.checkUsageStats(ctx, true));
        assertTrue(c.checkInstalledPackages(app.getPackageManager(), true));
        // rootcloak is only on the strict list, so the normal property check misses it and the
        // strict one finds it.
        assertFalse(c.checkBuildProps(false));
        assertTrue(c.checkBuildProps(true));
        assertEquals(List.of("app.054E2150C09F", "strict:org.lsposed.manager", "com.topjohnwu.magisk",
                "strict:com.amphoras.hidemyroot", "strict:com.saurik.substrate",
                "strict:185C48com.devadvance.rootcloak"), found);
    }

    /**
     * Installs an app with a launcher-style ResolveInfo and the given flags, activity count, APK
     * size and the first permissions entries of nine; every app gets two services, one receiver
     * and one provider.
     */
    private void launcherApp(String pkg, int flags, int activities, int permissions, int bytes) throws IOException {
        File apk = tmp.newFile();
        Files.write(apk.toPath(), new byte[bytes]);
        PackageInfo pi = packageInfo(pkg, apk.getPath());
        pi.applicationInfo.flags = flags;
        pi.activities = new ActivityInfo[activities];
        for (int i = 0; i < activities; i++) pi.activities[i] = new ActivityInfo();
        pi.services = new ServiceInfo[]{new ServiceInfo(), new ServiceInfo()};
        pi.receivers = new ActivityInfo[]{new ActivityInfo()};
        pi.providers = new ProviderInfo[]{new ProviderInfo()};
        String[] all = {"0941224BDC9DE3741A6784861E96833FECF04D72BD3B969B7BA33C",
                "0941224BDC9DE3741A6784861E96833FECF04D7DBC3D968E67A93DB7DD81D33E3A790F7AF6",
                "0941224BDC9DE3741A6784861E96833FECF04D6EA02A8C8B7CA925BCCD8CC938",
                "0941224BDC9DE3741A6784861E96833FECF04D6AA62A81906AA724B5C68EC138236E017CE0",
                "0941224BDC9DE3741A6784861E96833FECF04D7AB02C969A66B926BCCD89CF292370156DF2A0C2",
                "0941224BDC9DE3741A6784861E96833FECF04D73BA2B96967AB02DABD59FD9243F66087DFCA3D4",
                "0941224BDC9DE3741A6784861E96833FECF04D6EA02A8C8F7CA82FBCCB8ED232267B",
                "0941224BDC9DE3741A6784861E96833FECF04D6EA32B929D70B938B8DA95C13C2D7C196EFAA0CF153F56A9BE24A0A209C2DD3772BC21",
                "0941224BDC9DE3741A6784861E96833FECF04D69B63E868C66B237B0D78DD43A24631969F2B7CC1B2D47A5"};
        // Arrays.copyOf keeps the first permissions entries, so 8 drops the last one.
        pi.requestedPermissions = Arrays.copyOf(all, permissions);
        install(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        // Registering for this intent action makes the package show up when the checker queries by
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("0941224BDC9DE374036C828E1991DE37E0EA0A549D419E887CA8"), ri);
    }

    @Test
    public void suspiciousAppsReportOnlyAnAppThatPassesEveryFilter() throws IOException {
        // Each of these four misses exactly one filter: system flag, 3 activities, 8 permissions,
        // or a 41984-byte APK against the 30720 bytes that pass.
        launcherApp("b.system", ApplicationInfo.FLAG_SYSTEM, 2, 9, 30 * 1024);
        launcherApp("c.activity", 0, 3, 9, 30 * 1024);
        launcherApp("d.permission", 0, 2, 8, 30 * 1024);
        launcherApp("e.size", 0, 2, 9, 41984);
        DeviceChecker c = checker(true, null);
        assertFalse(c.checkSuspiciousApps(app.getPackageManager()));
        // 41000 bytes passes the size filter, so the size limit lies between 41000 and 41984.
        launcherApp("a.pass", 0, 2, 9, 41000);
        assertTrue(c.checkSuspiciousApps(app.getPackageManager()));
        assertEquals(List.of("a.pass"), found);
    }

    @Test
    public void nativeFlagAndPackageSourcesFindInstalledRootApps() throws IOException {
        DeviceChecker c = checker(true, null);
        // isDetected walks binaryDirs times binaryNames, so this file makes the native flag fire.
        new File(CheckTargets.binaryDirs[0] + "magisk").createNewFile();
        assertTrue(c.checkNativeFlag());
        String apk = tmp.newFile().getPath();
        install(packageInfo("com.kingroot.kinguser", apk));
        install(packageInfo("eu.chainfire.supersu", "/missing.apk"));
        // Packages that aren't installed are skipped, and a recorded path is kept even when no
        // file exists there.
        assertArrayEquals(new String[]{apk, "/missing.apk"}, c.collectSourceDirs(ctx,
                new String[]{"com.kingroot.kinguser", "not.installed", "eu.chainfire.supersu"}));
        assertTrue(c.checkPackageSources(ctx));
        // Both checks share found, so this list fixes the combined order of their details.
        assertEquals(List.of(PLACEHOLDER, "064E3250C591"), found);
    }
}
